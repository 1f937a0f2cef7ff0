// Stands in for the app's backend: posts, drafts, polls, votes, bookmarks, feeds, hashtags and comments (POSTS).
package com.veltaza.feedc.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.veltaza.feedc.stubserver.Store.Comment;
import com.veltaza.feedc.stubserver.Store.Post;
import com.veltaza.feedc.stubserver.Store.User;
import com.veltaza.feedc.stubserver.StubServer.ApiError;
import com.veltaza.feedc.stubserver.StubServer.Req;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;

import static com.veltaza.feedc.stubserver.Store.obj;
import static com.veltaza.feedc.stubserver.Store.str;

final class PostsApi {
    static final int FEED_PAGE = 10, COMMENT_PAGE = 20;
    static final Set<String> LINK_KEYS = new LinkedHashSet<>(Arrays.asList("attachmentId", "url", "id", "thumbnailUrl",
            "image", "title", "domain", "name", "linkType", "width", "height", "length", "isCover", "uploadId", "uploadID"));

    private PostsApi() {
    }

    static void register(StubServer s) {
        Store st = s.store;
        // feeds: bare arrays of posts, paged by a cursor the server keeps per viewer and feed
        s.route("POST", "/post/v1/feeds/local", r -> {
            String city = r.str("city");
            if ((city == null || city.isEmpty()) && r.has("latitude") && r.dbl("latitude", 0) != 0) {
                city = Places.nearest(r.dbl("latitude", 0), r.dbl("longitude", 0)).id;
            }
            String c = city;
            return feed(st, r, latest(st, r, p -> c == null || c.isEmpty() ? inCountry(st, p, r.str("country")) : c.equals(st.placeOf(p))));
        });
        s.route("POST", "/post/v1/feeds/news", r -> feed(st, r, latest(st, r, p -> inCountry(st, p, r.str("country")))));
        s.route("POST", "/post/v1/feeds/trending", r -> feed(st, r, trending(st, latest(st, r, p -> inCountry(st, p, r.str("country"))))));
        s.route("POST", "/post/v1/feeds/following", r -> {
            User me = r.me();
            if (!r.has("newFeed") || r.flag("newFeed")) me.followingSeenAt = Store.now();
            return feed(st, r, latest(st, r, p -> p.authorId == me.id || me.following.contains(p.authorId)));
        });
        s.route("POST", "/post/v1/feeds/city", r -> feed(st, r, typed(st, r, latest(st, r, p -> r.str("city", "").equals(st.placeOf(p))))));
        s.route("POST", "/post/v1/feeds/country", r -> feed(st, r, typed(st, r, latest(st, r, p -> inCountry(st, p, r.str("country", "-"))))));
        s.route("POST", "/post/v1/feeds/world", r -> feed(st, r, typed(st, r, latest(st, r, p -> true))));
        s.route("POST", "/post/v1/feeds/hashtag", r -> {
            String tag = r.str("hashTagId", "").replaceFirst("^#", "").toLowerCase(Locale.ROOT);
            return feed(st, r, typed(st, r, latest(st, r, p -> Store.hashtags(p.text).contains(tag))));
        });
        s.route("POST", "/post/v1/feeds/polls", r -> feed(st, r, latest(st, r, p -> p.polls.size() > 0 && inCountry(st, p, r.str("country")))));
        s.route("POST", "/post/v1/feeds/user", r -> {
            long id = r.lng("visitedUserId", 0);
            return feed(st, r, latest(st, r, p -> p.authorId == id));
        });
        s.route("POST", "/post/v1/feeds/similarPosts", r -> {
            Post base = st.post(r.str("postId"));
            List<String> tags = Store.hashtags(base.text);
            String place = st.placeOf(base);
            return feed(st, r, trending(st, latest(st, r, p -> p != base && (Store.hashtags(p.text).stream().anyMatch(tags::contains)
                    || (place != null && place.equals(st.placeOf(p)))))));
        });
        s.route("POST", "/post/v1/feeds/similarVideos", r -> {
            Post base = st.post(r.str("postId"));
            // the video the gallery was opened from comes first, then the others
            List<Post> list = trending(st, latest(st, r, p -> p != base && hasVideo(p)));
            list.add(0, base);
            return feed(st, r, list);
        });
        s.route("POST", "/post/v1/feeds/gettrendingwidget", r -> {
            User me = r.viewer();
            String place = r.place() != null ? r.place() : Places.CITIES.get(0).id;
            boolean country = r.lng("type", 0) == 1;
            List<Post> list = trending(st, latest(st, r, p -> country ? inCountry(st, p, Places.countryOf(place)) : place.equals(st.placeOf(p))));
            JsonArray out = new JsonArray();
            for (Post p : Store.page(list, 0, 5)) out.add(st.postJson(p, me));
            return out;
        });
        s.prefix("GET", "/user/users/notification/", r -> {
            User u = st.user(Long.parseLong(r.tail));
            if (u == null) return new JsonPrimitive(false);
            return new JsonPrimitive(st.published(u).stream().anyMatch(p -> u.following.contains(p.authorId) && p.published > u.followingSeenAt));
        });

        // single posts
        s.route("GET", "/post/v1/post/details", r -> {
            User me = r.viewer();
            Post p = st.post(r.str("id"));
            if ((p.status != 1 && (me == null || me.id != p.authorId)) || !st.visible(me, p.authorId)) {
                throw new ApiError(150, "This post was removed");
            }
            if (me != null && p.status == 1) p.viewers.add(me.id);
            return st.postJson(p, me);
        });
        s.route("GET", "/post/v1/post/iseditable", r -> {
            Post p = st.post(r.str("PostId"));
            return obj("isEditable", String.valueOf(p.authorId).equals(r.str("UserId")));
        });
        s.route("GET", "/post/v1/post/userprofileinfo", r -> {
            long id = r.lng("UserId", 0);
            int count = 0, views = 0;
            Map<String, Integer> places = new HashMap<>();
            for (Post p : st.posts.values()) {
                if (p.deleted || p.status != 1 || p.authorId != id) continue;
                count++;
                views += p.viewers.size();
                if (st.placeOf(p) != null) places.merge(st.placeOf(p), 1, Integer::sum);
            }
            String top = places.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
            JsonObject place = top == null ? null : Places.placeJson(top, st.base);
            return obj("postCount", count, "postViewCount", views,
                    "placeCount", place == null ? null : obj("placeId", top, "placeName", str(place, "name")));
        });
        s.route("POST", "/post/v2/post/create", r -> {
            Post p = newPost(st, r.me());
            if (r.json.has("location") && r.json.get("location").isJsonObject()) p.location = r.json.getAsJsonObject("location");
            return obj("id", p.id, "partitionKey", p.partitionKey);
        });
        s.route("PUT", "/post/v2/post/update", r -> {
            User me = r.me();
            Post p = r.has("id") ? owned(st, r.str("id"), me) : newPost(st, me);
            update(st, r, p, me);
            return st.postJson(p, me);
        });
        s.route("GET", "/post/v2/post/drafts", r -> {
            User me = r.me();
            List<Post> drafts = new ArrayList<>();
            for (Post p : st.posts.values()) if (!p.deleted && p.status == 5 && p.authorId == me.id) drafts.add(p);
            drafts.sort(Comparator.comparingLong((Post p) -> p.changed).reversed());
            int size = (int) r.lng("Size", 15), page = (int) Math.max(1, r.lng("Page", 1));
            JsonArray out = new JsonArray();
            for (Post p : Store.page(drafts, (page - 1) * size, size)) out.add(st.postJson(p, me));
            return obj("posts", out, "count", drafts.size());
        });
        s.route("POST", "/post/v2/post/createpostvideo", r -> {
            User me = r.me();
            Post p = owned(st, r.str("postId"), me);
            String attachment = r.str("attachmentId");
            JsonObject link = null;
            for (JsonElement e : p.links) if (attachment != null && attachment.equals(str(e.getAsJsonObject(), "attachmentId"))) link = e.getAsJsonObject();
            if (link == null) {
                link = obj("attachmentId", attachment, "linkType", 2, "isCover", p.links.size() == 0);
                p.links.add(link);
            }
            link.addProperty("uploadId", r.str("uploadId"));
            link.addProperty("width", r.lng("width", 0));
            link.addProperty("height", r.lng("height", 0));
            p.changed = Store.now();
            return obj("postId", p.id, "attachmentId", attachment, "uploadId", r.str("uploadId"));
        });
        s.route("DELETE", "/post/v2/post/deletepostvideo", r -> {
            Post p = owned(st, r.str("postId"), r.me());
            String upload = r.str("uploadId", "");
            for (int i = p.links.size() - 1; i >= 0; i--) {
                if (upload.equals(str(p.links.get(i).getAsJsonObject(), "uploadId"))) p.links.remove(i);
            }
            return obj("complete", 1);
        });
        s.route("PUT", "/post/v1/post/upvote", r -> {
            User me = r.me();
            Post p = visiblePost(st, r.str("id"), me);
            if (p.upvoters.add(me.id)) {
                st.notify(st.user(p.authorId), me, "upvotes", "upvoted your post", "post", p.id, null);
            }
            return obj("complete", 1, "upvoteCount", p.upvoters.size());
        });
        s.route("PUT", "/post/v1/post/removeupvote", r -> {
            Post p = visiblePost(st, r.str("id"), r.me());
            p.upvoters.remove(r.me().id);
            return obj("complete", 1, "upvoteCount", p.upvoters.size());
        });
        s.route("PUT", "/post/v1/post/answerpoll", r -> {
            User me = r.me();
            Post p = visiblePost(st, r.str("postId"), me);
            String pollId = r.str("pollId"), answer = r.str("pollAnswerId");
            JsonObject poll = null;
            for (JsonElement e : p.polls) if (pollId != null && pollId.equals(str(e.getAsJsonObject(), "id"))) poll = e.getAsJsonObject();
            if (poll == null) throw new ApiError(152, "This poll was removed");
            boolean known = false;
            for (JsonElement e : poll.getAsJsonArray("pollAnswers")) known |= str(e.getAsJsonObject(), "id").equals(answer);
            if (!known) throw new ApiError(153, "This answer was removed");
            if (st.pollJson(p, poll, me).get("isEnded").getAsBoolean()) throw new ApiError(154, "This poll has ended");
            p.pollVotes.computeIfAbsent(pollId, k -> new HashMap<>()).put(me.id, answer);
            return st.pollJson(p, poll, me);
        });
        s.route("PUT", "/post/v1/post/addtobookmark", r -> {
            visiblePost(st, r.str("postId"), r.me()).bookmarkers.add(r.me().id);
            return obj("complete", 1);
        });
        s.route("PUT", "/post/v1/post/removefrombookmark", r -> {
            visiblePost(st, r.str("postId"), r.me()).bookmarkers.remove(r.me().id);
            return obj("complete", 1);
        });
        s.route("POST", "/post/v1/post/sharepost", r -> {
            Post p = visiblePost(st, r.str("postId"), r.viewer());
            p.shares++;
            return obj("complete", 1, "shareCount", p.shares);
        });
        s.route("DELETE", "/post/v1/post/delete", r -> {
            owned(st, r.str("id"), r.me()).deleted = true;
            return obj("complete", 1);
        });
        s.route("GET", "/post/v1/post/search", r -> {
            String term = r.str("SearchTerm", "").trim().toLowerCase(Locale.ROOT).replaceFirst("^#", "");
            List<Post> found = new ArrayList<>();
            for (Post p : st.published(null)) {
                String hay = (Store.plain(p.title) + " " + Store.plain(p.text) + " " + String.join(" ", Store.hashtags(p.text))).toLowerCase(Locale.ROOT);
                if (!term.isEmpty() && hay.contains(term)) found.add(p);
            }
            int size = (int) r.lng("PageSize", 10);
            JsonArray out = new JsonArray();
            for (Post p : Store.page(found, (int) r.lng("PageIndex", 0) * size, size)) out.add(st.postJson(p, null));
            return obj("posts", out, "postsCount", found.size());
        });
        s.route("GET", "/post/v1/hashtag/list", r -> {
            String name = r.str("name", "").trim().toLowerCase(Locale.ROOT).replaceFirst("^#", "");
            List<Map.Entry<String, Integer>> found = new ArrayList<>();
            for (Map.Entry<String, Integer> e : st.hashtagCounts(null, null).entrySet()) if (e.getKey().startsWith(name)) found.add(e);
            int size = (int) r.lng("pageSize", 10);
            JsonArray out = new JsonArray();
            for (Map.Entry<String, Integer> e : Store.page(found, (int) r.lng("pageIndex", 0) * size, size)) out.add(st.hashtagJson(e.getKey(), e.getValue()));
            return obj("hashTags", out, "hashTagsCount", found.size());
        });
        s.route("GET", "/post/v1/hashtag/widgetlist", r -> {
            JsonArray out = new JsonArray();
            st.hashtagCounts(null, r.str("CountryCode")).entrySet().stream().limit(10).forEach(e -> out.add(st.hashtagJson(e.getKey(), e.getValue())));
            return obj("hashTags", out);
        });
        s.route("GET", "/post/v1/poll/widgetlist", r -> {
            JsonArray out = new JsonArray();
            for (Post p : st.published(null)) {
                if (!inCountry(st, p, r.str("CountryCode"))) continue;
                for (JsonElement e : p.polls) {
                    JsonObject poll = st.pollJson(p, e.getAsJsonObject(), null);
                    if (poll.get("isEnded").getAsBoolean()) continue;
                    JsonObject w = obj("id", str(poll, "id"), "postId", p.id, "title", str(poll, "title"), "endDate", poll.get("endDate"),
                            "pollAnswerCount", poll.get("pollAnswerCount"), "user", st.postUser(st.user(p.authorId), null));
                    if (p.location != null) w.add("location", p.location.deepCopy());
                    out.add(w);
                }
            }
            return obj("polls", out);
        });

        // comments
        s.route("GET", "/comments/v1/comments", r -> comments(st, r, st.post(r.str("postId")), null));
        s.route("GET", "/comments/v1/comments/replies", r -> comments(st, r, st.post(r.str("postId")), r.str("parentId", "")));
        s.prefix("GET", "/comments/v1/comments/count/", r -> {
            Post p = st.post(r.tail);
            return obj("commentCount", st.comments.values().stream().filter(c -> c.postId.equals(p.id)).count());
        });
        s.route("POST", "/comments/v1/comments", r -> {
            User me = r.me();
            Post p = visiblePost(st, r.str("postId"), me);
            Comment c = new Comment();
            c.id = "c_" + st.nextComment++;
            c.postId = p.id;
            c.authorId = me.id;
            c.text = r.str("text", "");
            if (r.json.has("links") && r.json.get("links").isJsonArray()) c.links = links(r.json.getAsJsonArray("links"));
            if (r.json.has("mentions") && r.json.get("mentions").isJsonArray()) c.mentions = r.json.getAsJsonArray("mentions");
            if (Store.plain(c.text).isEmpty() && c.links.size() == 0) throw new ApiError(155, "Write a comment first", "text");
            Comment parent = r.has("parentId") ? st.comments.get(r.str("parentId")) : null;
            if (r.has("parentId") && (parent == null || !parent.postId.equals(p.id))) throw new ApiError(156, "This comment was removed");
            c.parentId = parent == null ? null : parent.parentId != null ? parent.parentId : parent.id;
            st.comments.put(c.id, c);
            st.notify(st.user(p.authorId), me, "comments", "commented on your post", "post", p.id, c.id);
            if (parent != null && parent.authorId != p.authorId) {
                st.notify(st.user(parent.authorId), me, "comments", "replied to your comment", "post", p.id, c.id);
            }
            for (long id : mentioned(c.text, c.mentions)) st.notify(st.user(id), me, "mentions", "mentioned you in a comment", "post", p.id, c.id);
            return new JsonPrimitive(c.id);
        });
        s.route("DELETE", "/comments/v1/comments", r -> {
            User me = r.me();
            Comment c = st.comments.get(r.str("id", ""));
            if (c == null) throw new ApiError(156, "This comment was removed");
            Post p = st.posts.get(c.postId);
            if (c.authorId != me.id && (p == null || p.authorId != me.id)) throw new ApiError(157, "You can't remove this comment");
            st.comments.values().removeIf(x -> x == c || c.id.equals(x.parentId));
            return obj("complete", 1);
        });
        s.route("POST", "/comments/v1/votes/upvote", r -> {
            User me = r.me();
            Comment c = st.comments.get(r.str("commentId", ""));
            if (c == null) throw new ApiError(156, "This comment was removed");
            if (c.upvoters.add(me.id)) st.notify(st.user(c.authorId), me, "upvotes", "upvoted your comment", "post", c.postId, c.id);
            return obj("complete", 1, "upVoteCount", c.upvoters.size());
        });
        s.route("POST", "/comments/v1/votes/removeupvote", r -> {
            Comment c = st.comments.get(r.str("commentId", ""));
            if (c == null) throw new ApiError(156, "This comment was removed");
            c.upvoters.remove(r.me().id);
            return obj("complete", 1, "upVoteCount", c.upvoters.size());
        });
    }

