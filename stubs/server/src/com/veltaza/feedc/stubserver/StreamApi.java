// Stands in for the app's backend: live streams, their RTMP/OBS keys, chat history and the HLS playlists it serves.
package com.veltaza.feedc.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veltaza.feedc.stubserver.Store.Stream;
import com.veltaza.feedc.stubserver.Store.User;
import com.veltaza.feedc.stubserver.StubServer.ApiError;
import com.veltaza.feedc.stubserver.StubServer.Raw;
import com.veltaza.feedc.stubserver.StubServer.Req;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static com.veltaza.feedc.stubserver.Store.obj;

/**
 * Ingest: the RTMP URL handed out is rtmp://host:port/live/<key>; the server does not speak RTMP, but
 * {@code PUT http://host:port/live/<key>} with a media segment as body adds it to the stream's playlist.
 */
final class StreamApi {
    static final int SEGMENT_SECONDS = 2;

    private StreamApi() {
    }

    static void register(StubServer s) {
        Store st = s.store;
        s.route("POST", "/core/feed/streams.php", r -> {
            User me = r.viewer();
            String place = r.str("place_id"), type = r.str("feed_type");
            List<Stream> live = new ArrayList<>(), ended = new ArrayList<>();
            for (Stream x : st.streams.values()) {
                if (!st.visible(me, x.userId) || (x.ended && x.end < Store.now() - 86400)) continue;
                if ("following".equals(type) && (me == null || !me.following.contains(x.userId))) continue;
                if (place != null && !place.isEmpty() && !place.equals(x.placeId) && !place.equalsIgnoreCase(Places.countryOf(x.placeId))) continue;
                (x.ended ? ended : live).add(0, x);
            }
            live.addAll(ended);
            JsonArray out = new JsonArray();
            for (Stream x : live) out.add(st.streamJson(x, me));
            return obj("streams", out);
        });
        s.route("POST", "/core/stream/new.php", r -> {
            User me = r.me();
            boolean obs = "obs".equals(r.str("type"));
            Stream x = obs ? currentObs(st, me) : null;
            if (x == null) {
                x = new Stream();
                x.id = st.nextStream++;
                x.userId = me.id;
                x.key = "k" + x.id + st.secret();
                x.type = obs ? "obs" : "phone";
                st.streams.put(x.id, x);
                for (User f : st.followers(me)) st.notify(f, me, "live_streams", "is live now", "stream", String.valueOf(x.id), null);
            }
            apply(st, r, x, me);
            String rtmp = "rtmp://" + r.host + ":" + s.port + "/live";
            if (obs) return obj("stream_id", x.id, "stream_url", rtmp, "stream_key", x.key, "title", x.title);
            JsonObject o = st.streamJson(x, me);
            o.addProperty("stream_id", x.id);
            o.addProperty("stream_url", rtmp + "/" + x.key);
            return o;
        });
        s.route("POST", "/core/stream/update.php", r -> {
            User me = r.me();
            Stream x = r.has("stream_id") ? owned(st, r, me) : currentObs(st, me);
            if (x == null) throw new ApiError(180, "Start the stream first");
            apply(st, r, x, me);
            return obj("stream", st.streamJson(x, me));
        });
        s.route("POST", "/core/stream/get.php", r -> obj("stream", st.streamJson(stream(st, r), r.viewer())));
        s.route("POST", "/core/stream/messages.php", r -> {
            Stream x = stream(st, r);
            JsonArray out = new JsonArray();
            for (int i = x.messages.size() - 1; i >= 0; i--) out.add(x.messages.get(i));
            return obj("messages", out);
        });
        s.route("POST", "/core/stream/end.php", r -> {
            Stream x = owned(st, r, r.me());
            end(s, x);
            return obj("complete", 1);
        });
        s.route("POST", "/core/stream/preview.php", r -> {
            Stream x = owned(st, r, r.me());
            JsonArray thumbs = new JsonArray();
            for (int i = 0; i < 3; i++) thumbs.add(r.base() + "/media/ph/stream-" + x.id + "-" + i + ".png");
            return obj("stream", obj("id", x.id, "url", r.base() + "/hls/" + x.id + "/index.m3u8", "thumbnails", thumbs));
        });
        s.prefix("GET", "/hls/", r -> {
            String[] parts = r.tail.split("/");
            Stream x = parts.length == 2 ? st.streams.get(parseId(parts[0])) : null;
            if (x == null) return new Raw(404, "text/plain", "no such stream".getBytes(StandardCharsets.UTF_8));
            String file = parts[1];
            if (file.endsWith(".m3u8")) return new Raw(200, "application/vnd.apple.mpegurl", playlist(x, file).getBytes(StandardCharsets.UTF_8));
            if (file.endsWith(".mp4")) {
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                for (byte[] b : x.segments) all.write(b);
                return new Raw(200, "video/mp4", all.toByteArray());
            }
            int n = (int) parseId(file.replaceAll("\\D", ""));
            if (file.startsWith("seg") && n < x.segments.size()) return new Raw(200, "video/mp2t", x.segments.get(n));
            return new Raw(404, "text/plain", "no such segment".getBytes(StandardCharsets.UTF_8));
        });
        StubServer.Route ingest = r -> {
            for (Stream x : st.streams.values()) {
                if (r.tail.equals(x.key) && !x.ended) {
                    x.segments.add(r.body);
                    if (x.interrupted) {
                        x.interrupted = false;
                        s.relay().toStream(x.id, "stream_continue", obj("stream_id", x.id));
                    }
                    return obj("complete", 1, "segments", x.segments.size());
                }
            }
            throw new ApiError(181, "No live stream with this key");
        };
        s.prefix("PUT", "/live/", ingest);
        s.prefix("POST", "/live/", ingest);
    }

