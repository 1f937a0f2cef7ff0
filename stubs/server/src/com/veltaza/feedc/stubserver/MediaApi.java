// Stands in for the app's backend and Firebase Storage: image and chunked video uploads, stored bytes served back.
package com.veltaza.feedc.stubserver;

import com.veltaza.feedc.stubserver.Store.Blob;
import com.veltaza.feedc.stubserver.StubServer.ApiError;
import com.veltaza.feedc.stubserver.StubServer.Raw;
import com.veltaza.feedc.stubserver.StubServer.Req;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.veltaza.feedc.stubserver.Store.obj;

final class MediaApi {
    /** A route that takes the store lock itself (it does slow I/O first). */
    interface Unlocked extends StubServer.Route {
    }

    static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

    private MediaApi() {
    }

    static void register(StubServer s) {
        Store st = s.store;
        s.route("POST", "/images/post/fromBody", r -> {
            byte[] image = r.parts.get("image");
            if (image == null || image.length == 0) throw new ApiError(190, "No image was sent");
            return obj("image", keep(st, r, "images/" + r.str("name", UUID.randomUUID().toString()), image, sniff(image)));
        });
        s.route("POST", "/images/post/fromUrl", (Unlocked) r -> {
            String url = r.str("image");
            if (url == null || url.isEmpty()) throw new ApiError(190, "No image was sent");
            byte[] image = fetch(url);
            synchronized (st) {
                if (image == null) return obj("image", url);
                return obj("image", keep(st, r, "images/" + r.str("name", UUID.randomUUID().toString()), image, sniff(image)));
            }
        });
        s.route("POST", "/video-uploads/v1/temp-upload-endpoint", r -> {
            String id = "u" + st.nextUpload++;
            st.blobs.put("video/" + id, new Blob(new byte[0], "video/mp4"));
            return obj("data", obj("upload_id", id));
        });
        s.route("POST", "/video-uploads/v1/webhooks/cloud9", r -> {
            String url = r.str("download_url");
            if (url == null || url.isEmpty()) throw new ApiError(191, "No recording to fetch");
            String id = "u" + st.nextUpload++;
            Blob b = new Blob(new byte[0], "video/mp4");
            b.source = url;
            st.blobs.put("video/" + id, b);
            return obj("data", obj("upload_id", id));
        });
        s.prefix("PUT", "/video-uploads/v2/attachments/uploads/", r -> {
            Blob b = st.blobs.computeIfAbsent("video/" + r.tail, k -> new Blob(new byte[0], "video/mp4"));
            Matcher m = RANGE.matcher(r.header("Content-Range"));
            long start = 0, total = 0;
            if (m.find()) {
                start = Long.parseLong(m.group(1));
                total = Long.parseLong(m.group(3));
            }
            if (start > b.bytes.length) return new Raw(416, "application/json", "{\"complete\":0,\"error_code\":416}".getBytes(StandardCharsets.UTF_8));
            byte[] grown = Arrays.copyOf(b.bytes, (int) Math.max(b.bytes.length, start + r.body.length));
            System.arraycopy(r.body, 0, grown, (int) start, r.body.length);
            b.bytes = grown;
            b.total = total > 0 ? total : grown.length;
            b.done = grown.length >= b.total;
            return obj("complete", 1, "received", grown.length, "total", b.total, "done", b.done);
        });
        s.prefix("GET", "/media/video/", r -> {
            Blob b = st.blobs.get("video/" + r.tail.replace(".mp4", ""));
            return b == null || !b.done ? new Raw(404, "text/plain", new byte[0]) : new Raw(200, b.type, b.bytes);
        });
        s.prefix("GET", "/media/ph/", r -> new Raw(200, "image/png", placeholder(r.tail)));
        s.prefix("PUT", "/storage/o/", r -> {
            String type = r.header("Content-Type").isEmpty() ? sniff(r.body) : r.header("Content-Type");
            String url = keep(st, r, r.tail, r.body, type);
            return obj("name", r.tail, "contentType", type, "size", r.body.length, "downloadUrl", url);
        });
        s.prefix("GET", "/storage/o/", r -> {
            Blob b = st.blobs.get(r.tail);
            return b == null ? new Raw(404, "text/plain", new byte[0]) : new Raw(200, b.type, b.bytes);
        });
    }

    /** Keeps the bytes under a storage path and gives the URL that serves them back. */
    static String keep(Store st, Req r, String path, byte[] bytes, String type) throws Exception {
        st.blobs.put(path, new Blob(bytes, type));
        return r.base() + "/storage/o/" + URLEncoder.encode(path, "UTF-8").replace("+", "%20");
    }

    static String sniff(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P') return "image/png";
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        if (b.length > 11 && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') return "image/webp";
        return "application/octet-stream";
    }

    private static byte[] fetch(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(3000);
            c.setReadTimeout(5000);
            if (c.getResponseCode() != 200) return null;
            try (InputStream in = c.getInputStream()) {
                return StubServer.readAll(in);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** A small solid PNG whose colour follows the name, for places, thumbnails and weather icons. */
    static byte[] placeholder(String name) throws Exception {
        int h = name.hashCode();
        Color color = Color.getHSBColor((h & 0xff) / 255f, 0.55f, 0.75f);
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
