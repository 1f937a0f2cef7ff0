// Stands in for the app's backend: the replacement server's in-memory store and the JSON it renders.
package com.veltaza.feedc.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.time.Instant;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** All state of the replacement server. Every access happens while holding this object's lock. */
final class Store {
    static final String[] NOTIFICATION_TYPES = {"follows", "upvotes", "comments", "mentions", "live_streams", "events"};

    static final class User {
        long id;
        String firstName = "", lastName = "", username, email, phone, passwordHash, photo, cover, about = "", website = "";
        String language = "en", theme = "none", loginType = "email", placeId, chatPermission = "everyone", fbId, pushToken;
        int hideSensitive = 1, lteAutoplay, phoneVerified, privacyChanged, verified;
        long created = now(), lastActive = now(), followingSeenAt;
        boolean deleted, temporaryPassword;
        final Set<Long> following = new LinkedHashSet<>(), blocked = new LinkedHashSet<>(), hidden = new LinkedHashSet<>();
        final Set<Long> interestedEvents = new LinkedHashSet<>();
        final Map<String, Integer> settings = new LinkedHashMap<>();
        final List<String[]> recent = new ArrayList<>();

        String name() {
            return lastName == null || lastName.isEmpty() ? firstName : firstName + " " + lastName;
        }
    }

    static final class Post {
        String id, partitionKey, title, text = "";
        long authorId, created, changed, published;
        int status = 5, shares;
        boolean deleted;
        JsonArray links = new JsonArray(), externalLinks = new JsonArray(), polls = new JsonArray(), mentions = new JsonArray();
        JsonObject location;
        final Set<Long> upvoters = new LinkedHashSet<>(), viewers = new HashSet<>(), bookmarkers = new HashSet<>();
        final Map<String, Map<Long, String>> pollVotes = new HashMap<>();
    }

    static final class Comment {
        String id, postId, parentId, text = "";
        long authorId, created = now();
        JsonArray links = new JsonArray(), mentions = new JsonArray();
        final Set<Long> upvoters = new LinkedHashSet<>();
    }

    static final class Member {
        int mute, shareRead = 1, shareOnline = 1, shouldAccept, blocked, favorite;
        long lastRead, clearedUpTo;
        boolean removed;
    }

    static final class Chat {
        long id, ownerId, lastActive = now();
        String type, name, photo;
        int anyoneCanInvite = 1;
        final Map<Long, Member> members = new LinkedHashMap<>();
        final List<Message> messages = new ArrayList<>();

        List<Long> memberIds() {
            List<Long> ids = new ArrayList<>();
            members.forEach((k, v) -> {
                if (!v.removed) ids.add(k);
            });
            return ids;
        }
    }

    static final class Message {
        long id, chatId, userId, timestamp = now();
        String tempId, text;
        JsonArray attachments = new JsonArray();
    }

    static final class Stream {
        long id, userId, start = now(), end;
        String title = "", key, type = "phone", placeId;
        boolean ended, interrupted;
        int shares;
        List<String> hashtags = new ArrayList<>();
        final Set<Long> viewersEver = new HashSet<>();
        final Map<Long, String> votes = new HashMap<>();
        final List<JsonObject> messages = new ArrayList<>();
        final List<byte[]> segments = new ArrayList<>();
    }

    static final class Event {
        long id, userId, timestamp;
        String placeId, title, description = "", photo, ticketUrl;
    }

    static final class Notification {
        long id, userId, actorId, timestamp = now();
        String kind, subtitle, openType, openId, commentId;
        boolean seen;
    }

    static final class Verification {
        String id, phone, code;
        boolean used;
    }

    static final class Blob {
        byte[] bytes;
        String type, source;
        long total;
        boolean done;

