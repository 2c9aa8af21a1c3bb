package util;

import android.content.Context;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

/**
 * Sets EXIF tags of a saved JPEG; save() writes them into the file.
 */
public class ExifWriter {
    private final ExifInterface exif;

    public ExifWriter(Context context, File file) throws IOException {
        exif = new ExifInterface(file.getAbsolutePath());
    }

    public void setAttribute(String tag, String value) {
        exif.setAttribute(tag, value);
    }

    public void save() throws IOException {
        exif.saveAttributes();
    }
}
