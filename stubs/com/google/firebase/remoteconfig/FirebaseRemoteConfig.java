// Stand-in for Firebase Remote Config: nothing is fetched from any server and the game sets no
// defaults, so every key reads as the empty string, Remote Config's value for a key it has none for.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public String getString(String key) {
        return "";
    }
}
