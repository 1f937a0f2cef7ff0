// Stands in for the app's backend socket.io server (protocol v2 / Engine.IO 3, served by netty-socketio):
// relays chat and live-stream events between connected users.
package com.veltaza.feedc.stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.veltaza.feedc.stubserver.Store.Chat;
import com.veltaza.feedc.stubserver.Store.Member;
import com.veltaza.feedc.stubserver.Store.Message;
import com.veltaza.feedc.stubserver.Store.Stream;
import com.veltaza.feedc.stubserver.Store.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.veltaza.feedc.stubserver.Store.num;
import static com.veltaza.feedc.stubserver.Store.obj;

/** The handshake query user_id + token is the auth; every client event's payload is a JSON string. */
final class SocketRelay {
    interface Handler {
        void handle(User me, SocketIOClient client, JsonObject in);
    }

    private final StubServer server;
    private final Store st;
    private SocketIOServer io;

    SocketRelay(StubServer server) {
        this.server = server;
        this.st = server.store;
    }

    void start(String host, int port) {
        Configuration c = new Configuration();
        c.setHostname(host);
        c.setPort(port);
        c.setAuthorizationListener(data -> user(data.getSingleUrlParam("token"), data.getSingleUrlParam("user_id")) != null);
        io = new SocketIOServer(c);
        io.addConnectListener(client -> {
            synchronized (st) {
                User me = me(client);
                if (me == null) {
                    client.disconnect();
                    return;
                }
                if (st.online.merge(me.id, 1, Integer::sum) == 1) announce(me, true);
                List<Long> onlineChats = new ArrayList<>();
                for (Chat chat : chatsOf(me)) {
                    for (long id : chat.memberIds()) {
                        if (id != me.id && st.online.getOrDefault(id, 0) > 0 && chat.members.get(id).shareOnline == 1) onlineChats.add(chat.id);
                    }
                }
                if (!onlineChats.isEmpty()) client.sendEvent("online", java(obj("is_online", true, "chats", onlineChats)));
            }
        });
        io.addDisconnectListener(client -> {
            synchronized (st) {
                Long uid = client.get("uid");
                User me = uid == null ? null : st.users.get(uid);
                if (me == null || st.online.merge(me.id, -1, Integer::sum) > 0) return;
                st.online.remove(me.id);
                me.lastActive = Store.now();
                announce(me, false);
                for (Stream x : st.streams.values()) {
                    if (x.userId == me.id && !x.ended && !x.interrupted) {
                        x.interrupted = true;
                        toStream(x.id, "stream_end", obj("stream_id", x.id));
                    }
                }
            }
        });
        on("chat_message", (me, client, in) -> {
            Message m = ChatApi.send(st, me, in);
            if (m != null) toMembers(st.chats.get(m.chatId), "chat_message", st.messageJson(m), 0);
        });
        on("edit_message", (me, client, in) -> {
            Message m = own(me, in);
            if (m == null || !in.has("message")) return;
            m.text = Store.str(in, "message");
            JsonObject out = st.messageJson(m);
            out.addProperty("message_id", m.id);
            toMembers(st.chats.get(m.chatId), "edit_message", out, 0);
        });
        on("remove_message", (me, client, in) -> {
            Message m = own(me, in);
            if (m == null) return;
            Chat chat = st.chats.get(m.chatId);
            chat.messages.remove(m);
            toMembers(chat, "remove_message", obj("message_id", m.id, "chat_id", m.chatId), 0);
        });
        on("is_typing", (me, client, in) -> {
            Chat chat = chat(me, in);
            if (chat != null) {
                toMembers(chat, "is_typing", obj("chat_id", chat.id, "user_id", me.id, "is_typing", in.has("is_typing") && in.get("is_typing").getAsBoolean()), me.id);
            }
        });
        on("read_receipt", (me, client, in) -> {
            Chat chat = chat(me, in);
            if (chat == null || chat.messages.isEmpty()) return;
            long last = chat.messages.get(chat.messages.size() - 1).id;
            long id = num(in, "message_id") > 0 ? Math.min(num(in, "message_id"), last) : last;
            Member m = chat.members.get(me.id);
            m.lastRead = Math.max(m.lastRead, id);
            if (m.shareRead == 1) toMembers(chat, "read_receipt", obj("chat_id", chat.id, "message_id", id, "user_id", me.id), me.id);
        });
        on("stream_connect", (me, client, in) -> {
            Stream x = st.streams.get(num(in, "stream_id"));
            if (x == null) return;
            client.joinRoom("stream:" + x.id);
            if (x.userId != me.id) x.viewersEver.add(me.id);
            if (x.userId == me.id && x.interrupted && !x.ended) {
                x.interrupted = false;
                toStream(x.id, "stream_continue", obj("stream_id", x.id));
            }
            stats(x);
        });
        on("stream_disconnect", (me, client, in) -> {
            client.leaveRoom("stream:" + num(in, "stream_id"));
            Stream x = st.streams.get(num(in, "stream_id"));
            if (x != null) stats(x);
        });
        on("stream_like", (me, client, in) -> {
            Stream x = st.streams.get(num(in, "stream_id"));
            if (x == null) return;
            String type = Store.str(in, "type");
            if ("like".equals(type) || "dislike".equals(type)) x.votes.put(me.id, type);
            else x.votes.remove(me.id);
            stats(x);
        });
        on("stream_message", (me, client, in) -> {
            Stream x = st.streams.get(num(in, "stream_id"));
            String text = Store.str(in, "message");
            if (x == null || text == null || text.trim().isEmpty() || !st.visible(me, x.userId)) return;
            JsonObject msg = obj("id", x.messages.size() + 1, "stream_id", x.id, "message", text, "temp_id", Store.str(in, "temp_id"),
                    "timestamp", Store.now(), "user", st.userJson(me, null));
            x.messages.add(msg);
            toStream(x.id, "stream_message", msg);
            if (!client.getAllRooms().contains("stream:" + x.id)) client.sendEvent("stream_message", java(msg));
        });
        on("stream_end", (me, client, in) -> {
            Stream x = st.streams.get(num(in, "stream_id"));
            if (x != null && x.userId == me.id) StreamApi.end(server, x);
        });
        io.start();
    }

