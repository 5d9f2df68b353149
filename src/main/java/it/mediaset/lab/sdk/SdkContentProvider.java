/*
 * Content provider that starts the shared lifecycle and foreground trackers when the process
 * starts, and answers queries whose first path segment is deviceId, in any case, with the stored
 * device-id record. The query blocks until the stored value has been read. It then returns a
 * cursor with one row if the record has both an id and an application name, and zero rows
 * otherwise. Other paths return null, and the write methods change nothing. The static context set
 * in onCreate is what query uses to reach SharedDeviceIdProvider.
 */
package it.mediaset.lab.sdk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import it.mediaset.lab.sdk.internal.AppForegroundObservable;
import it.mediaset.lab.sdk.internal.RxActivityLifecycleCallbacks;

import java.util.List;

public class SdkContentProvider extends ContentProvider {

    private static final String PROVIDER_NAME = "rti.lab.sdk.provider";
    private static final String TAG = SdkContentProvider.class.getSimpleName();

    // first path segment means the entity
    private static final String DEVICE_ID_PATH = "deviceId";

    /**
     * Set in onCreate, which Android runs before this provider serves any query.
     */
    static Context context;

    @Override
    public boolean onCreate() {
        context = getContext();
        RxActivityLifecycleCallbacks.getInstance(context);
        AppForegroundObservable.getInstance(context);
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {

        final List<String> segments = uri.getPathSegments();

        if (null != segments && segments.size() > 0) {

            if (segments.get(0).equalsIgnoreCase(DEVICE_ID_PATH)) {
                SharedDeviceIdProvider provider = SharedDeviceIdProvider.getInstance(context);

                final String[] keys = new String[]{
                        "sourceApplicationName",
                        "deviceId",
                        "timestamp",
                        "sourcePackageId",
                        "sourceVersionCode",
                        "sourceVersionName"
                };
                // Starts with capacity zero and grows if a row is added, so a missing record gives
                // an empty cursor rather than null.
                final MatrixCursor row = new MatrixCursor(keys, 0);

                // blockingGet waits on the querying thread, and an error from the stored-id Single
                // is rethrown out of query.
                return provider.storedDeviceId().map(data -> {
                    if (null != data && !TextUtils.isEmpty(data.androidId()) && !TextUtils.isEmpty(data.applicationName())) {
                        Log.d(TAG, "find value add to cursor: " + data);
                        MatrixCursor.RowBuilder rowBuilder = row.newRow();
                        rowBuilder.add("sourceApplicationName", data.applicationName());
                        rowBuilder.add("deviceId", data.androidId());
                        rowBuilder.add("timestamp", data.timestamp());
                        rowBuilder.add("sourcePackageId", data.sourcePackageId());
                        rowBuilder.add("sourceVersionCode", data.sourceVersionCode());
                        rowBuilder.add("sourceVersionName", data.sourceVersionName());
                    }
                    Log.d(TAG, "end query return value");
                    return row;
                }).blockingGet();
            }
        }

        // Empty paths and unknown entities give null rather than an empty cursor.
        return null;
    }

    // unimplemented method
    @Override
    public String getType(final Uri uri) {
        return null;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(final Uri uri, final ContentValues contentValues, final String selection, final String[] selectionArgs) {
        return 0;
    }
}
