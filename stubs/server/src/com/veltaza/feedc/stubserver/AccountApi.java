// Stands in for the app's backend: config, sign-up and login, profiles, follows, blocks and notifications (CORE).
package com.veltaza.feedc.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veltaza.feedc.stubserver.Store.Notification;
import com.veltaza.feedc.stubserver.Store.User;
import com.veltaza.feedc.stubserver.StubServer.ApiError;
import com.veltaza.feedc.stubserver.StubServer.Req;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static com.veltaza.feedc.stubserver.Store.obj;

/**
 * Each handler registered below reads the request through Req, reads or changes the shared Store,
 * and returns a JsonObject response; a failed check throws ApiError with a numeric code, a message
 * and sometimes the name of the offending request field.
 */
final class AccountApi {
    /**
     * These limits are both advertised to the client by get_config.php and enforced by the check
     * methods below, so changing one changes both.
     */
    static final int FIRST_NAME_MAX = 50, USERNAME_MIN = 3, USERNAME_MAX = 30, PASSWORD_MIN = 6, ABOUT_MAX = 150;

    private AccountApi() {
    }

    static void register(StubServer s) {
        Store st = s.store;
        s.route("GET", "/core/get_config.php", r -> {
            // The full_name maximum is 2 * 50 + 1 = 101, the length of two maximum-length names
            // joined by one character; checkName applies this same 101 limit to first_name.
            JsonObject validation = obj("first_name", obj("min", 1, "max", FIRST_NAME_MAX), "last_name", obj("min", 0, "max", FIRST_NAME_MAX),
                    "full_name", obj("min", 2, "max", 2 * FIRST_NAME_MAX + 1), "username", obj("min", USERNAME_MIN, "max", USERNAME_MAX),
                    "password", obj("min", PASSWORD_MIN), "about", obj("max", ABOUT_MAX));
            // socket_url is built from the host the request arrived on plus the server's socket
            // port. should_update follows s.updateAvailable while must_update is always 0, and
            // translate_language echoes the request's language (default "en") as both code and
            // name.
            JsonObject o = obj("version", 1, "socket_url", "http://" + r.host + ":" + s.socketPort + "/", "chunk_size", 1,
                    "video_upload_type", "direct", "should_update", s.updateAvailable ? 1 : 0, "must_update", 0, "app_url", r.base() + "/app",
                    "user_photo_compression", 0.8, "feed_photo_compression", 0.8, "user_photo_size", 512, "feed_photo_size", 1280,
                    "stream_rewind_duration", 86340, "stream_chunk_duration", 7200,
                    "translate_language", obj("code", r.str("language", "en"), "name", r.str("language", "en"), "posts_count", 0));
            o.add("validation", validation);
            o.add("localizable", s.localizable());
            return o;
        });
        // The post-decrement returns the current value and then lowers the counter. For example,
        // if nextAnon is -5, the guest gets user_id -5 and the counter becomes -6, so later ids
        // handed out are always greater than nextAnon, which update.php relies on.
        s.route("POST", "/core/auth/anonymous.php", r -> obj("user_id", st.nextAnon--));
        s.route("POST", "/core/auth/login.php", r -> {
            User u = st.byLogin(r.str("email"));
            // An account with no password hash, such as one created by fb_login.php, cannot sign
            // in here and gets the same error 101 as an unknown login.
            if (u == null || u.passwordHash == null) throw new ApiError(101, "No account with this email, username or phone", "email");
            if (!u.passwordHash.equals(Store.hash(r.str("password", "")))) throw new ApiError(102, "Wrong password", "password");
            if (r.has("language")) u.language = r.str("language");
            // should_change_password is 1 when the password was set by confirm_verification.php
            // and not yet replaced through update.php.
            return session(st, u, u.temporaryPassword);
        });
        s.route("POST", "/core/auth/fb_login.php", r -> {
            String fb = r.str("fb_token");
            if (fb == null || fb.isEmpty()) throw new ApiError(103, "Facebook sign-in failed");
            User u = null;
            // The loop does not break, so if several live accounts share the Facebook token, the
            // last one in iteration order is used.
            for (User x : st.users.values()) if (!x.deleted && fb.equals(x.fbId)) u = x;
            boolean fresh = u == null;
            if (fresh) {
                u = st.newUser("Facebook user", "", null);
                // The new account gets no password hash, so login.php rejects it and remove.php
                // and update.php skip the current-password check for it.
                u.passwordHash = null;
                u.fbId = fb;
                u.loginType = "facebook";
                u.language = r.str("language", "en");
            }
            JsonObject o = session(st, u, false);
            // is_register is 1 only when this call created the account.
            o.addProperty("is_register", fresh ? 1 : 0);
            return o;
        });
        s.route("POST", "/core/auth/check_user.php", r -> {
            // Only the fields that were sent are checked; with no user passed in, any existing
            // owner of the email or username is a conflict. Reaching the return means every sent
            // field passed.
            if (r.has("email")) checkEmail(st, r.str("email"), null);
            if (r.has("username")) checkUsername(st, r.str("username"), null);
            return obj("complete", 1);
        });
        s.route("POST", "/core/auth/signup.php", r -> {
            // Checks run in the order name, password, email, and the first one that fails aborts
            // the request before any account is created.
            checkName(r.str("first_name"));
            checkPassword(r.str("password"), "password");
            checkEmail(st, r.str("email"), null);
            User u = st.newUser(r.str("first_name").trim(), r.str("last_name", "").trim(), r.str("password"));
            u.email = r.str("email").trim();
            u.language = r.str("language", "en");
            return session(st, u, false);
        });
        s.route("POST", "/core/auth/verify_phone.php", r -> {
            User me = r.viewer();
            String phone = Store.phone(r.str("phone"));
            // The length check applies to the number as returned by Store.phone, so at least 8
            // characters must remain.
            if (phone.length() < 8) throw new ApiError(120, "Enter a valid phone number", "phone");
            User owner = st.byPhone(phone);
            // A signed-in user may re-verify their own number; a guest (viewer null) is refused
            // for any number that already has an owner.
            if (owner != null && owner != me) throw new ApiError(123, "This phone number is already registered", "phone");
            return obj("request_id", st.verification(phone).id);
        });
        s.route("POST", "/core/auth/signup_phone.php", r -> {
            checkName(r.str("first_name"));
            checkPassword(r.str("password"), "password");
            // checkCode yields the phone number tied to the verification request. The duplicate
            // check is repeated here because another account may have claimed the number since
            // verify_phone.php was called.
            String phone = st.checkCode(r.str("verify_request_id"), r.str("verify_code"));
            if (st.byPhone(phone) != null) throw new ApiError(123, "This phone number is already registered", "phone");
            User u = st.newUser(r.str("first_name").trim(), r.str("last_name", "").trim(), r.str("password"));
            u.phone = phone;
            u.phoneVerified = 1;
            u.loginType = "phone";
            u.language = r.str("language", "en");
            return session(st, u, false);
        });
        s.route("POST", "/core/auth/restore_password.php", r -> {
            if (r.has("phone")) {
                if (st.byPhone(r.str("phone")) == null) throw new ApiError(104, "No account with this phone number", "phone");
                return obj("request_id", st.verification(r.str("phone")).id);
            }
            User u = st.byEmail(r.str("email", ""));
            if (u == null) throw new ApiError(104, "No account with this email", "email");
            // The email branch only logs to the console; no link exists to follow.
            System.out.println("[stub server] password recovery link sent to " + u.email);
            return obj("complete", 1);
        });
        s.route("POST", "/core/auth/confirm_verification.php", r -> {
            User u = st.byPhone(st.checkCode(r.str("verify_request_id"), r.str("verify_code")));
            if (u == null) throw new ApiError(104, "No account with this phone number", "phone");
            // The temporary password is returned once as current_password so the client can use it
            // as the current password in update.php. This session reports should_change_password
            // 0, but later logins report 1.
            String temporary = "t" + st.secret();
            u.passwordHash = Store.hash(temporary);
            u.temporaryPassword = true;
            JsonObject o = session(st, u, false);
            o.addProperty("current_password", temporary);
            return o;
        });
        s.route("POST", "/core/auth/logout.php", r -> {
            r.me();
            // Only the token named in the request is removed; the user's other tokens stay valid.
            st.tokens.remove(r.first("token"));
            return obj("complete", 1);
        });
        s.route("POST", "/core/auth/country_info.php", r -> {
            // Without a place on the request, the country of the first entry in Places.CITIES is
            // used, and places lists every city with that country code.
            String code = r.place() != null ? Places.countryOf(r.place()) : Places.CITIES.get(0).code;
            Places.City c = Places.countryCity(code);
            JsonArray places = new JsonArray();
            for (Places.City x : Places.CITIES) if (x.code.equals(code)) places.add(Places.result(x, st.base));
            return obj("country", obj("code", code, "name", c.country), "places", places);
        });

        s.route("POST", "/core/user/get.php", r -> obj("user", st.userJson(r.me(), r.me())));
        s.route("POST", "/core/user/update.php", r -> {
            long guest = r.lng("user_id", 0);
            // The guest branch runs only when there is no viewer, user_id is negative and greater
            // than nextAnon (an id handed out by anonymous.php) and place_id is sent. Every other
            // request falls through to the account update.
            if (r.viewer() == null && guest < 0 && guest > st.nextAnon && r.has("place_id")) {
                // a guest session (auth/anonymous.php) may set its place, kept for its id like an account's
                if (Places.placeJson(r.str("place_id"), st.base) == null) throw new ApiError(115, "Unknown place", "place_id");
                // The place is stored under r.viewerKey(), so a guest's choice is kept apart from
                // account data.
                st.guestPlaces.put(r.viewerKey(), r.str("place_id"));
                return obj("complete", 1);
            }
            update(st, r, r.me());
            return obj("complete", 1, "user", st.userJson(r.me(), r.me()));
        });
        s.route("POST", "/core/user/profile.php", r -> {
            User me = r.viewer();
            // feed_user_id takes precedence; feed_username is consulted only when no positive id
            // is sent or it finds no user.
            User u = r.lng("feed_user_id", 0) > 0 ? st.user(r.lng("feed_user_id", 0)) : null;
            if (u == null && r.has("feed_username")) u = st.byUsername(r.str("feed_username"));
            // A profile whose owner has blocked the viewer gets the same error as a missing one.
            if (u == null || (me != null && u.blocked.contains(me.id))) throw new ApiError(127, "This profile is not available");
            return obj("user", st.userJson(u, me));
        });
        s.route("POST", "/core/user/follow_list.php", r -> {
            User me = r.viewer();
            // Without feed_user_id the list is the viewer's own, and a guest asks for id 0.
            User u = st.user(r.lng("feed_user_id", me == null ? 0 : me.id));
            if (u == null) throw new ApiError(127, "This profile is not available");
            List<User> list = "following".equals(r.str("type")) ? st.followingOf(u) : st.followers(u);
            // page_token is a plain offset with pages of 20. For example, with 45 users, token 20
            // returns users 20 to 39 with has_more 1 (40 < 45) and next token "40"; token 40
            // returns 5 users with has_more 0.
            int from = (int) r.lng("page_token", 0);
            JsonArray users = new JsonArray();
            for (User x : Store.page(list, from, 20)) users.add(st.suggestion(x, me));
            return obj("users", users, "has_more", from + 20 < list.size() ? 1 : 0, "page_token", String.valueOf(from + 20),
                    "followers_count", st.followers(u).size(), "following_count", st.followingOf(u).size());
        });
        s.route("POST", "/core/follow/new.php", r -> {
            User me = r.me(), u = other(st, r, "follow_user_id", me);
            if (st.blocked(me, u)) throw new ApiError(131, "You can't follow this user");
            // add returns false for an existing follow, so repeated requests notify the followed
            // user only once.
            if (me.following.add(u.id)) {
                st.notify(u, me, "follows", "started following you", "user", String.valueOf(me.id), null);
            }
            return obj("complete", 1);
        });
        s.route("POST", "/core/follow/remove.php", r -> {
            r.me().following.remove(other(st, r, "follow_user_id", r.me()).id);
            return obj("complete", 1);
        });
        s.route("POST", "/core/follow/suggestions.php", r -> {
            User me = r.viewer();
            List<String> interests = new ArrayList<>();
            // interests arrives as a JSON array string; each entry is lowercased with Locale.ROOT
            // before being compared in score.
            for (JsonElement e : Store.array(r.str("interests"))) interests.add(e.getAsString().toLowerCase(Locale.ROOT));
            List<User> list = new ArrayList<>();
            for (User u : st.users.values()) {
                // This skips deleted accounts, ids 1 and 2, the viewer, accounts the viewer
                // already follows and blocked pairs.
                if (u.deleted || u.id <= 2 || (me != null && (u.id == me.id || me.following.contains(u.id) || st.blocked(me, u)))) continue;
                list.add(u);
            }
            // Subtracting a's score from b's sorts by descending score, for example 130 (3
            // followers, one matching hashtag) ahead of 50 (5 followers).
            list.sort((a, b) -> score(st, b, interests) - score(st, a, interests));
            int from = (int) r.lng("page_token", 0);
            JsonArray out = new JsonArray();
            for (User u : Store.page(list, from, 20)) out.add(st.suggestion(u, me));
            return obj("suggestions", out, "has_more", from + 20 < list.size() ? 1 : 0, "page_token", String.valueOf(from + 20));
        });
        s.route("POST", "/core/user/block.php", r -> {
            User me = r.me(), u = other(st, r, "blocked_user_id", me);
            me.blocked.add(u.id);
            // Both follow directions are dropped, so neither user keeps following the other;
            // unblock.php does not restore them.
            me.following.remove(u.id);
            u.following.remove(me.id);
            return obj("complete", 1);
        });
        s.route("POST", "/core/user/unblock.php", r -> {
            // The raw id is removed without a user lookup, so the ids of deleted or unknown users
            // can still be cleared from the list.
            r.me().blocked.remove(r.lng("blocked_user_id", 0));
            return obj("complete", 1);
        });
        s.route("POST", "/core/user/hide.php", r -> {
            r.me().hidden.add(other(st, r, "hidden_user_id", r.me()).id);
            return obj("complete", 1);
        });
        s.route("POST", "/core/user/unhide.php", r -> {
            r.me().hidden.remove(r.lng("hidden_user_id", 0));
            return obj("complete", 1);
        });
        // users() drops ids for which st.user returns null.
        s.route("POST", "/core/user/blocked_users.php", r -> obj("users", users(st, r.me().blocked, r.me())));
        s.route("POST", "/core/user/hidden_users.php", r -> obj("users", users(st, r.me().hidden, r.me())));
        s.route("POST", "/core/user/report.php", r -> {
            User me = r.me(), u = other(st, r, "report_user_id", me);
            st.reports.add("user " + u.id + " by " + me.id);
            return obj("complete", 1);
        });
        s.route("POST", "/core/post/report.php", r -> {
            User me = r.me();
            st.post(r.str("post_id"));
            st.reports.add("post " + r.str("post_id") + " by " + me.id + ": " + r.str("reason") + " " + r.str("text", ""));
            return obj("complete", 1);
        });
        s.route("POST", "/core/user/report_problem.php", r -> {
            User me = r.viewer();
            // Guests may report problems; the sender is recorded as "guest".
            st.reports.add("problem from " + (me == null ? "guest" : me.id) + ": " + r.str("reason") + " " + r.str("text", ""));
            return obj("complete", 1);
        });
        s.route("POST", "/core/user/remove.php", r -> {
            User me = r.me();
            // The current password is required only for accounts with a password hash.
            if (me.passwordHash != null && !me.passwordHash.equals(Store.hash(r.str("current_password", "")))) {
                throw new ApiError(102, "Wrong password", "current_password");
            }
            // The account is flagged deleted rather than removed from st.users, and every token
            // that maps to it is dropped, which ends all its sessions.
            me.deleted = true;
            st.tokens.values().removeIf(id -> id == me.id);
            st.reports.add("account " + me.id + " removed: " + r.str("reason", ""));
            return obj("complete", 1);
        });
        s.route("POST", "/core/user/set_push_token.php", r -> {
            // The push token is read from the first of three accepted field names.
            r.me().pushToken = r.first("push_token", "fcm_token", "token_push");
            return obj("complete", 1);
        });

        s.route("POST", "/core/notifications/list.php", r -> {
            User me = r.me();
            JsonArray list = new JsonArray();
            // The walk goes from the end of st.notifications to its start, so the last-added
            // notification comes first; listing marks each returned one as seen.
            for (int i = st.notifications.size() - 1; i >= 0; i--) {
                Notification n = st.notifications.get(i);
                // Notifications whose actor st.user no longer returns are skipped and left unseen.
                if (n.userId != me.id || st.user(n.actorId) == null) continue;
                list.add(st.notificationJson(n, me));
                n.seen = true;
            }
            return obj("notifications", list);
        });
        s.route("POST", "/core/notifications/action.php", r -> {
            User me = r.me();
            long id = r.lng("notification_id", 0);
            // Only the caller's own notifications match, so another user's id yields error 160.
            Notification n = st.notifications.stream().filter(x -> x.id == id && x.userId == me.id).findFirst()
                    .orElseThrow(() -> new ApiError(160, "This notification is gone"));
            if ("follow_back".equals(r.str("action"))) {
                User actor = st.user(n.actorId);
                if (actor == null || st.blocked(me, actor)) throw new ApiError(131, "You can't follow this user");
                // This follows the same rule as follow/new.php: a notification is sent only when
                // the follow is new.
                if (me.following.add(actor.id)) st.notify(actor, me, "follows", "started following you", "user", String.valueOf(me.id), null);
                return obj("update_list", 1, "message", "You follow " + actor.name());
            }
            if ("remove".equals(r.str("action"))) {
                st.notifications.remove(n);
                return obj("remove_cell", 1);
            }
            throw new ApiError(161, "Unknown action");
        });
        s.route("POST", "/core/notifications/settings/get.php", r -> {
            User me = r.me();
            JsonArray all = new JsonArray(), kinds = new JsonArray();
            all.add(obj("type", "all_notifications", "title", "All notifications", "enabled", me.settings.get("all_notifications")));
            // Titles are paired with Store.NOTIFICATION_TYPES by index, so that array must have no
            // more than these six entries.
            String[] titles = {"New followers", "Upvotes", "Comments and replies", "Mentions", "Live streams", "Events"};
            for (int i = 0; i < Store.NOTIFICATION_TYPES.length; i++) {
                kinds.add(obj("type", Store.NOTIFICATION_TYPES[i], "title", titles[i], "enabled", me.settings.get(Store.NOTIFICATION_TYPES[i])));
            }
            JsonArray sections = new JsonArray();
            sections.add(all);
            sections.add(kinds);
            return obj("settings", sections);
        });
        s.route("POST", "/core/notifications/settings/update.php", r -> {
            User me = r.me();
            // Only types already present as keys in the user's settings map are accepted,
            // including all_notifications; the value is stored as 1 or 0.
            if (!me.settings.containsKey(r.str("type", ""))) throw new ApiError(162, "Unknown notification type");
            me.settings.put(r.str("type"), r.flag("enabled") ? 1 : 0);
            return obj("complete", 1);
        });
    }