    static void end(StubServer s, Stream x) {
        if (x.ended) return;
        x.ended = true;
        x.end = Store.now();
        s.relay().toStream(x.id, "stream_end", obj("stream_id", x.id));
    }

    /** A live playlist (ended streams close it); archive-<from>-<to>.m3u8 lists the segments in that window. */
    private static String playlist(Stream x, String file) {
        long from = 0, to = Long.MAX_VALUE;
        String[] window = file.replace(".m3u8", "").split("-");
        if (file.startsWith("archive-") && window.length == 3) {
            from = parseId(window[1]);
            to = parseId(window[2]);
        }
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS + "\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int i = 0; i < x.segments.size(); i++) {
            long at = x.start + (long) i * SEGMENT_SECONDS;
            if (at >= from && at <= to) sb.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\nseg").append(i).append(".ts\n");
        }
        if (x.ended || file.startsWith("archive-")) sb.append("#EXT-X-ENDLIST\n");
        return sb.toString();
    }

    private static long parseId(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Stream currentObs(Store st, User me) {
        Stream found = null;
        for (Stream x : st.streams.values()) if (x.userId == me.id && "obs".equals(x.type) && !x.ended) found = x;
        return found;
    }

    private static Stream stream(Store st, Req r) {
        Stream x = st.streams.get(r.lng("stream_id", 0));
        if (x == null || !st.visible(r.viewer(), x.userId)) throw new ApiError(182, "This live stream is not available");
        return x;
    }

    private static Stream owned(Store st, Req r, User me) {
        Stream x = stream(st, r);
        if (x.userId != me.id) throw new ApiError(183, "This is not your live stream");
        return x;
    }

    private static void apply(Store st, Req r, Stream x, User me) {
        if (r.has("title")) x.title = r.str("title").trim();
        if (r.has("hashtags")) {
            x.hashtags.clear();
            for (JsonElement e : Store.array(r.str("hashtags"))) x.hashtags.add(e.getAsString().replaceFirst("^#", "").toLowerCase(Locale.ROOT));
        }
        if (r.has("latitude") && r.dbl("latitude", 0) != 0) x.placeId = Places.nearest(r.dbl("latitude", 0), r.dbl("longitude", 0)).id;
        if (x.placeId == null) x.placeId = me.placeId != null ? me.placeId : Places.CITIES.get(0).id;
    }
}