    private static Post newPost(Store st, User me) {
        Post p = new Post();
        p.id = "p" + st.nextPost++;
        p.partitionKey = String.valueOf(me.id);
        p.authorId = me.id;
        p.created = p.changed = Store.now();
        st.posts.put(p.id, p);
        return p;
    }

    private static Post owned(Store st, String id, User me) {
        Post p = st.post(id);
        if (p.authorId != me.id) throw new ApiError(158, "You can't change this post");
        return p;
    }

    private static Post visiblePost(Store st, String id, User me) {
        Post p = st.post(id);
        if (p.status != 1 || !st.visible(me, p.authorId)) throw new ApiError(150, "This post was removed");
        return p;
    }

    /** post/v2/post/update: the fields sent replace the post's; status 1 publishes, 5 keeps a draft. */
    private static void update(Store st, Req r, Post p, User me) {
        JsonObject b = r.json;
        boolean wasPublished = p.status == 1;
        if (b.has("text")) p.text = r.str("text");
        if (b.has("title")) p.title = r.str("title");
        if (b.has("links") && b.get("links").isJsonArray()) p.links = links(b.getAsJsonArray("links"));
        if (b.has("externalLinks") && b.get("externalLinks").isJsonArray()) p.externalLinks = b.getAsJsonArray("externalLinks");
        if (b.has("mentions") && b.get("mentions").isJsonArray()) p.mentions = b.getAsJsonArray("mentions");
        if (b.has("location") && b.get("location").isJsonObject()) p.location = b.getAsJsonObject("location");
        if (p.location != null && !p.location.has("placeId") && p.location.has("latitude")) {
            // the place the post was written in: the city nearest to its coordinates
            Places.City c = Places.nearest(p.location.get("latitude").getAsDouble(), p.location.get("longitude").getAsDouble());
            p.location.addProperty("placeId", c.id);
            p.location.addProperty("placeName", c.name);
            p.location.addProperty("countryCode", c.code);
        }
        if (b.has("polls") && b.get("polls").isJsonArray()) {
            JsonArray polls = new JsonArray();
            for (JsonElement e : b.getAsJsonArray("polls")) {
                JsonObject poll = e.getAsJsonObject().deepCopy();
                if (!poll.has("id") || str(poll, "id").isEmpty()) poll.addProperty("id", "poll" + st.nextPost++);
                JsonArray answers = poll.has("pollAnswers") && poll.get("pollAnswers").isJsonArray() ? poll.getAsJsonArray("pollAnswers") : new JsonArray();
                for (JsonElement a : answers) {
                    JsonObject ans = a.getAsJsonObject();
                    if (!ans.has("id") || str(ans, "id").isEmpty()) ans.addProperty("id", "ans" + st.nextPost++);
                }
                poll.add("pollAnswers", answers);
                polls.add(poll);
            }
            p.polls = polls;
        }
        if (b.has("status")) p.status = (int) r.lng("status", p.status);
        if (p.status == 1 && Store.plain(p.text).isEmpty() && Store.plain(p.title).isEmpty() && p.links.size() == 0
                && p.polls.size() == 0 && p.externalLinks.size() == 0) {
            p.status = wasPublished ? 1 : 5;
            throw new ApiError(151, "Write something before publishing", "text");
        }
        p.changed = Store.now();
        if (p.status == 1 && p.published == 0) {
            p.published = p.changed;
            for (long id : mentioned(p.text, p.mentions)) st.notify(st.user(id), me, "mentions", "mentioned you in a post", "post", p.id, null);
        }
    }

