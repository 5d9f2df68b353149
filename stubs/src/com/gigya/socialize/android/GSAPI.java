// Stand-in for the Gigya sign-in service (Gigya is not served by any registry; the service is not
// rebuilt). It keeps one account and its session on the device: the screen-set dialog signs a
// person in with an e-mail and a name, and accounts.getAccountInfo, accounts.verifyLogin and
// logout answer for that account.
package com.gigya.socialize.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.fragment.app.FragmentActivity;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.GSResponseListener;
import com.gigya.socialize.android.event.GSDialogListener;
import com.gigya.socialize.android.event.GSPluginListener;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GSAPI {
    /** Gigya's code for a request made without a valid session. */
    public static final int ERROR_UNAUTHORIZED = 403005;
    private static final GSAPI instance = new GSAPI();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private SharedPreferences store;
    private GSSession session;
    private Activity resumed;

    public static GSAPI getInstance() { return instance; }

    public void initialize(Context context, String apiKey, String apiDomain) {
        store = context.getSharedPreferences("gigya-" + apiKey, Context.MODE_PRIVATE);
        String token = store.getString("token", null);
        session = token == null ? null : new GSSession(token, store.getString("secret", ""), 0);
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity activity) { resumed = activity; }

            @Override public void onActivityPaused(Activity activity) { if (resumed == activity) resumed = null; }

            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override public void onActivityStarted(Activity activity) {}

            @Override public void onActivityStopped(Activity activity) {}

            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    public GSSession getSession() { return session; }

    public void setSession(GSSession session) {
        this.session = session;
        store.edit().putString("token", session.token).putString("secret", session.secret).apply();
    }

    public void logout() {
        session = null;
        store.edit().remove("token").remove("secret").apply();
    }

    /** Shows the screen set on the resumed activity; with none, it is dismissed as cancelled. */
    public void showPluginDialog(String method, GSObject params, GSPluginListener pluginListener, GSDialogListener dialogListener) {
        if (!(resumed instanceof FragmentActivity)) {
            dialogListener.onDismiss(true, null);
            return;
        }
        GSPluginFragment fragment = new GSPluginFragment();
        fragment.params = params;
        fragment.pluginListener = pluginListener;
        fragment.dismissListener = dialogListener;
        fragment.show(((FragmentActivity) resumed).getSupportFragmentManager(), method);
    }

    /**
     * Unlike the real service, no password or server check is made; the UID is a name-based UUID
     * of the lower-cased e-mail without dashes, so one address always maps to one UID, while the
     * token and secret are new on each sign-in.
     */
    void signIn(String email, String name) {
        String uid = UUID.nameUUIDFromBytes(email.toLowerCase().getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        store.edit().putString("uid", uid).putString("email", email).putString("name", name).apply();
        setSession(new GSSession(UUID.randomUUID().toString(), UUID.randomUUID().toString(), 0));
    }

    /** The signed-in account as accounts.getAccountInfo gives it, or null without a session. */
    GSObject account() {
        if (session == null || !session.isValid() || store.getString("uid", null) == null) return null;
        try {
            String uid = store.getString("uid", null);
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(session.secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            // This is keyed with the session secret, while the real service signs timestamp_UID
            // with the site's secret key.
            String signature = Base64.encodeToString(mac.doFinal((timestamp + "_" + uid).getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            GSObject profile = new GSObject();
            profile.put("email", store.getString("email", null));
            profile.put("firstName", store.getString("name", null));
            GSObject loginIds = new GSObject();
            loginIds.put("username", store.getString("email", null));
            GSObject account = new GSObject("{\"isVerified\":true,\"isActive\":true,\"isRegistered\":true,\"isLockedOut\":false,\"data\":{},\"preferences\":{}}");
            account.put("UID", uid);
            account.put("UIDSignature", signature);
            account.put("signatureTimestamp", timestamp);
            account.put("loginProvider", "site");
            account.put("profile", profile);
            account.put("loginIDs", loginIds);
            return account;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers on the main thread, as the service's callbacks do. */
    public void sendRequest(String method, GSObject params, GSResponseListener listener, Object context) {
        GSObject account = account();
        GSResponse response;
        // Without a session every method gets 403005, and any method other than the two below gets
        // 400096; the real service sends requests to its servers instead.
        if (account == null) {
            response = new GSResponse(ERROR_UNAUTHORIZED, new GSObject());
        } else if ("accounts.getAccountInfo".equals(method)) {
            response = new GSResponse(0, account);
        } else if ("accounts.verifyLogin".equals(method)) {
            GSObject data = new GSObject();
            data.put("UID", account.getString("UID", null));
            response = new GSResponse(0, data);
        } else {
            response = new GSResponse(400096, new GSObject());
        }
        handler.post(() -> listener.onGSResponse(method, response, context));
    }
}