    void stop() {
        if (io != null) io.stop();
    }

    private void on(String event, Handler h) {
        io.addEventListener(event, Object.class, (client, data, ack) -> {
            synchronized (st) {
                User me = me(client);
                if (me == null) return;
                JsonElement in = data instanceof String ? JsonParser.parseString((String) data) : StubServer.GSON.toJsonTree(data);
                if (in.isJsonObject()) h.handle(me, client, in.getAsJsonObject());
            }
        });
    }

    /**
     * The client's user, filed (user and user room) on the first call. The library acknowledges a connect before its
     * connect listener runs, so a client's first events can be that first call.
     */
    private User me(SocketIOClient client) {
        Long uid = client.get("uid");
        if (uid != null) return st.user(uid);
        User me = user(client.getHandshakeData().getSingleUrlParam("token"), client.getHandshakeData().getSingleUrlParam("user_id"));
        if (me != null) {
            client.set("uid", me.id);
            client.joinRoom("user:" + me.id);
        }
        return me;
    }

    private User user(String token, String userId) {
        synchronized (st) {
            try {
                return st.authenticate(token, userId);
            } catch (StubServer.ApiError e) {
                return null;
            }
        }
    }

    private Chat chat(User me, JsonObject in) {
        Chat chat = st.chats.get(num(in, "chat_id"));
        Member m = chat == null ? null : chat.members.get(me.id);
        return m == null || m.removed ? null : chat;
    }

    private Message own(User me, JsonObject in) {
        Chat chat = chat(me, in);
        if (chat == null) return null;
        for (Message m : chat.messages) if (m.id == num(in, "message_id") && m.userId == me.id) return m;
        return null;
    }

    private List<Chat> chatsOf(User me) {
        List<Chat> list = new ArrayList<>();
        for (Chat chat : st.chats.values()) if (chat.memberIds().contains(me.id)) list.add(chat);
        return list;
    }

    /** Tells the other members of my chats that I came online or went offline (when I share it). */
    private void announce(User me, boolean online) {
        for (Chat chat : chatsOf(me)) {
            if (chat.members.get(me.id).shareOnline != 1) continue;
            List<Long> ids = new ArrayList<>();
            ids.add(chat.id);
            toMembers(chat, "online", obj("is_online", online, "chats", ids, "user_id", me.id), me.id);
        }
    }

    private void stats(Stream x) {
        long likes = x.votes.values().stream().filter("like"::equals).count();
        toStream(x.id, "stream_stats", obj("stream_id", x.id, "views_count", x.viewersEver.size(), "likes_count", likes,
                "dislikes_count", x.votes.size() - likes));
    }

    private void toMembers(Chat chat, String event, JsonObject payload, long except) {
        for (long id : chat.memberIds()) if (id != except) io.getRoomOperations("user:" + id).sendEvent(event, java(payload));
    }

    void toStream(long streamId, String event, JsonObject payload) {
        if (io != null) io.getRoomOperations("stream:" + streamId).sendEvent(event, java(payload));
    }

    /** Gson tree to plain Java values with whole numbers as Long, so the client reads them as ints. */
    static Object java(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonObject()) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> kv : e.getAsJsonObject().entrySet()) m.put(kv.getKey(), java(kv.getValue()));
            return m;
        }
        if (e.isJsonArray()) {
            List<Object> l = new ArrayList<>();
            for (JsonElement x : (JsonArray) e) l.add(java(x));
            return l;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isNumber()) {
            double d = p.getAsDouble();
            return d == Math.rint(d) && Math.abs(d) < 9e15 ? (Object) p.getAsLong() : (Object) d;
        }
        return p.getAsString();
    }
}