    /** User ids mentioned through mention objects (type 1) or user_<id> links. */
    static Set<Long> mentioned(String html, JsonArray mentions) {
        Set<Long> ids = new LinkedHashSet<>();
        for (JsonElement e : mentions) {
            JsonObject m = e.getAsJsonObject();
            if (Store.num(m, "mentionType") == 1 && Store.num(m, "mentionId") > 0) ids.add(Store.num(m, "mentionId"));
        }
        Matcher m = Store.USER_LINK.matcher(html == null ? "" : html);
        while (m.find()) ids.add(Long.parseLong(m.group(1)));
        return ids;
    }

    static JsonArray links(JsonArray in) {
        JsonArray out = new JsonArray();
        for (JsonElement e : in) {
            JsonObject l = new JsonObject();
            e.getAsJsonObject().entrySet().forEach(kv -> {
                if (LINK_KEYS.contains(kv.getKey())) l.add(kv.getKey(), kv.getValue());
            });
            out.add(l);
        }
        return out;
    }

    static boolean hasVideo(Post p) {
        for (JsonElement e : p.links) if (Store.num(e.getAsJsonObject(), "linkType") == 2) return true;
        return false;
    }

    static boolean inCountry(Store st, Post p, String country) {
        return country == null || country.isEmpty() || country.equalsIgnoreCase(st.countryOf(p));
    }

