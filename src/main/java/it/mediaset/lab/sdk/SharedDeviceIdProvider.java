/*
 * Finds or creates a device id and keeps it in private SharedPreferences, with one process-wide
 * instance bound to the application context. deviceId reads the stored record first; if its id is
 * empty it asks other apps' content providers, then falls back to the system ANDROID_ID or a
 * random UUID, and writes the chosen record back so later calls find it in storage. storedDeviceId
 * only reads, and may return a record whose fields are all null.
 */
package it.mediaset.lab.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import io.reactivex.Single;

import java.util.UUID;

/**
 * One device id shared by the apps that carry the SDK: the stored one, else the one another such
 * app's provider gives, else a new one from the device's id. The record is stored with the app
 * that made it.
 */
public final class SharedDeviceIdProvider {
    /**
     * Holds only the application context taken in getInstance, never an activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static SharedDeviceIdProvider instance;

    private final Context context;
    private final SharedPreferences preferences;

    public static synchronized SharedDeviceIdProvider getInstance(Context context) {
        // The first caller's context decides the instance; contexts passed later are ignored.
        if (instance == null) instance = new SharedDeviceIdProvider(context.getApplicationContext());
        return instance;
    }

    private SharedDeviceIdProvider(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("rti-lab-sdk-device-id", Context.MODE_PRIVATE);
    }

    public Single<Data> storedDeviceId() {
        // The reads run when the Single is subscribed, not when it is built; each missing key
        // yields null.
        return Single.fromCallable(() -> new Data(preferences.getString("sourceApplicationName", null),
            preferences.getString("deviceId", null), preferences.getString("timestamp", null),
            preferences.getString("sourcePackageId", null), preferences.getString("sourceVersionCode", null),
            preferences.getString("sourceVersionName", null)));
    }

    public Single<Data> deviceId() {
        return storedDeviceId().map(stored -> {
            // Empty covers both null and "", so a record without an id goes on to the lookup.
            if (!TextUtils.isEmpty(stored.androidId())) return stored;
            Data data = fromOtherApps();
            if (data == null) {
                // When the device gives no ANDROID_ID a random UUID is used, and the record names
                // this app as its source, stamped with the current time in milliseconds.
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                data = new Data(SdkUtils.getAppName(context), TextUtils.isEmpty(androidId) ? UUID.randomUUID().toString() : androidId,
                    String.valueOf(System.currentTimeMillis()), context.getPackageName(),
                    SdkUtils.getAppVersionCode(context), SdkUtils.getAppVersionName(context));
            }
            // apply writes in the background; the same record is returned at once, whether another
            // app supplied it or it was made here.
            preferences.edit().putString("sourceApplicationName", data.applicationName()).putString("deviceId", data.androidId())
                .putString("timestamp", data.timestamp()).putString("sourcePackageId", data.sourcePackageId())
                .putString("sourceVersionCode", data.sourceVersionCode()).putString("sourceVersionName", data.sourceVersionName()).apply();
            return data;
        });
    }

    private Data fromOtherApps() {
        for (String authority : SdkUtils.getAuthorityProviderList(context)) {
            // Skips authorities under this app's own package, so the app never queries itself.
            if (authority.startsWith(context.getPackageName() + ".")) continue;
            try (Cursor cursor = context.getContentResolver().query(Uri.parse("content://" + authority + "/deviceId"), null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // Only the first row is read, its six columns taken by position in the Data
                    // constructor's order.
                    return new Data(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5));
                }
            } catch (RuntimeException e) {
                // an app that can't answer is passed over
            }
        }
        // Null means no other app answered with a row, and the caller then creates an id itself.
        return null;
    }

    public static final class Data {
        private final String applicationName;
        private final String androidId;
        private final String timestamp;
        private final String sourcePackageId;
        private final String sourceVersionCode;
        private final String sourceVersionName;

        Data(String applicationName, String androidId, String timestamp, String sourcePackageId, String sourceVersionCode, String sourceVersionName) {
            this.applicationName = applicationName;
            this.androidId = androidId;
            this.timestamp = timestamp;
            this.sourcePackageId = sourcePackageId;
            this.sourceVersionCode = sourceVersionCode;
            this.sourceVersionName = sourceVersionName;
        }

        public String applicationName() { return applicationName; }

        public String androidId() { return androidId; }

        public String timestamp() { return timestamp; }

        public String sourcePackageId() { return sourcePackageId; }

        public String sourceVersionCode() { return sourceVersionCode; }

        public String sourceVersionName() { return sourceVersionName; }

        @Override
        public String toString() { return applicationName + " " + androidId + " " + timestamp; }
    }
}
