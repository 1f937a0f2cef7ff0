// Stands in for the app's backend: chats, members, messages and read state (CORE chats/*; sending is in SocketRelay).
package com.veltaza.feedc.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veltaza.feedc.stubserver.Store.Chat;
import com.veltaza.feedc.stubserver.Store.Member;
import com.veltaza.feedc.stubserver.Store.Message;
import com.veltaza.feedc.stubserver.Store.User;
import com.veltaza.feedc.stubserver.StubServer.ApiError;
import com.veltaza.feedc.stubserver.StubServer.Req;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.veltaza.feedc.stubserver.Store.obj;

final class ChatApi {
    static final int MESSAGE_PAGE = 30;

    private ChatApi() {
    }

    static void register(StubServer s) {
        Store st = s.store;
        s.route("POST", "/core/chats/get.php", r -> {
            User me = r.me();
            List<Chat> list = new ArrayList<>();
            for (Chat c : st.chats.values()) {
                Member m = c.members.get(me.id);
                if (m != null && !m.removed && ("group".equals(c.type) || m.favorite == 1 || !st.messagesFor(c, me).isEmpty())) list.add(c);
            }
            list.sort((a, b) -> Long.compare(b.lastActive, a.lastActive));
            JsonArray chats = new JsonArray(), favorites = new JsonArray(), users = new JsonArray();
            for (Chat c : list) (c.members.get(me.id).favorite == 1 ? favorites : chats).add(summary(st, c, me));
            for (User u : st.followingOf(me)) if (st.oneToOne(me, u) == null && !st.blocked(me, u)) users.add(chatUser(st, u));
            return obj("chats", chats, "users", users, "favorites", favorites);
        });
        s.route("POST", "/core/chats/search.php", r -> {
            User me = r.me();
            String text = r.str("text", "");
            JsonArray users = new JsonArray();
            for (User u : DiscoverApi.users(st, text, me)) if (u != me) users.add(chatUser(st, u));
            return obj("text", text, "users", users);
        });
        s.route("POST", "/core/chats/contacts.php", r -> {
            User me = r.me();
            String q = r.str("search_query", "");
            Chat forChat = r.has("for_chat_id") ? st.memberChat(r.lng("for_chat_id", 0), me) : null;
            JsonArray contacts = new JsonArray(), users = new JsonArray();
            for (User u : DiscoverApi.users(st, q, me)) {
                if (u == me || (forChat != null && forChat.memberIds().contains(u.id))) continue;
                boolean contact = st.follows(me, u) || st.follows(u, me);
                if (contact) contacts.add(contact(st, u));
                else if (!q.trim().isEmpty()) users.add(contact(st, u));
            }
            return obj("search_query", q, "contacts", contacts, "users", users);
        });
        s.route("POST", "/core/chats/new.php", r -> {
            User me = r.me();
            if ("group".equals(r.str("type"))) {
                List<User> others = new ArrayList<>();
                for (JsonElement e : Store.array(r.str("chat_user_ids"))) {
                    User u = st.user(e.getAsLong());
                    if (u != null && u != me && !st.blocked(me, u)) others.add(u);
                }
                String name = r.str("name", "").trim();
                if (others.isEmpty()) throw new ApiError(141, "Add people to the group");
                if (name.isEmpty()) throw new ApiError(142, "Give the group a name", "name");
                return obj("chat_id", st.newChat("group", me, others, name).id);
            }
            User u = st.user(r.lng("chat_user_id", 0));
            if (u == null || u == me) throw new ApiError(127, "This profile is not available");
            Chat c = st.oneToOne(me, u);
            if (c == null) {
                if (st.blocked(me, u) || "nobody".equals(u.chatPermission) || ("contacts".equals(u.chatPermission) && !st.follows(u, me))) {
                    throw new ApiError(143, u.name() + " doesn't accept messages from you");
                }
                c = st.newChat("1to1", me, Collections.singletonList(u), null);
            }
            return obj("chat_id", c.id);
        });
        s.route("POST", "/core/chats/chat.php", r -> {
            User me = r.me();
            Chat c = st.memberChat(r.lng("chat_id", 0), me);
            List<Message> mine = st.messagesFor(c, me);
            long before = r.lng("page_token", Long.MAX_VALUE);
            List<Message> older = new ArrayList<>();
            for (Message m : mine) if (m.id < before) older.add(m);
            List<Message> page = older.subList(Math.max(0, older.size() - MESSAGE_PAGE), older.size());
            JsonObject o = st.chatJson(c, me, page);
            boolean more = older.size() > page.size();
            o.addProperty("has_more", more ? 1 : 0);
            o.addProperty("page_token", more ? String.valueOf(page.get(0).id) : null);
            return o;
        });
        s.route("POST", "/core/chats/new_messages.php", r -> {
            User me = r.me();
            Chat c = st.memberChat(r.lng("chat_id", 0), me);
            long after = r.lng("last_message_id", 0);
            JsonArray out = new JsonArray();
            for (Message m : st.messagesFor(c, me)) if (m.id > after) out.add(st.messageJson(m));
            return obj("messages", out);
        });
        s.route("POST", "/core/chats/chat_info.php", r -> {
            User me = r.me();
            Chat c = st.memberChat(r.lng("chat_id", 0), me);
            JsonArray users = new JsonArray(), media = new JsonArray();
            for (long id : c.memberIds()) if (st.user(id) != null) users.add(st.userJson(st.user(id), me));
            for (Message m : st.messagesFor(c, me)) {
                for (JsonElement a : m.attachments) {
                    String type = Store.str(a.getAsJsonObject(), "type");
                    if ("photo".equals(type) || "video".equals(type)) media.add(a);
                }
            }
            return obj("chat", st.chatJson(c, me, new ArrayList<>()), "users", users, "media", media);
        });
        s.route("POST", "/core/chats/update_chat_info.php", r -> {
            User me = r.me();
            Chat c = st.memberChat(r.lng("chat_id", 0), me);
            Member m = c.members.get(me.id);
            if (r.has("mute")) m.mute = r.flag("mute") ? 1 : 0;
            if (r.has("share_read_receipts")) m.shareRead = r.flag("share_read_receipts") ? 1 : 0;
            if (r.has("share_online_status")) m.shareOnline = r.flag("share_online_status") ? 1 : 0;
            if (r.has("anyone_can_invite") || r.has("name") || r.has("photo")) {
                if (!"group".equals(c.type)) throw new ApiError(144, "Only groups have a name and a photo");
                if (r.has("anyone_can_invite")) {
                    if (c.ownerId != me.id) throw new ApiError(145, "Only the owner can change this");
                    c.anyoneCanInvite = r.flag("anyone_can_invite") ? 1 : 0;
                }
                if (r.has("name")) {
                    if (r.str("name").trim().isEmpty()) throw new ApiError(142, "Give the group a name", "name");
                    c.name = r.str("name").trim();
                }
                if (r.has("photo")) c.photo = r.str("photo").isEmpty() ? null : r.str("photo");
            }
            return obj("complete", 1);
        });
        s.route("POST", "/core/chats/accept.php", r -> {
            member(st, r).shouldAccept = 0;
            return obj("complete", 1);
        });
        s.route("POST", "/core/chats/block.php", r -> {
            Member m = member(st, r);
            m.blocked = 1;
            m.shouldAccept = 0;
            return obj("complete", 1);
        });
        s.route("POST", "/core/chats/remove.php", r -> {
            User me = r.me();
            Chat c = st.memberChat(r.lng("chat_id", 0), me);
            if (!"group".equals(c.type) || c.ownerId != me.id) throw new ApiError(145, "Only the owner can delete the group");
            st.chats.remove(c.id);
            return obj("complete", 1);
        });
        s.route("POST", "/core/chats/remove_messages.php", r -> {
            User me = r.me();
            Chat c = st.memberChat(r.lng("chat_id", 0), me);
            c.members.get(me.id).clearedUpTo = c.messages.isEmpty() ? 0 : c.messages.get(c.messages.size() - 1).id;
            return obj("complete", 1);
        });
        s.route("POST", "/core/chats/remove_favorite.php", r -> {
            member(st, r).favorite = 0;
            return obj("complete", 1);
        });
        s.route("POST", "/core/chats/add_users_to_chat.php", r -> {
            User me = r.me();
            Chat c = st.memberChat(r.lng("chat_id", 0), me);
            if (!"group".equals(c.type)) throw new ApiError(144, "People can only be added to groups");
            if (c.ownerId != me.id && c.anyoneCanInvite == 0) throw new ApiError(145, "Only the owner can add people");
            for (JsonElement e : Store.array(r.str("chat_user_ids"))) {
                User u = st.user(e.getAsLong());
                if (u == null || st.blocked(me, u)) continue;
                Member m = c.members.get(u.id);
                if (m == null) c.members.put(u.id, new Member());
                else m.removed = false;
            }
            return obj("complete", 1);
        });
        s.route("POST", "/core/chats/remove_user_from_chat.php", r -> {
            User me = r.me();
            Chat c = st.memberChat(r.lng("chat_id", 0), me);
            long id = r.lng("chat_user_id", me.id);
            if (id != me.id && c.ownerId != me.id) throw new ApiError(145, "Only the owner can remove people");
            Member m = c.members.get(id);
            if (m == null || m.removed) throw new ApiError(146, "This person is not in the chat");
            m.removed = true;
            if (id == c.ownerId && !c.memberIds().isEmpty()) c.ownerId = c.memberIds().get(0);
            return obj("complete", 1);
        });
        s.route("POST", "/core/chats/get_help_chat_id.php", r -> obj("chat_id", supportChat(st, r.me(), st.help).id));
        s.route("POST", "/core/chats/get_feedback_chat_id.php", r -> obj("chat_id", supportChat(st, r.me(), st.feedback).id));
        s.route("POST", "/core/chats/unread_messages.php", r -> {
            User me = r.me();
            int count = 0, chats = 0;
            for (Chat c : st.chats.values()) {
                Member m = c.members.get(me.id);
                if (m == null || m.removed) continue;
                long n = st.messagesFor(c, me).stream().filter(x -> x.id > m.lastRead && x.userId != me.id).count();
                count += n;
                chats += n > 0 ? 1 : 0;
            }
            return obj("count", count, "chats_count", chats,
                    "notifications_count", st.notifications.stream().filter(n -> n.userId == me.id && !n.seen).count());
        });
    }

