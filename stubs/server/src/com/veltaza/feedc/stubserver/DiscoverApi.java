// Stands in for the app's backend: places, location, weather, search, mentions and events (CORE and POSTS).
package com.veltaza.feedc.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veltaza.feedc.stubserver.Places.City;
import com.veltaza.feedc.stubserver.Store.Event;
import com.veltaza.feedc.stubserver.Store.User;
import com.veltaza.feedc.stubserver.StubServer.ApiError;
import com.veltaza.feedc.stubserver.StubServer.Req;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static com.veltaza.feedc.stubserver.Store.obj;

final class DiscoverApi {
    private DiscoverApi() {
    }

    static void register(StubServer s) {
        Store st = s.store;
        s.route("POST", "/core/place.php", r -> {
            r.viewer();
            JsonObject place = r.has("place_id") ? Places.placeJson(r.str("place_id"), st.base)
                    : Places.placeJson(Places.nearest(r.dbl("latitude", 0), r.dbl("longitude", 0)).id, st.base);
            if (place == null) throw new ApiError(170, "Unknown place");
            return obj("place", place);
        });
        s.route("POST", "/location/v1/location/byCoordinates", r -> location(Places.nearest(r.dbl("Latitude", 0), r.dbl("Longitude", 0))));
        s.route("POST", "/location/v1/location/byIpAddress", r -> location(Places.CITIES.get(0)));
        s.route("GET", "/core/feed/get_weather.php", r -> {
            City c = Places.city(r.str("place_id", ""));
            if (c == null) c = Places.countryCity(r.str("place_id", ""));
            if (c == null) throw new ApiError(170, "Unknown place");
            double season = Math.cos(2 * Math.PI * (LocalDate.now().getDayOfYear() - 200) / 365.0) * (c.lat >= 0 ? 1 : -1);
            long temp = Math.round(28 - 0.45 * Math.abs(c.lat) + 9 * season);
            String icon = temp <= 0 ? "snow" : temp < 12 ? "cloud" : "sun";
            return obj("weather", obj("current", obj("icon", r.base() + "/media/ph/weather-" + icon + ".png", "temp", temp)));
        });
        s.route("POST", "/core/search/places.php", r -> {
            r.viewer();
            String text = r.str("text");
            List<City> list = text == null ? Places.byDistance(r.dbl("latitude", 0), r.dbl("longitude", 0)) : Places.search(text);
            JsonArray places = new JsonArray();
            for (City c : list) places.add(Places.attachment(c, st.base));
            JsonObject o = obj("places", places);
            if (text != null) o.addProperty("text", text);
            return o;
        });
        s.route("POST", "/core/search/get.php", r -> {
            User me = r.viewer();
            String text = r.str("text", "");
            JsonArray sections = new JsonArray();
            JsonArray places = new JsonArray();
            for (City c : Places.search(text)) places.add(Places.result(c, st.base));
            sections.add(section("places", "Places", places, places.size(), null));
            if (!r.flag("only_cities")) {
                JsonArray users = new JsonArray();
                for (User u : users(st, text, me)) users.add(st.userResult(u, me));
                sections.add(section("users", "People", users, users.size(), null));
            }
            return obj("text", text, "results", sections);
        });
        s.route("POST", "/core/search/list.php", r -> {
            User me = r.viewer();
            int from = (int) r.lng("page_token", 0);
            if ("recent".equals(r.str("type"))) {
                if (me == null) return obj("results", new JsonArray());
                JsonArray all = new JsonArray();
                for (String[] e : me.recent) {
                    JsonObject res = recentResult(st, e, me);
                    if (res != null) all.add(res);
                }
                JsonArray page = new JsonArray();
                for (int i = from; i < Math.min(all.size(), from + 20); i++) page.add(all.get(i));
                JsonArray groups = new JsonArray();
                groups.add(obj("results", page, "page_token", String.valueOf(from + 20), "has_more", from + 20 < all.size() ? 1 : 0));
                return obj("results", groups);
            }
            String text = r.str("text", "").trim();
            String type = r.str("type");
            JsonArray sections = new JsonArray();
            if (type == null || "users".equals(type)) {
                List<User> found = users(st, text, me);
                JsonArray res = new JsonArray();
                for (User u : Store.page(found, from, 20)) res.add(st.userResult(u, me));
                sections.add(section("users", "People", res, found.size(), from + 20 < found.size() ? String.valueOf(from + 20) : null));
            }
            if (type == null || "places".equals(type)) {
                List<City> found = Places.search(text);
                JsonArray res = new JsonArray();
                for (City c : Store.page(found, from, 20)) res.add(Places.result(c, st.base));
                sections.add(section("places", "Places", res, found.size(), from + 20 < found.size() ? String.valueOf(from + 20) : null));
            }
            return obj("text", text, "results", sections);
        });
        s.route("POST", "/core/recent_search/new.php", r -> {
            User me = r.me();
            String type = r.str("type", "text"), value = r.str("value", "");
            if (value.isEmpty()) throw new ApiError(171, "Nothing to remember");
            me.recent.removeIf(e -> e[0].equals(type) && e[1].equalsIgnoreCase(value));
            me.recent.add(0, new String[]{type, value});
            while (me.recent.size() > 50) me.recent.remove(50);
            return obj("complete", 1);
        });
        s.route("POST", "/core/recent_search/remove.php", r -> {
            User me = r.me();
            if (!r.has("type") && !r.has("value")) me.recent.clear();
            else {
                String type = r.str("type", "").replaceAll("s$", ""), value = r.str("value", "");
                me.recent.removeIf(e -> (type.isEmpty() || e[0].equals(type)) && e[1].equalsIgnoreCase(value));
            }
            return obj("complete", 1);
        });
        s.route("POST", "/core/mentions/autocomplete.php", r -> {
            User me = r.viewer();
            String text = r.str("text", "");
            JsonArray items = new JsonArray();
            for (User u : users(st, text, me)) {
                items.add(obj("type", "user", "id", String.valueOf(u.id), "title", u.name(),
                        "subtitle", u.username == null ? "" : "@" + u.username, "photo", u.photo));
            }
            for (City c : Places.search(text)) {
                items.add(obj("type", "place", "id", c.id, "title", c.name, "subtitle", c.country,
                        "photo", st.base + "/media/ph/place-" + c.id + ".png"));
            }
            return obj("text", text, "items", items);
        });

        s.route("POST", "/core/event/list.php", r -> {
            User me = r.viewer();
            String placeId = r.str("place_id", "");
            JsonObject place = Places.placeJson(placeId, st.base);
            if (place == null) throw new ApiError(170, "Unknown place");
            List<Event> list = new ArrayList<>();
            for (Event e : st.events.values()) {
                if ((e.placeId.equals(placeId) || placeId.equalsIgnoreCase(Places.countryOf(e.placeId)))
                        && e.timestamp > Store.now() - 86400 && st.visible(me, e.userId)) list.add(e);
            }
            list.sort((a, b) -> Long.compare(a.timestamp, b.timestamp));
            JsonArray events = new JsonArray();
            for (Event e : list) events.add(st.eventJson(e, me));
            return obj("place", place, "events", events);
        });
        s.route("POST", "/core/event/get.php", r -> obj("event", st.eventJson(event(st, r, null), r.viewer())));
        s.route("POST", "/core/event/new.php", r -> {
            User me = r.me();
            Event e = new Event();
            e.id = st.nextEvent++;
            e.userId = me.id;
            fill(st, r, e);
            st.events.put(e.id, e);
            for (User f : st.followers(me)) {
                st.notify(f, me, "events", "created the event " + e.title, "event", String.valueOf(e.id), null);
            }
            return obj("event", st.eventJson(e, me));
        });
        s.route("POST", "/core/event/update.php", r -> {
            Event e = event(st, r, r.me());
            fill(st, r, e);
            return obj("event", st.eventJson(e, r.me()));
        });
        s.route("POST", "/core/event/remove.php", r -> {
            st.events.remove(event(st, r, r.me()).id);
            return obj("complete", 1);
        });
        s.route("POST", "/core/favorites/new.php", r -> {
            User me = r.me();
            if (!"event".equals(r.str("type"))) throw new ApiError(172, "Unknown favourite type");
            Event e = st.events.get(r.lng("value", 0));
            if (e == null) throw new ApiError(173, "This event was removed");
            me.interestedEvents.add(e.id);
            return obj("complete", 1);
        });
        s.route("POST", "/core/favorites/remove.php", r -> {
            r.me().interestedEvents.remove(r.lng("value", 0));
            return obj("complete", 1);
        });
    }