    /**
     * Every call issues a new token through st.newToken, so each sign-in adds a session and keeps
     * earlier ones.
     */
    private static JsonObject session(Store st, User u, boolean mustChange) {
        return obj("user_id", u.id, "token", st.newToken(u), "user", st.userJson(u, u), "should_change_password", mustChange ? 1 : 0);
    }

    private static User other(Store st, Req r, String key, User me) {
        // A missing key reads as id 0. Targeting oneself, compared by object identity, is refused
        // with the same error as an unknown user.
        User u = st.user(r.lng(key, 0));
        if (u == null || u == me) throw new ApiError(127, "This profile is not available");
        return u;
    }

    private static JsonArray users(Store st, Iterable<Long> ids, User me) {
        JsonArray a = new JsonArray();
        for (long id : ids) if (st.user(id) != null) a.add(st.userJson(st.user(id), me));
        return a;
    }

    private static int score(Store st, User u, List<String> interests) {
        // Each follower is worth 10 points and each hashtag whose name appears in interests adds
        // 100; names are matched exactly, so only lowercase hashtag names can match.
        int score = st.followers(u).size() * 10;
        for (JsonElement h : st.userJson(u, null).getAsJsonArray("hashtags")) {
            if (interests.contains(Store.str(h.getAsJsonObject(), "name"))) score += 100;
        }
        return score;
    }

