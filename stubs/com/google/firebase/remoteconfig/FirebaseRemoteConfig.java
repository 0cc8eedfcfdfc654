// Stand-in for Firebase Remote Config: a local key/value store filled by setDefaults; a key with
// no value reads as the empty string. Nothing is fetched from any server.
package com.google.firebase.remoteconfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private final Map<String, String> values = new ConcurrentHashMap<String, String>();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public void setDefaults(Map<String, String> defaults) {
        values.putAll(defaults);
    }

    public String getString(String key) {
        String v = values.get(key);
        return v == null ? "" : v;
    }
}