        Blob(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    final StubServer server;
    /** http://host:port the current request came in on; used in the URLs the store renders. */
    String base = "http://127.0.0.1";
    long nextUser = 10, nextAnon = -1, nextPost = 1, nextComment = 1, nextChat = 1, nextMessage = 1, nextStream = 1,
            nextEvent = 1, nextNotification = 1, nextVerification = 1, nextUpload = 1;
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Long> tokens = new HashMap<>();
    final Map<String, Post> posts = new LinkedHashMap<>();
    final Map<String, Comment> comments = new LinkedHashMap<>();
    final Map<Long, Chat> chats = new LinkedHashMap<>();
    final Map<Long, Stream> streams = new LinkedHashMap<>();
    final Map<Long, Event> events = new LinkedHashMap<>();
    final List<Notification> notifications = new ArrayList<>();
    final Map<String, Verification> verifications = new HashMap<>();
    final Map<String, Blob> blobs = new HashMap<>();
    final Map<String, Integer> cursors = new HashMap<>();
    /** The places guest sessions set (user/update.php), by viewer key ("guest-1"). */
    final Map<String, String> guestPlaces = new HashMap<>();
    final List<String> reports = new ArrayList<>();
    final Map<Long, Integer> online = new HashMap<>();
    final User help, feedback;
    private final SecureRandom random = new SecureRandom();

    Store(StubServer server) {
        this.server = server;
        help = systemUser(1, "Help", "help");
        feedback = systemUser(2, "Feedback", "feedback");
    }

    private User systemUser(long id, String name, String username) {
        User u = new User();
        u.id = id;
        u.firstName = name;
        u.username = username;
        u.verified = 1;
        u.loginType = "system";
        users.put(id, u);
        return u;
    }

    // ---- accounts ----

    User authenticate(String token, String userId) {
        if (token == null || token.isEmpty()) return null;
        Long id = tokens.get(token);
        User u = id == null ? null : users.get(id);
        if (u == null || u.deleted) throw new StubServer.ApiError(111, "Your session has expired, please sign in again");
        if (userId != null && !userId.isEmpty() && !userId.equals(String.valueOf(u.id))) {
            throw new StubServer.ApiError(111, "Your session does not belong to this account");
        }
        u.lastActive = now();
        return u;
    }

    User newUser(String firstName, String lastName, String password) {
        User u = new User();
        u.id = nextUser++;
        u.firstName = firstName;
        u.lastName = lastName == null ? "" : lastName;
        u.passwordHash = hash(password);
        for (String t : NOTIFICATION_TYPES) u.settings.put(t, 1);
        u.settings.put("all_notifications", 1);
        users.put(u.id, u);
        return u;
    }

    String newToken(User u) {
        String t = secret() + secret();
        tokens.put(t, u.id);
        return t;
    }

    User user(long id) {
        User u = users.get(id);
        return u == null || u.deleted ? null : u;
    }

    User byUsername(String name) {
        for (User u : users.values()) if (!u.deleted && u.username != null && u.username.equalsIgnoreCase(name)) return u;
        return null;
    }

    User byEmail(String email) {
        for (User u : users.values()) if (!u.deleted && u.email != null && u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    User byPhone(String phone) {
        String p = phone(phone);
        for (User u : users.values()) if (!u.deleted && u.phone != null && u.phone.equals(p)) return u;
        return null;
    }

    /** Login by email, username or phone, as typed. */
    User byLogin(String login) {
        if (login == null || login.trim().isEmpty()) return null;
        User u = login.contains("@") ? byEmail(login) : byUsername(login.trim());
        if (u == null && phone(login).length() > 5) u = byPhone(login);
        return u;
    }

    /** A phone number as "+digits", whatever formatting it came with. */
    static String phone(String s) {
        return "+" + (s == null ? "" : s.replaceAll("[^0-9]", ""));
    }

    static String hash(String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(("stub:" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    Verification verification(String phone) {
        Verification v = new Verification();
        v.id = "vr" + (nextVerification++) + Long.toHexString(random.nextInt(0xffff));
        v.phone = phone(phone);
        v.code = v.phone.length() >= 5 ? v.phone.substring(v.phone.length() - 4) : "0000";
        verifications.put(v.id, v);
        System.out.println("[stub server] SMS code for " + v.phone + " (request " + v.id + "): " + v.code);
        return v;
    }

    /** The phone of a verification request when the code matches; errors otherwise. */
    String checkCode(String requestId, String code) {
        Verification v = requestId == null ? null : verifications.get(requestId);
        if (v == null || v.used) throw new StubServer.ApiError(121, "The verification request has expired, ask for a new code", "code");
        if (code == null || !v.code.equals(code.trim())) throw new StubServer.ApiError(122, "Wrong code", "code");
        v.used = true;
        return v.phone;
    }

    // ---- social graph ----

    boolean follows(User a, User b) {
        return a != null && b != null && a.following.contains(b.id);
    }

    List<User> followers(User u) {
        List<User> list = new ArrayList<>();
        for (User x : users.values()) if (!x.deleted && x.following.contains(u.id)) list.add(x);
        return list;
    }

    List<User> followingOf(User u) {
        List<User> list = new ArrayList<>();
        for (long id : u.following) if (user(id) != null) list.add(user(id));
        return list;
    }

    /** True when either side blocked the other. */
    boolean blocked(User a, User b) {
        return a != null && b != null && (a.blocked.contains(b.id) || b.blocked.contains(a.id));
    }

    /** Whether the viewer gets to see content by this author. */
    boolean visible(User viewer, long authorId) {
        User a = user(authorId);
        return a != null && (viewer == null || !(blocked(viewer, a) || viewer.hidden.contains(authorId)));
    }

    void notify(User to, User actor, String kind, String subtitle, String openType, String openId, String commentId) {
        if (to == null || actor == null || to.id == actor.id || blocked(to, actor)) return;
        if (to.settings.getOrDefault("all_notifications", 1) == 0 || to.settings.getOrDefault(kind, 1) == 0) return;
        Notification n = new Notification();
        n.id = nextNotification++;
        n.userId = to.id;
        n.actorId = actor.id;
        n.kind = kind;
        n.subtitle = subtitle;
        n.openType = openType;
        n.openId = openId;
        n.commentId = commentId;
        notifications.add(n);
    }

    Chat oneToOne(User a, User b) {
        if (a == null || b == null) return null;
        for (Chat c : chats.values()) {
            if ("1to1".equals(c.type) && c.members.containsKey(a.id) && c.members.containsKey(b.id)) return c;
        }
        return null;
    }

    Chat newChat(String type, User owner, Collection<User> others, String name) {
        Chat c = new Chat();
        c.id = nextChat++;
        c.type = type;
        c.ownerId = owner.id;
        c.name = name;
        c.members.put(owner.id, new Member());
        for (User u : others) {
            Member m = new Member();
            m.shouldAccept = "1to1".equals(type) && !follows(u, owner) ? 1 : 0;
            c.members.put(u.id, m);
        }
        chats.put(c.id, c);
        return c;
    }

    /** The chat when the user is one of its members; errors otherwise. */
    Chat memberChat(long chatId, User u) {
        Chat c = chats.get(chatId);
        Member m = c == null ? null : c.members.get(u.id);
        if (m == null || m.removed) throw new StubServer.ApiError(140, "This chat is not available");
        return c;
    }

    // ---- posts ----

    Post post(String id) {
        Post p = id == null ? null : posts.get(id);
        if (p == null || p.deleted) throw new StubServer.ApiError(150, "This post was removed");
        return p;
    }

    String placeOf(Post p) {
        if (p.location != null && p.location.has("placeId")) return str(p.location, "placeId");
        User a = users.get(p.authorId);
        return a == null ? null : a.placeId;
    }

    String countryOf(Post p) {
        if (p.location != null && p.location.has("countryCode")) return str(p.location, "countryCode");
        return Places.countryOf(placeOf(p));
    }

    /** Published posts the viewer may see, newest first. */
    List<Post> published(User viewer) {
        List<Post> list = new ArrayList<>();
        for (Post p : posts.values()) if (!p.deleted && p.status == 1 && visible(viewer, p.authorId)) list.add(0, p);
        return list;
    }

    static final Pattern HASHTAG_LINK = Pattern.compile("href=\"hashtag_([^\"]+)\"");
    static final Pattern HASHTAG_WORD = Pattern.compile("(?:^|[\\s>])#([\\p{L}\\p{N}_]+)");
    static final Pattern USER_LINK = Pattern.compile("href=\"user_(\\d+)\"");

    static List<String> hashtags(String html) {
        Set<String> tags = new LinkedHashSet<>();
        if (html == null) return new ArrayList<>();
        Matcher m = HASHTAG_LINK.matcher(html);
        while (m.find()) tags.add(m.group(1).replaceFirst("^#", "").toLowerCase(Locale.ROOT));
        m = HASHTAG_WORD.matcher(html.replaceAll("<a [^>]*>[^<]*</a>", " "));
        while (m.find()) tags.add(m.group(1).toLowerCase(Locale.ROOT));
        return new ArrayList<>(tags);
    }

    static String plain(String html) {
        return html == null ? "" : html.replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replaceAll("\\s+", " ").trim();
    }

    /** Every hashtag in published posts with its post count, most used first. */
    Map<String, Integer> hashtagCounts(User viewer, String country) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Post p : published(viewer)) {
            if (country != null && !country.isEmpty() && !country.equalsIgnoreCase(countryOf(p))) continue;
            for (String t : hashtags(p.text)) counts.merge(t, 1, Integer::sum);
        }
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(counts.entrySet());
        entries.sort((a, b) -> b.getValue() - a.getValue());
        Map<String, Integer> sorted = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> e : entries) sorted.put(e.getKey(), e.getValue());
        return sorted;
    }

    JsonObject hashtagJson(String name, int count) {
        String photo = null;
        for (Post p : published(null)) {
            if (!hashtags(p.text).contains(name)) continue;
            for (JsonElement l : p.links) {
                if (l.getAsJsonObject().has("url") && num(l.getAsJsonObject(), "linkType") == 1) {
                    photo = str(l.getAsJsonObject(), "url");
                    break;
                }
            }
            if (photo != null) break;
        }
        return obj("attachmentId", "hashtag_" + name, "id", name, "name", name, "postCount", count, "photoUrl", photo);
    }

    // ---- rendering ----

    JsonObject userJson(User u, User viewer) {
        boolean self = viewer != null && viewer.id == u.id;
        int likes = 0, views = 0, count = 0;
        Set<String> places = new HashSet<>();
        Map<String, Integer> tags = new LinkedHashMap<>();
        for (Post p : posts.values()) {
            if (p.deleted || p.status != 1 || p.authorId != u.id) continue;
            count++;
            likes += p.upvoters.size();
            views += p.viewers.size();
            if (placeOf(p) != null) places.add(placeOf(p));
            for (String t : hashtags(p.text)) tags.merge(t, 1, Integer::sum);
        }
        long unseen = notifications.stream().filter(n -> n.userId == u.id && !n.seen).count();
        Chat chat = viewer != null && !self ? oneToOne(viewer, u) : null;
        int followers = followers(u).size();
        JsonObject o = obj("id", u.id, "first_name", u.firstName, "last_name", u.lastName, "username", u.username,
                "photo", u.photo, "cover", u.cover, "about", u.about, "website", u.website, "language", u.language,
                "theme", u.theme, "login_type", u.loginType, "chat_id", chat == null ? null : chat.id,
                "chat_permission", u.chatPermission, "hide_sensitive_content", u.hideSensitive,
                "has_notifications", self && unseen > 0 ? 1 : 0, "show_first_post", 0, "is_verified", u.verified,
                "is_popular", followers >= 100 ? 1 : 0, "is_rss", 0, "phone_verified", u.phoneVerified,
                "is_blocked", viewer != null && viewer.blocked.contains(u.id) ? 1 : 0,
                "is_online", online.getOrDefault(u.id, 0) > 0 ? 1 : 0, "is_following", follows(viewer, u) ? 1 : 0,
                "sync_contacts", 1, "connected_to_facebook", u.fbId != null ? 1 : 0, "lte_autoplay", u.lteAutoplay,
                "privacy_policy_changed", u.privacyChanged, "posts_count", count, "likes_count", likes,
                "views_count", views, "places_count", places.size(), "followers_count", followers,
                "following_count", followingOf(u).size(), "timestamp", u.created, "last_active", u.lastActive);
        if (self) {
            o.addProperty("email", u.email);
            o.addProperty("phone", u.phone);
        }
        o.add("place", u.placeId == null ? JsonNull.INSTANCE : Places.placeJson(u.placeId, base));
        o.add("properties", new JsonArray());
        JsonArray hs = new JsonArray();
        tags.forEach((k, v) -> hs.add(hashtagJson(k, v)));
        o.add("hashtags", hs);
        return o;
    }

    JsonObject postUser(User u, User viewer) {
        if (u == null) return obj("userId", "0", "displayName", "");
        return obj("userId", String.valueOf(u.id), "displayName", u.name(), "photoUrl", u.photo, "userName", u.username,
                "isRss", false, "isPopular", followers(u).size() >= 100, "isVerified", u.verified == 1,
                "isFollowing", follows(viewer, u), "isBlocked", viewer != null && viewer.blocked.contains(u.id));
    }

    JsonObject suggestion(User u, User viewer) {
        JsonObject s = obj("user", userJson(u, viewer), "followers_count", followers(u).size(), "about", u.about,
                "place_name", u.placeId == null ? null : str(Places.placeJson(u.placeId, base), "name"));
        JsonArray tags = new JsonArray();
        for (JsonElement h : userJson(u, viewer).getAsJsonArray("hashtags")) tags.add(str(h.getAsJsonObject(), "name"));
        s.add("tags", tags);
        return s;
    }

    JsonObject userResult(User u, User viewer) {
        return obj("type", "users", "id", String.valueOf(u.id), "title", u.name(),
                "subtitle", u.username == null ? "" : "@" + u.username, "photo", u.photo, "is_verified", u.verified,
                "is_popular", followers(u).size() >= 100 ? 1 : 0, "is_following", follows(viewer, u) ? 1 : 0);
    }

    JsonObject postJson(Post p, User viewer) {
        JsonObject o = obj("id", p.id, "partitionKey", p.partitionKey, "title", p.title, "text", p.text,
                "viewCount", p.viewers.size(), "upvoteCount", p.upvoters.size(), "downvoteCount", 0,
                "commentAmount", comments.values().stream().filter(c -> c.postId.equals(p.id)).count(),
                "shareCount", p.shares, "createDate", date(p.published > 0 ? p.published : p.created),
                "lastChangeDate", date(p.changed), "isUpvoted", viewer != null && p.upvoters.contains(viewer.id),
                "isEditable", viewer != null && viewer.id == p.authorId, "isViewed", viewer != null && p.viewers.contains(viewer.id),
                "isBookmarked", viewer != null && p.bookmarkers.contains(viewer.id), "isNews", false, "isRestricted", false);
        o.add("user", postUser(users.get(p.authorId), viewer));
        JsonArray tags = new JsonArray();
        Map<String, Integer> counts = hashtagCounts(null, null);
        for (String t : hashtags(p.text)) tags.add(hashtagJson(t, counts.getOrDefault(t, 0)));
        o.add("hashTags", tags);
        o.add("mentions", p.mentions.deepCopy());
        JsonArray links = new JsonArray();
        for (JsonElement e : p.links) links.add(linkJson(e.getAsJsonObject()));
        o.add("links", links);
        o.add("externalLinks", p.externalLinks.deepCopy());
        JsonArray polls = new JsonArray();
        for (JsonElement e : p.polls) polls.add(pollJson(p, e.getAsJsonObject(), viewer));
        o.add("polls", polls);
        if (polls.size() > 0) o.add("poll", polls.get(0));
        if (p.location != null) o.add("location", p.location.deepCopy());
        for (JsonElement l : links) {
            if (num(l.getAsJsonObject(), "linkType") == 1 && l.getAsJsonObject().has("url")) {
                o.addProperty("shareImageUrl", str(l.getAsJsonObject(), "url"));
                o.add("shareImageLink", obj("url", str(l.getAsJsonObject(), "url")));
                break;
            }
        }
        return o;
    }

    /** A stored link with a finished video upload's playable URL and thumbnail filled in. */
    JsonObject linkJson(JsonObject link) {
        JsonObject l = link.deepCopy();
        String upload = l.has("uploadId") ? str(l, "uploadId") : l.has("uploadID") ? str(l, "uploadID") : null;
        if (upload != null) {
            l.addProperty("uploadID", upload);
            Blob b = blobs.get("video/" + upload);
            if (b != null && b.done) {
                l.addProperty("url", base + "/media/video/" + upload + ".mp4");
                l.addProperty("thumbnailUrl", base + "/media/ph/video-" + upload + ".png");
            } else if (b != null && b.source != null) {
                l.addProperty("url", b.source);
                l.addProperty("thumbnailUrl", base + "/media/ph/video-" + upload + ".png");
            }
        }
        return l;
    }

    JsonObject pollJson(Post p, JsonObject poll, User viewer) {
        String pid = str(poll, "id");
        Map<Long, String> votes = p.pollVotes.getOrDefault(pid, new HashMap<>());
        Long end = parseDate(str(poll, "endDate"));
        JsonObject o = obj("id", pid, "attachmentId", str(poll, "attachmentId"), "title", str(poll, "title"),
                "endDate", end == null ? null : date(end), "isCover", poll.has("isCover") && poll.get("isCover").getAsBoolean(),
                "isEnded", end != null && end < now(), "pollAnswerCount", votes.size());
        JsonArray answers = new JsonArray();
        if (poll.has("pollAnswers")) {
            for (JsonElement e : poll.getAsJsonArray("pollAnswers")) {
                String aid = str(e.getAsJsonObject(), "id");
                answers.add(obj("id", aid, "text", str(e.getAsJsonObject(), "text"),
                        "isSelected", viewer != null && aid.equals(votes.get(viewer.id)),
                        "answerCount", votes.values().stream().filter(aid::equals).count()));
            }
        }
        o.add("pollAnswers", answers);
        return o;
    }

    JsonObject commentJson(Comment c, User viewer) {
        JsonObject o = obj("id", c.id, "postId", c.postId, "parentId", c.parentId, "text", c.text,
                "createDate", date(c.created), "upVoteCount", c.upvoters.size(),
                "isUpvoted", viewer != null && c.upvoters.contains(viewer.id),
                "replyCount", comments.values().stream().filter(r -> c.id.equals(r.parentId)).count());
        o.add("user", postUser(users.get(c.authorId), viewer));
        o.add("links", c.links.deepCopy());
        o.add("mentions", c.mentions.deepCopy());
        JsonArray tags = new JsonArray();
        for (String t : hashtags(c.text)) tags.add(hashtagJson(t, 0));
        o.add("hashTags", tags);
        return o;
    }

    JsonObject messageJson(Message m) {
        JsonObject o = obj("id", m.id, "temp_id", m.tempId, "user_id", m.userId, "chat_id", m.chatId,
                "message", m.text, "timestamp", m.timestamp, "state", "sent");
        o.add("attachments", m.attachments.deepCopy());
        return o;
    }

    /** Messages of a chat as one member sees them (after what they cleared). */
    List<Message> messagesFor(Chat c, User u) {
        long cleared = c.members.get(u.id).clearedUpTo;
        List<Message> list = new ArrayList<>();
        for (Message m : c.messages) if (m.id > cleared) list.add(m);
        return list;
    }

    JsonObject chatJson(Chat c, User viewer, List<Message> page) {
        Member me = c.members.get(viewer.id);
        List<Long> ids = c.memberIds();
        User other = null;
        for (long id : ids) if (id != viewer.id && user(id) != null) other = user(id);
        boolean group = "group".equals(c.type);
        List<Message> mine = messagesFor(c, viewer);
        long unread = mine.stream().filter(m -> m.id > me.lastRead && m.userId != viewer.id).count();
        boolean blocked = me.blocked == 1 || (!group && other != null && blocked(viewer, other));
        String title = group ? c.name : other == null ? "" : other.name();
        JsonObject o = obj("id", c.id, "title", title, "name", title,
                "type", c.type, "photo", group ? c.photo : other == null ? null : other.photo,
                "is_read_only", blocked || me.removed || (!group && other == null) ? 1 : 0, "should_accept", me.shouldAccept,
                "last_active", c.lastActive, "unread_messages_count", unread,
                "last_message_id", mine.isEmpty() ? null : mine.get(mine.size() - 1).id, "mute", me.mute,
                "share_read_receipts", me.shareRead, "share_online_status", me.shareOnline, "owner_id", c.ownerId,
                "anyone_can_invite", c.anyoneCanInvite, "is_blocked", blocked ? 1 : 0);
        JsonArray members = new JsonArray();
        for (long id : ids) if (user(id) != null) members.add(userJson(user(id), viewer));
        o.add("users", members);
        JsonArray msgs = new JsonArray();
        Set<Long> authors = new LinkedHashSet<>();
        for (Message m : page) {
            msgs.add(messageJson(m));
            authors.add(m.userId);
        }
        o.add("messages", msgs);
        JsonArray mu = new JsonArray();
        for (long id : authors) if (users.get(id) != null) mu.add(userJson(users.get(id), viewer));
        o.add("messages_users", mu);
        return o;
    }

    JsonObject streamJson(Stream s, User viewer) {
        long likes = s.votes.values().stream().filter("like"::equals).count();
        long dislikes = s.votes.values().stream().filter("dislike"::equals).count();
        long total = likes + dislikes;
        User u = users.get(s.userId);
        String v = viewer == null ? null : s.votes.get(viewer.id);
        JsonObject o = obj("id", s.id, "thumbnail", base + "/media/ph/stream-" + s.id + ".png",
                "stream_url", base + "/hls/" + s.id + "/index.m3u8", "title", s.title,
                "subtitle", u == null ? "" : u.name(), "ratio", "9:16", "share_url", "https://share.example/livestream/" + s.id,
                "stream_type", s.type, "views_count", s.viewersEver.size(), "shares_count", s.shares,
                "comments_count", s.messages.size(), "likes_count", likes, "dislikes_count", dislikes, "likes", total,
                "likes_percents", total == 0 ? 100 : likes * 100 / total, "dislikes_percents", total == 0 ? 0 : dislikes * 100 / total,
                "timestamp", s.start, "is_ended", s.ended ? 1 : 0, "is_liked", "like".equals(v) ? 1 : 0,
                "is_disliked", "dislike".equals(v) ? 1 : 0);
        if (viewer != null && viewer.id == s.userId) o.addProperty("stream_key", s.key);
        if (s.placeId != null) o.add("place", Places.placeJson(s.placeId, base));
        if (u != null) o.add("user", userJson(u, viewer));
        JsonArray tags = new JsonArray();
        for (String t : s.hashtags) tags.add(hashtagJson(t, 0));
        o.add("hashtags", tags);
        return o;
    }

    JsonObject eventJson(Event e, User viewer) {
        long interested = users.values().stream().filter(u -> !u.deleted && u.interestedEvents.contains(e.id)).count();
        JsonObject o = obj("id", e.id, "title", e.title, "description", e.description, "photo", e.photo,
                "timestamp", e.timestamp, "ticket_url", e.ticketUrl,
                "is_following", viewer != null && viewer.interestedEvents.contains(e.id) ? 1 : 0,
                "share_url", "https://share.example/event/" + e.id, "interested_title", interested + " interested");
        o.add("place", Places.placeJson(e.placeId, base));
        Places.City c = Places.city(e.placeId);
        if (c != null) o.add("city_place", Places.placeJson(c.id, base));
        if (users.get(e.userId) != null) o.add("user", userJson(users.get(e.userId), viewer));
        return o;
    }

    JsonObject notificationJson(Notification n, User viewer) {
        User actor = users.get(n.actorId);
        JsonObject o = obj("id", n.id, "timestamp", n.timestamp, "title", actor == null ? "" : actor.name(),
                "photo", actor == null ? null : actor.photo, "subtitle", n.subtitle);
        JsonArray actions = new JsonArray();
        if ("follows".equals(n.kind) && actor != null && !follows(viewer, actor)) {
            actions.add(obj("action", "follow_back", "title", "Follow back", "notification_id", n.id));
        }
        actions.add(obj("action", "remove", "title", "Remove", "notification_id", n.id));
        o.add("actions", actions);
        o.add("open", obj("type", n.openType, "id", n.openId, "comment_id", n.commentId));
        return o;
    }

    // ---- JSON and time helpers ----

    /** Wall-clock seconds (through Instant, so a test sandbox's fake System clock does not freeze it). */
    static long now() {
        return Instant.now().getEpochSecond();
    }

    String secret() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    static String date(long seconds) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(seconds * 1000));
    }

    /** Seconds of a date string in one of the forms the client sends or reads back; null if unparsable. */
    static Long parseDate(String s) {
        if (s == null || s.isEmpty()) return null;
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss"}) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(s, pos);
            if (d != null && pos.getIndex() == s.length()) return d.getTime() / 1000;
        }
        return null;
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], json(kv[i + 1]));
        return o;
    }

    static JsonElement json(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Collection) {
            JsonArray a = new JsonArray();
            for (Object x : (Collection<?>) v) a.add(json(x));
            return a;
        }
        return new JsonPrimitive(String.valueOf(v));
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long num(JsonObject o, String key) {
        try {
            String s = str(o, key);
            return s == null ? 0 : (long) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A JSON array sent as text (form values like chat_user_ids=[12,34]); empty when absent. */
    static JsonArray array(String text) {
        if (text == null || text.trim().isEmpty()) return new JsonArray();
        try {
            JsonElement e = JsonParser.parseString(text);
            if (e.isJsonArray()) return e.getAsJsonArray();
        } catch (RuntimeException ignored) {
            // Kotlin list text such as [a, b] falls through
        }
        JsonArray a = new JsonArray();
        for (String s : text.replaceAll("^\\[|]$", "").split(",")) if (!s.trim().isEmpty()) a.add(s.trim());
        return a;
    }

    static <T> List<T> page(List<T> list, int from, int size) {
        if (from >= list.size() || from < 0) return new ArrayList<>();
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + size)));
    }
}
