// Stands in for the app's backend: the small table of cities and countries the replacement server knows.
package com.veltaza.feedc.stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Cities (ids of five or more characters) and their countries (ids are the country codes). */
final class Places {
    static final class City {
        final String id, name, country, code;
        final double lat, lng;

        City(String id, String name, String country, String code, double lat, double lng) {
            this.id = id;
            this.name = name;
            this.country = country;
            this.code = code;
            this.lat = lat;
            this.lng = lng;
        }
    }

    static final List<City> CITIES = new ArrayList<>();

    static {
        String[] rows = {
                "city_london|London|United Kingdom|GB|51.5072|-0.1276",
                "city_manchester|Manchester|United Kingdom|GB|53.4808|-2.2426",
                "city_edinburgh|Edinburgh|United Kingdom|GB|55.9533|-3.1883",
                "city_newyork|New York|United States|US|40.7128|-74.0060",
                "city_losangeles|Los Angeles|United States|US|34.0522|-118.2437",
                "city_chicago|Chicago|United States|US|41.8781|-87.6298",
                "city_berlin|Berlin|Germany|DE|52.5200|13.4050",
                "city_munich|Munich|Germany|DE|48.1351|11.5820",
                "city_paris|Paris|France|FR|48.8566|2.3522",
                "city_lyon|Lyon|France|FR|45.7640|4.8357",
                "city_rome|Rome|Italy|IT|41.9028|12.4964",
                "city_milan|Milan|Italy|IT|45.4642|9.1900",
                "city_madrid|Madrid|Spain|ES|40.4168|-3.7038",
                "city_barcelona|Barcelona|Spain|ES|41.3874|2.1686",
                "city_tbilisi|Tbilisi|Georgia|GE|41.7151|44.8271",
                "city_batumi|Batumi|Georgia|GE|41.6168|41.6367",
                "city_athens|Athens|Greece|GR|37.9838|23.7275",
                "city_istanbul|Istanbul|Turkey|TR|41.0082|28.9784",
                "city_kyiv|Kyiv|Ukraine|UA|50.4501|30.5234",
                "city_lisbon|Lisbon|Portugal|PT|38.7223|-9.1393",
        };
        for (String row : rows) {
            String[] f = row.split("\\|");
            CITIES.add(new City(f[0], f[1], f[2], f[3], Double.parseDouble(f[4]), Double.parseDouble(f[5])));
        }
    }

    private Places() {
    }

    static City city(String id) {
        for (City c : CITIES) if (c.id.equals(id)) return c;
        return null;
    }

    /** The first city of a country code, which stands for the country itself. */
    static City countryCity(String code) {
        for (City c : CITIES) if (c.code.equalsIgnoreCase(code)) return c;
        return null;
    }

    static String countryOf(String placeId) {
        if (placeId == null) return null;
        City c = city(placeId);
        if (c != null) return c.code;
        return countryCity(placeId) != null ? placeId.toUpperCase(Locale.ROOT) : null;
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static List<City> byDistance(double lat, double lng) {
        List<City> list = new ArrayList<>(CITIES);
        list.sort(Comparator.comparingDouble(c -> distanceKm(lat, lng, c.lat, c.lng)));
        return list;
    }

    static City nearest(double lat, double lng) {
        return byDistance(lat, lng).get(0);
    }

    /** Cities whose name or country starts a word with the text. */
    static List<City> search(String text) {
        String t = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        List<City> out = new ArrayList<>();
        for (City c : CITIES) {
            String hay = (" " + c.name + " " + c.country).toLowerCase(Locale.ROOT);
            if (t.isEmpty() || hay.contains(" " + t)) out.add(c);
        }
        return out;
    }

    /** The Place object (api.md 1) for a city id or a country code; null when unknown. */
    static JsonObject placeJson(String id, String base) {
        City c = city(id);
        boolean country = c == null;
        if (country) c = countryCity(id == null ? "" : id);
        if (c == null) return null;
        String pid = country ? c.code : c.id;
        String name = country ? c.country : c.name;
        JsonObject p = Store.obj("id", pid, "name", name, "title", name, "subtitle", country ? "" : c.country,
                "country", c.country, "country_code", c.code, "latitude", c.lat, "longitude", c.lng,
                "photo", base + "/media/ph/place-" + pid + ".png", "type", country ? "country" : "city");
        p.add("map", map(c.lat, c.lng, country ? 5 : 11));
        return p;
    }

    static JsonObject map(double lat, double lng, int zoom) {
        double d = zoom > 8 ? 0.1 : 3;
        return Store.obj("zoom", zoom, "location", Store.obj("lat", lat, "lng", lng),
                "viewport", Store.obj("northeast", Store.obj("lat", lat + d, "lng", lng + d),
                        "southwest", Store.obj("lat", lat - d, "lng", lng - d)));
    }

    /** A place search hit as an Attachment (search/places.php). */
    static JsonObject attachment(City c, String base) {
        JsonObject a = Store.obj("id", c.id, "type", "location", "title", c.name, "subtitle", c.country,
                "place_name", c.name, "place_type", "city", "place_type_name", "City",
                "photo", base + "/media/ph/place-" + c.id + ".png");
        a.add("map", map(c.lat, c.lng, 11));
        return a;
    }

    /** A place as a SearchResult (type "places"). */
    static JsonObject result(City c, String base) {
        return Store.obj("type", "places", "id", c.id, "title", c.name, "subtitle", c.country,
                "photo", base + "/media/ph/place-" + c.id + ".png", "is_verified", 0, "is_popular", 0, "is_following", 0);
    }
}
