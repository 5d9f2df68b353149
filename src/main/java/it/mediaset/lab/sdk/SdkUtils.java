/*
 * Static helpers that read the app's package data and the device build values to compose
 * identification strings: a user agent made of the app name and version, the Android release, the
 * device name, the build id and an SDK info block, plus a WebView variant. Other helpers fill #…#
 * placeholders in URLs, collect non-empty query parameters, list installed content provider
 * authorities that share a suffix, build an os-prefixed device id, and wrap an OkHttp call in a
 * Single. Package lookups that fail return empty strings instead of throwing.
 */
package it.mediaset.lab.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SdkUtils {

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Case-sensitive prefix test: manufacturer "acme" with model "acme X1" gives "Acme X1",
        // and with model "Z2" gives "Acme Z2".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases the first letter at the start and after each whitespace, leaving other letters
     * unchanged; non-letters do not clear the pending flag, so "x 2b" becomes "X 2B".
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;

        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }

    /**
     * Get the name and version of the application
     * separated by the character slash (/)
     */
    public static String getAppNameAndVersionCode(final Context context) {

        final String appName = getAppName(context);

        final String appVersion = getAppVersionCode(context);

        return appName + "/" + appVersion;
    }

    /**
     * Get the name of the application
     */
    public static String getAppName(final Context context) {

        final String packageName = context.getPackageName();

        final PackageManager packageManager = context.getPackageManager();

        String appLabel = "";
        ApplicationInfo applicationInfo = null;

        if (!TextUtils.isEmpty(packageName)) {
            try {
                // A lookup failure leaves applicationInfo null, and the method returns an empty
                // label.
                applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
            } catch (final PackageManager.NameNotFoundException e) {
                // Do nothing
            }
        }

        if (null != applicationInfo) {
            appLabel = (String) packageManager.getApplicationLabel(applicationInfo);
        }

        return appLabel;
    }

    /**
     * Get the name of the version application
     */
    public static String getAppVersionName (final Context context) {
        final String packageName = context.getPackageName();

        final PackageManager packageManager = context.getPackageManager();

        String appVersionName = "";
        PackageInfo packageInfo = null;

        if (!TextUtils.isEmpty(packageName)) {
            try {
                packageInfo = packageManager.getPackageInfo(packageName, 0);
                appVersionName = packageInfo.versionName;
            } catch (final PackageManager.NameNotFoundException e) {
                // Do nothing
            }
        }
        return appVersionName;
    }

    /**
     * Get the version of the application
     */
    public static String getAppVersionCode(final Context context) {

        final String packageName = context.getPackageName();

        final PackageManager packageManager = context.getPackageManager();

        String appVersionCode = "";
        PackageInfo packageInfo = null;

        if (!TextUtils.isEmpty(packageName)) {
            try {
                packageInfo = packageManager.getPackageInfo(packageName, 0);
                // The int field is turned into text by concatenation, so 42 gives "42".
                appVersionCode = "" + packageInfo.versionCode;
            } catch (final PackageManager.NameNotFoundException e) {
                // Do nothing
            }
        }

        return appVersionCode;
    }

    /**
     * Get the version of the operating system and name device
     */
    public static String getAndroidVersionAndDeviceName(final Context context) {

        // Produces, for example, " (Linux;Android 13; Acme Z2 Build/ABC) ", with leading and
        // trailing spaces so that it sits between the app part and the SDK part of the user agent.
        final StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(" (Linux;Android ");
        stringBuilder.append(Build.VERSION.RELEASE);

        final String deviceName = getDeviceName();

        if (!TextUtils.isEmpty(deviceName)) {
            stringBuilder.append("; ");
            stringBuilder.append(deviceName);
        }

        if (!TextUtils.isEmpty(Build.ID)) {
            stringBuilder.append(" Build/");
            stringBuilder.append(Build.ID);
        }

        stringBuilder.append(") ");

        return stringBuilder.toString();
    }

    /**
     * Get the user agent
     */
    public static String getUserAgent(final Context context) {

        String userAgent = "";

        userAgent += getAppNameAndVersionCode(context);
        userAgent += getAndroidVersionAndDeviceName(context);
        // %-20s pads only strings shorter than 20 characters; the SDK info starts with a
        // 10-character prefix followed by a platform type of at least 10 characters, so it is
        // never padded.
        userAgent += String.format("%-20s", getSdkInfo(context)); //add sdk info to userAgent

        return userAgent;
    }

    /**
     * Get the WebView user agent, built on the given user agent
     */
    public static String getWebViewUserAgent(final String userAgent, final Context context) {

        // Left-justifying into length + 1 appends exactly one space, so "UA" becomes "UA ".
        String webViewUserAgent = String.format("%-" + (userAgent.length() + 1) + "s", userAgent);

        final String appNameAndVersionCode = getAppNameAndVersionCode(context);

        // Same one-space padding, giving "UA MyApp/42 " before the SDK info.
        webViewUserAgent += String.format("%-" + (appNameAndVersionCode.length() + 1) + "s", appNameAndVersionCode);

        webViewUserAgent += getSdkInfo(context);

        return webViewUserAgent;
    }

    public static String getSdkInfo(final Context context) {
        // Format is RTILabSDK/<sdk version>;<platform>;<package>;<version name>;<version code>.
        return "RTILabSDK/" + getSdkVersion() + ";" + getPlatformType(context) + ";" +
                getPackageNameAndVersionName(context) + ";" + getAppVersionCode(context);
    }

    public static String getPackageNameAndVersionName(final Context context) {
        return context.getPackageName() + ";" + getAppVersionName(context);
    }

    public static String getSdkVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public static String getPlatformType(final Context context) {
        String mobileType;

        // The size bucket is compared numerically: large and xlarge count as tablet, and small,
        // normal and undefined count as smartphone.
        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            //platform type tablet
            mobileType = "tablet-app";
        } else {
            //platform type smartphone
            mobileType = "smartphone-app";
        }
        return mobileType;
    }

    public static Single<String> getServerSideIdentifier(final Context context, final String osPrefix) {

        // The device id is looked up on the io scheduler; prefix "android" with id "abc" gives
        // "android:abc".
        return RTILabSDK.getDeviceId(context).subscribeOn(Schedulers.io()).map(deviceId -> {

            final StringBuilder builder = new StringBuilder();

            builder.append(osPrefix);

            builder.append(":");

            builder.append(deviceId);

            return builder.toString();
        });
    }

    static List<String> getAuthorityProviderList(final Context context) {
        List<String> authorities = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        // With a null process name, providers are not limited to one process; only authorities
        // that end with the build's provider suffix are kept.
        for (ProviderInfo providerInfo : packageManager.queryContentProviders(null, 0, 0)) {
            if (providerInfo.authority.endsWith(BuildConfig.RTI_SUFFIX_PROVIDER)) {
                authorities.add(providerInfo.authority);
            }
        }
        return authorities;
    }

    public static String replaceDefaultPlaceholderOnUrl(Context context,String url){

        // Each placeholder is replaced wherever it occurs, and unknown placeholders stay as they
        // are; ".../#platform#/#os-version#" becomes ".../android/13".
        if (url.contains("#os-version#")) {
            url = url.replace("#os-version#", Build.VERSION.RELEASE);
        }
        if (url.contains("#sdk-version#")) {
            url = url.replace("#sdk-version#",getSdkVersion());
        }
        if (url.contains("#package-id#")) {
            url = url.replace("#package-id#", context.getPackageName());
        }
        if (url.contains("#platform#")) {
            url = url.replace("#platform#", "android");
        }
        if (url.contains("#app-version#")) {
            url = url.replace("#app-version#",getAppVersionName(context));
        }

        return url;
    }

    public static Map<String, Object> getQueryParamsMapFromUrl(final Uri uri){

        Map<String, Object> attributes = new HashMap<>();

        for (String parameterName : uri.getQueryParameterNames()) {

            final String parameterValue = uri.getQueryParameter(parameterName);

            // For ?a=&b=1 only b is kept; for a repeated name getQueryParameter returns the first
            // value.
            if (TextUtils.isEmpty(parameterValue)){
                continue;
            }

                attributes.put(parameterName, parameterValue);

        }

        return attributes;
    }

    public static String extractOsAndPackageNameAndVersion(final Context context) {

        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            final String versionName = packageInfo.versionName;

            // For example "android/com.example.app/1.2".
            return "android" + "/" + context.getPackageName() + "/" + versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String createStringFromArrayWithCommaSeparator(final List<String> list){
        // No spaces are added: [a, b] gives "a,b", and an empty list gives an empty string.
        return TextUtils.join(",", list);
    }

    /**
     * Check that the context is not null and, if it is an activity, not destroyed or finishing.
     * @return true if the context can be used
     */
    public static boolean checkContextStatusForGlide(final Context context) {

        if (context == null)
            return false;

        // A non-Activity context, such as the application context, always counts as usable here.
        if (context instanceof Activity) {

            final Activity activity = (Activity) context;

            if (activity.isDestroyed() || activity.isFinishing()) {
                return false;
            } else
                return true;
        } else
            return true;
    }

    public static Single<Response> getOkHttpResponseAsync(final OkHttpClient okHttpClient, final Request request) {
        return Single.create(emitter -> {
            final Call call = okHttpClient.newCall(request);
            // Disposing the Single cancels the in-flight call.
            emitter.setCancellable(call::cancel);

            // The Firebase Performance wrapper enqueues the call asynchronously and records its
            // network metrics; the callbacks run on OkHttp's dispatcher threads.
            FirebasePerfOkHttpClient.enqueue(call, new Callback() {
                @Override
                public void onFailure(final Call call, final IOException e) {
                    // tryOnError drops the error when the subscriber has already disposed, as when
                    // the cancel above makes the call fail, instead of passing it to the global
                    // error handler.
                    emitter.tryOnError(e);
                }

                @Override
                public void onResponse(final Call call, final Response response) throws IOException {
                    // Any HTTP status, including error codes, counts as success; the subscriber
                    // owns the Response and must close it.
                    emitter.onSuccess(response);
                }
            });
        });
    }
}
