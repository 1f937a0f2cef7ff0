// Stand-in for Mixpanel's MixpanelAPI (com.mixpanel.android:mixpanel-android): an analytics service,
// so events and profile properties are accepted and dropped. One instance per token; the distinct
// id starts as a random one and becomes the id given to identify.
package com.mixpanel.android.mpmetrics;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MixpanelAPI {
    private static final Map<String, MixpanelAPI> instances = new HashMap<>();

    private String distinctId = UUID.randomUUID().toString();
    private final People people = new People() {
        @Override
        public void identify(String distinctId) {
        }

        @Override
        public void set(String propertyName, Object value) {
        }

        @Override
        public void setPushRegistrationId(String registrationId) {
        }

        @Override
        public void clearPushRegistrationId() {
        }
    };

    private MixpanelAPI() {
    }

    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI instance = instances.get(token);
        if (instance == null) {
            instance = new MixpanelAPI();
            instances.put(token, instance);
        }
        return instance;
    }

    public void track(String eventName, JSONObject properties) {
    }

    public void alias(String alias, String original) {
    }

    public synchronized void identify(String distinctId) {
        this.distinctId = distinctId;
    }

    public synchronized String getDistinctId() {
        return distinctId;
    }

    public People getPeople() {
        return people;
    }

    public void flush() {
    }

    public interface People {
        void identify(String distinctId);

        void set(String propertyName, Object value);

        void setPushRegistrationId(String registrationId);

        void clearPushRegistrationId();
    }
}