    private static List<Post> latest(Store st, Req r, Predicate<Post> filter) {
        List<Post> list = new ArrayList<>();
        for (Post p : st.published(r.viewer())) if (filter.test(p)) list.add(p);
        return list;
    }

    private static List<Post> trending(Store st, List<Post> list) {
        list.sort(Comparator.comparingLong((Post p) -> score(st, p)).reversed());
        return list;
    }

    private static long score(Store st, Post p) {
        long comments = st.comments.values().stream().filter(c -> c.postId.equals(p.id)).count();
        long ageHours = (Store.now() - p.published) / 3600;
        return (p.upvoters.size() * 3L + comments * 2 + p.viewers.size() + p.shares * 2) * 1000 - ageHours;
    }

    /** feedType 0 latest, 1 news (titled or link posts), 2 trending. */
    private static List<Post> typed(Store st, Req r, List<Post> list) {
        long type = r.lng("feedType", 0);
        if (type == 1) list.removeIf(p -> Store.plain(p.title).isEmpty() && p.externalLinks.size() == 0);
        return type == 2 ? trending(st, list) : list;
    }

    private static JsonArray feed(Store st, Req r, List<Post> list) {
        String key = r.viewerKey() + " " + r.path + " " + r.str("city") + " " + r.str("country") + " " + r.str("feedType")
                + " " + r.str("hashTagId") + " " + r.str("visitedUserId") + " " + r.str("postId");
        int from = !r.has("newFeed") || r.flag("newFeed") ? 0 : st.cursors.getOrDefault(key, 0);
        List<Post> page = Store.page(list, from, FEED_PAGE);
        st.cursors.put(key, from + page.size());
        JsonArray out = new JsonArray();
        User me = r.viewer();
        for (Post p : page) out.add(st.postJson(p, me));
        return out;
    }

    private static JsonArray comments(Store st, Req r, Post p, String parentId) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : st.comments.values()) {
            if (c.postId.equals(p.id) && (parentId == null ? c.parentId == null : parentId.equals(c.parentId)) && st.visible(null, c.authorId)) list.add(c);
        }
        JsonArray out = new JsonArray();
        User me = r.viewer();
        for (Comment c : Store.page(list, (int) r.lng("page", 0) * COMMENT_PAGE, COMMENT_PAGE)) out.add(st.commentJson(c, me));
        return out;
    }
}
