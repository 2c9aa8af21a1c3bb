package sdk.callback;

/**
 * Receives a document type together with its input and output file strings.
 */
public interface TripleResultCallback {
    void onResult(String documentType, String fileInput, String fileOutput);
}