    static void checkName(String name) {
        if (name == null || name.trim().isEmpty()) throw new ApiError(105, "Enter your name", "first_name");
        // Both checks use the trimmed name, so it must be 1 to 101 characters once surrounding
        // spaces are removed.
        if (name.trim().length() > 2 * FIRST_NAME_MAX + 1) throw new ApiError(106, "The name is too long", "first_name");
    }

    static void checkPassword(String password, String field) {
        // Length is counted without trimming; field names which request field the error points at.
        if (password == null || password.length() < PASSWORD_MIN) {
            throw new ApiError(107, "The password needs at least " + PASSWORD_MIN + " characters", field);
        }
    }

    static void checkEmail(Store st, String email, User me) {
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(108, "Enter a valid email", "email");
        User owner = st.byEmail(email);
        if (owner != null && owner != me) throw new ApiError(109, "This email is already taken", "email");
    }

    static void checkUsername(Store st, String name, User me) {
        // The whole untrimmed string must be 3 to 30 characters drawn from letters, digits,
        // underscore and dot.
        if (name == null || !name.matches("[A-Za-z0-9_.]{" + USERNAME_MIN + "," + USERNAME_MAX + "}")) {
            throw new ApiError(112, "Usernames have " + USERNAME_MIN + "-" + USERNAME_MAX + " letters, digits, _ or .", "username");
        }
        User owner = st.byUsername(name);
        if (owner != null && owner != me) throw new ApiError(113, "This username is already taken", "username");
    }

