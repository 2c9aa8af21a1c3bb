// Stand-in for the eKYC server (file service, ai/v1 checks, cic-service customer records), which
// can't be had here. Uploads are stored in memory under the SHA-256 of their bytes; compare, search
// and verify compute a similarity from the two stored images. OCR, liveness and mask are machine
// learning that no served package does: this stand-in recognises nothing there and answers plainly
// from what it received (which image, its size, the document type, the card's crop_param).
package ekycserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class StandInEkycServer {
    private final HttpServer server;
    // Credentials the requests must carry; null accepts any non-empty Authorization and token pair.
    private final String accessToken, tokenId, tokenKey;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> faces = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> cards = new ConcurrentHashMap<>();

    private StandInEkycServer(int port, String accessToken, String tokenId, String tokenKey) throws IOException {
        this.accessToken = accessToken;
        this.tokenId = tokenId;
        this.tokenKey = tokenKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts on 127.0.0.1:port (0 picks a free port). */
    public static StandInEkycServer start(int port, String accessToken, String tokenId, String tokenKey) throws IOException {
        StandInEkycServer s = new StandInEkycServer(port, accessToken, tokenId, tokenKey);
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Usage: StandInEkycServer PORT [ACCESS_TOKEN TOKEN_ID TOKEN_KEY] */
    public static void main(String[] args) throws IOException {
        StandInEkycServer s = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null,
                args.length > 2 ? args[2] : null, args.length > 3 ? args[3] : null);
        System.out.println("Stand-in eKYC server on http://127.0.0.1:" + s.getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String id = ex.getRequestHeaders().getFirst("Token-id");
            String key = ex.getRequestHeaders().getFirst("Token-key");
            if (auth == null || auth.isEmpty() || (accessToken != null && !accessToken.equals(auth))) {
                reply(ex, 401, error("invalid Authorization"));
            } else if ((id == null) != (key == null)
                    || (id != null && tokenId != null && (!tokenId.equals(id) || !tokenKey.equals(key)))) {
                reply(ex, 401, error("invalid Token-id / Token-key"));
            } else if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 405, error("POST only"));
            } else if (path.equals("/file-service/v1/addFile")) {
                byte[] file = multipartFile(ex.getRequestHeaders().getFirst("Content-Type"), body);
                if (file == null) {
                    reply(ex, 400, error("missing field file"));
                } else {
                    String hash = sha256(file);
                    files.put(hash, file);
                    reply(ex, 200, ok(map("hash", hash)));
                }
            } else {
                Map<String, Object> req = new JsonReader(new String(body, StandardCharsets.UTF_8)).object();
                reply(ex, 200, ok(answer(path, req)));
            }
        } catch (RequestError e) {
            reply(ex, e.status, error(e.getMessage()));
        } catch (RuntimeException e) {
            reply(ex, 400, error("bad request: " + e.getMessage()));
        }
    }

    private Object answer(String path, Map<String, Object> req) throws IOException {
        switch (path) {
            case "/ai/v1/ocr/id/front":
                return map("type", req.get("type"), "img_front", image(req, "img_front"),
                        "crop_param", req.get("crop_param"), "text", "stand-in: no text recognition");
            case "/ai/v1/ocr/id":
                return map("type", req.get("type"), "img_front", image(req, "img_front"),
                        "img_back", req.containsKey("img_back") ? image(req, "img_back") : null,
                        "crop_param", req.get("crop_param"), "text", "stand-in: no text recognition");
            case "/ai/v1/card/liveness":
                return map("type", req.get("type"), "img", image(req, "img"), "liveness", "stand-in: not checked");
            case "/ai/v1/face/liveness":
            case "/ai/v1/standard/face/liveness":
                return map("img", image(req, "img"), "liveness", "stand-in: not checked");
            case "/ai/v1/face/liveness-3d":
            case "/ai/v1/standard/face/liveness-3d":
                return map("far_img", image(req, "far_img"), "near_img", image(req, "near_img"),
                        "scan3d", isEmpty(req.get("scan3d")) ? null : image(req, "scan3d"),
                        "liveness", "stand-in: not checked");
            case "/ai/v1/face/mask":
                return map("img", image(req, "img"), "masked", "stand-in: not checked");
            case "/ai/v1/face/compare":
                return map("similarity", similarity(hash(req, "img_front"), hash(req, "img_face")));
            case "/ai/v1/face/compare-general":
                return map("similarity", similarity(hash(req, "img_face1"), hash(req, "img_face2")));
            case "/cic-service/v1/customer-face/add": {
                hash(req, "hash_face");
                String uuid = UUID.randomUUID().toString();
                req.put("uuid_customer", uuid);
                faces.put(uuid, req);
                return map("uuid_customer", uuid, "hash_face", req.get("hash_face"));
            }
            case "/cic-service/v1/customer-face/search": {
                String face = hash(req, "hash_face");
                double threshold = isEmpty(req.get("threshold")) ? 0 : Double.parseDouble(req.get("threshold").toString());
                int max = isEmpty(req.get("max_result")) ? Integer.MAX_VALUE : Integer.parseInt(req.get("max_result").toString());
                List<Map<String, Object>> found = new ArrayList<>();
                for (Map<String, Object> rec : faces.values()) {
                    if (!isEmpty(req.get("uuid_unit")) && !req.get("uuid_unit").equals(rec.get("uuid_unit"))) continue;
                    double sim = similarity(face, (String) rec.get("hash_face"));
                    if (sim >= threshold) found.add(map("uuid_customer", rec.get("uuid_customer"),
                            "full_name", rec.get("full_name"), "similarity", sim));
                }
                found.sort((a, b) -> Double.compare((Double) b.get("similarity"), (Double) a.get("similarity")));
                return found.subList(0, Math.min(max, found.size()));
            }
            case "/cic-service/v1/customer-face/verify": {
                String face = hash(req, "hash_face");
                if (isEmpty(req.get("uuid_customer")) && isEmpty(req.get("card_id"))) throw new RequestError(400, "missing field uuid_customer or card_id");
                Map<String, Object> card = isEmpty(req.get("card_id")) ? null : cards.get(req.get("card_id").toString());
                Object uuid = !isEmpty(req.get("uuid_customer")) ? req.get("uuid_customer") : card != null ? card.get("uuid_customer") : null;
                Map<String, Object> rec = uuid == null ? null : faces.get(uuid.toString());
                if (rec == null) throw new RequestError(404, "unknown customer");
                return map("uuid_customer", uuid, "similarity", similarity(face, (String) rec.get("hash_face")));
            }
            case "/cic-service/v1/customer-card/add": {
                String uuid = field(req, "uuid_customer");
                String cardId = field(req, "card_id");
                if (!faces.containsKey(uuid)) throw new RequestError(404, "unknown customer " + uuid);
                cards.put(cardId, req);
                return map("uuid_customer", uuid, "card_id", cardId);
            }
            default:
                throw new RequestError(404, "unknown path " + path);
        }
    }

    private static String field(Map<String, Object> req, String name) {
        if (isEmpty(req.get(name))) throw new RequestError(400, "missing field " + name);
        return req.get(name).toString();
    }

    private String hash(Map<String, Object> req, String name) {
        String hash = field(req, name);
        if (!files.containsKey(hash)) throw new RequestError(400, "unknown hash " + name);
        return hash;
    }

    private Map<String, Object> image(Map<String, Object> req, String name) throws IOException {
        String hash = hash(req, name);
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(files.get(hash)));
        return map("hash", hash, "size", files.get(hash).length,
                "width", img == null ? null : img.getWidth(), "height", img == null ? null : img.getHeight());
    }

    // 1 minus the mean grey-level difference of the two images scaled to 16x16, rounded to 4 places.
    private double similarity(String hash1, String hash2) throws IOException {
        int[] a = grey(hash1), b = grey(hash2);
        double diff = 0;
        for (int i = 0; i < a.length; i++) diff += Math.abs(a[i] - b[i]);
        return Math.round((1 - diff / (a.length * 255.0)) * 10000) / 10000.0;
    }

    private int[] grey(String hash) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(files.get(hash)));
        if (img == null) throw new RequestError(400, "not an image: " + hash);
        BufferedImage small = new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = small.createGraphics();
        g.drawImage(img, 0, 0, 16, 16, null);
        g.dispose();
        return small.getRaster().getPixels(0, 0, 16, 16, (int[]) null);
    }

    private static byte[] multipartFile(String contentType, byte[] body) {
        if (contentType == null || !contentType.contains("boundary=")) return null;
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", ""))
                .getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int next = indexOf(body, boundary, start + boundary.length);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) return null;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"file\"")) {
                byte[] file = new byte[next - 2 - (headerEnd + 4)];
                System.arraycopy(body, headerEnd + 4, file, 0, file.length);
                return file;
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    private static Map<String, Object> ok(Object object) {
        return map("message", "OK", "object", object);
    }

    private static Map<String, Object> error(String message) {
        return map("message", message);
    }

    private static void reply(HttpExchange ex, int status, Map<String, Object> answer) throws IOException {
        byte[] bytes = toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String toJson(Object v) {
        if (v == null) return "null";
        if (v instanceof Number || v instanceof Boolean) return v.toString();
        if (v instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (sb.length() > 1) sb.append(',');
                sb.append(toJson(e.getKey().toString())).append(':').append(toJson(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (v instanceof Collection) {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : (Collection<?>) v) sb.append(sb.length() > 1 ? "," : "").append(toJson(o));
            return sb.append(']').toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : v.toString().toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    /** Reads one JSON object whose values are strings, numbers, booleans, null or objects. */
    private static final class JsonReader {
        private final String s;
        private int i;

        JsonReader(String s) {
            this.s = s;
        }

        Map<String, Object> object() {
            Map<String, Object> m = new LinkedHashMap<>();
            expect('{');
            if (peek() == '}') {
                i++;
                return m;
            }
            do {
                String k = string();
                expect(':');
                m.put(k, value());
            } while (next() == ',');
            if (s.charAt(i - 1) != '}') throw new RequestError(400, "bad JSON at " + i);
            return m;
        }

        private Object value() {
            char c = peek();
            if (c == '{') return object();
            if (c == '"') return string();
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            if (word.equals("null")) return null;
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            return new java.math.BigDecimal(word);
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    } else if ("bfnrt".indexOf(c) >= 0) {
                        c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                    }
                }
                sb.append(c);
            }
            return sb.toString();
        }

        private char peek() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i);
        }

        private char next() {
            char c = peek();
            i++;
            return c;
        }

        private void expect(char c) {
            if (next() != c) throw new RequestError(400, "bad JSON at " + i);
        }
    }

    private static final class RequestError extends RuntimeException {
        final int status;

        RequestError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