    private static Member member(Store st, Req r) {
        return st.memberChat(r.lng("chat_id", 0), r.me()).members.get(r.me().id);
    }

    private static Chat supportChat(Store st, User me, User support) {
        Chat c = st.oneToOne(me, support);
        if (c == null) {
            c = st.newChat("1to1", me, Collections.singletonList(support), null);
            c.members.get(me.id).favorite = 1;
        }
        return c;
    }

    private static JsonObject summary(Store st, Chat c, User me) {
        List<Message> mine = st.messagesFor(c, me);
        return st.chatJson(c, me, mine.isEmpty() ? mine : mine.subList(mine.size() - 1, mine.size()));
    }

    static JsonObject chatUser(Store st, User u) {
        return obj("id", u.id, "title", u.name(), "name", u.name(), "first_name", u.firstName, "username", u.username,
                "photo", u.photo, "is_online", st.online.getOrDefault(u.id, 0) > 0 ? 1 : 0);
    }

    private static JsonObject contact(Store st, User u) {
        return obj("id", u.id, "title", u.name(), "first_name", u.firstName, "photo", u.photo, "is_online", st.online.getOrDefault(u.id, 0) > 0 ? 1 : 0);
    }

    /** A message sent over the socket; null (dropped) when the sender may not write to the chat. */
    static Message send(Store st, User me, JsonObject in) {
        Chat c = st.chats.get(Store.num(in, "chat_id"));
        Member m = c == null ? null : c.members.get(me.id);
        if (m == null || m.removed || m.blocked == 1) return null;
        for (long id : c.memberIds()) {
            User other = st.user(id);
            if ("1to1".equals(c.type) && (other == null || st.blocked(me, other) || c.members.get(id).blocked == 1)) return null;
        }
        Message msg = new Message();
        msg.id = st.nextMessage++;
        msg.chatId = c.id;
        msg.userId = me.id;
        msg.tempId = Store.str(in, "temp_id");
        msg.text = Store.str(in, "message");
        if (in.has("attachments") && in.get("attachments").isJsonArray()) {
            for (JsonElement e : in.getAsJsonArray("attachments")) {
                JsonObject a = e.getAsJsonObject().deepCopy();
                if (!a.has("attachment_id")) a.addProperty("attachment_id", msg.id * 100 + msg.attachments.size());
                a.addProperty("timestamp", msg.timestamp);
                msg.attachments.add(a);
            }
        }
        if ((msg.text == null || Store.plain(msg.text).isEmpty()) && msg.attachments.size() == 0) return null;
        c.messages.add(msg);
        c.lastActive = msg.timestamp;
        m.lastRead = msg.id;
        m.shouldAccept = 0;
        return msg;
    }
}