    /** user/update.php: applies whichever field groups were sent (api.md 4). */
    private static void update(Store st, Req r, User me) {
        // Every check runs before any assignment, so a request that fails on any field leaves the
        // user unchanged.
        if (r.has("first_name")) checkName(r.str("first_name"));
        if (r.has("username")) checkUsername(st, r.str("username"), me);
        if (r.has("about") && r.str("about").length() > ABOUT_MAX) throw new ApiError(114, "The text is too long", "about");
        if (r.has("place_id") && Places.placeJson(r.str("place_id"), st.base) == null) throw new ApiError(115, "Unknown place", "place_id");
        if (r.has("password")) checkPassword(r.str("password"), "password");
        if (r.has("email")) checkEmail(st, r.str("email"), me);
        // The current password is needed only when changing password or email, and only for
        // accounts that have a password hash.
        if ((r.has("password") || r.has("email")) && me.passwordHash != null
                && !me.passwordHash.equals(Store.hash(r.str("current_password", "")))) {
            throw new ApiError(102, "Wrong password", "current_password");
        }
        // The phone number changes only through a verification request and code, and it must not
        // belong to another account.
        if (r.has("verify_request_id")) {
            String phone = st.checkCode(r.str("verify_request_id"), r.str("verify_code"));
            User owner = st.byPhone(phone);
            if (owner != null && owner != me) throw new ApiError(123, "This phone number is already registered", "phone");
            me.phone = phone;
            me.phoneVerified = 1;
        }
        if (r.has("first_name")) {
            me.firstName = r.str("first_name").trim();
            // last_name is applied only when first_name is sent too; sent alone it is ignored.
            if (r.has("last_name")) me.lastName = r.str("last_name").trim();
        }
        if (r.has("username")) me.username = r.str("username");
        if (r.has("about")) me.about = r.str("about");
        if (r.has("website")) me.website = r.str("website");
        // An empty photo or cover string clears the stored value to null.
        if (r.has("photo")) me.photo = r.str("photo").isEmpty() ? null : r.str("photo");
        if (r.has("cover")) me.cover = r.str("cover").isEmpty() ? null : r.str("cover");
        if (r.has("place_id")) me.placeId = r.str("place_id");
        if (r.has("language")) me.language = r.str("language");
        if (r.has("theme")) me.theme = r.str("theme");
        if (r.has("lte_autoplay")) me.lteAutoplay = r.flag("lte_autoplay") ? 1 : 0;
        if (r.has("chat_permission")) me.chatPermission = r.str("chat_permission");
        if (r.has("hide_sensitive_content")) me.hideSensitive = r.flag("hide_sensitive_content") ? 1 : 0;
        if (r.has("privacy_policy_changed")) me.privacyChanged = r.flag("privacy_policy_changed") ? 1 : 0;
        if (r.has("email")) me.email = r.str("email").trim();
        // Setting a password ends the temporary-password state, so later logins report
        // should_change_password 0.
        if (r.has("password")) {
            me.passwordHash = Store.hash(r.str("password"));
            me.temporaryPassword = false;
        }
    }
}
