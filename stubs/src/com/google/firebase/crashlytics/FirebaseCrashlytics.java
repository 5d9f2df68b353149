// Stand-in for Firebase Crashlytics: the served releases start only with the build ids that the
// Crashlytics Gradle plugin writes into the app, which this Maven build has not, so they refuse to
// run here. It reports nothing; it keeps the collection switch.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    private boolean collectionEnabled;

    public static FirebaseCrashlytics getInstance() { return instance; }

    public void setCrashlyticsCollectionEnabled(boolean enabled) { collectionEnabled = enabled; }
}