    private static JsonObject location(City c) {
        return obj("data", obj("placeId", c.id, "city", c.name, "countryCode", c.code, "country", c.country,
                "latitude", c.lat, "longitude", c.lng));
    }

    static JsonObject section(String type, String title, JsonArray results, int count, String nextToken) {
        return obj("type", type, "title", title, "results", results, "count", count,
                "has_more", nextToken != null ? 1 : 0, "page_token", nextToken);
    }

    /** Users whose name or username matches the text, for the viewer. */
    static List<User> users(Store st, String text, User me) {
        String t = text == null ? "" : text.trim().toLowerCase(Locale.ROOT).replaceFirst("^@", "");
        List<User> out = new ArrayList<>();
        for (User u : st.users.values()) {
            if (u.deleted || u.id <= 2 || (me != null && st.blocked(me, u))) continue;
            String name = (" " + u.name()).toLowerCase(Locale.ROOT);
            if (t.isEmpty() || name.contains(" " + t) || (u.username != null && u.username.toLowerCase(Locale.ROOT).startsWith(t))) {
                out.add(u);
            }
        }
        return out;
    }

    private static JsonObject recentResult(Store st, String[] e, User me) {
        switch (e[0]) {
            case "user":
                try {
                    User u = st.user(Long.parseLong(e[1]));
                    return u == null ? null : st.userResult(u, me);
                } catch (NumberFormatException ex) {
                    return null;
                }
            case "place":
                City c = Places.city(e[1]);
                return c == null ? null : Places.result(c, st.base);
            case "hashtag":
                String name = e[1].replaceFirst("^#", "");
                return obj("type", "hashtags", "id", name, "title", "#" + name,
                        "subtitle", st.hashtagCounts(me, null).getOrDefault(name.toLowerCase(Locale.ROOT), 0) + " posts");
            default:
                return obj("type", "text", "id", e[1], "title", e[1]);
        }
    }

    private static Event event(Store st, Req r, User owner) {
        Event e = st.events.get(r.lng("event_id", 0));
        if (e == null) throw new ApiError(173, "This event was removed");
        if (owner != null && e.userId != owner.id) throw new ApiError(174, "Only the host can change this event");
        return e;
    }

    private static void fill(Store st, Req r, Event e) {
        String placeId = r.str("place_id", e.placeId);
        if (placeId == null || Places.placeJson(placeId, st.base) == null) throw new ApiError(170, "Choose a location", "place_id");
        String title = r.str("title", e.title);
        if (title == null || title.trim().isEmpty()) throw new ApiError(175, "Add a title", "title");
        e.placeId = placeId;
        e.title = title.trim();
        e.description = r.str("description", e.description);
        e.photo = r.str("photo", e.photo);
        e.timestamp = r.lng("timestamp", e.timestamp == 0 ? Store.now() : e.timestamp);
        e.ticketUrl = r.str("ticket_url", e.ticketUrl);
    }
}
