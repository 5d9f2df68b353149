/*
 * Wraps the Gigya account SDK as an SDK kit. It shows login, verify, profile and registration
 * screensets, keeps the signed-in user in memory and in shared preferences, and publishes user
 * state through the context updater. initialize wires config listeners, and only when the API key
 * and domain arrive does it set up GSAPI and preferences, mark the kit ready and load the user.
 * Screenset and logout calls fail with NotReadyException before that point. Screenset dismissals
 * pass through dismissHandlerTransformer into handleDismiss, which uses refreshUser to fetch or
 * reuse the account and dispatches the resulting UserEvent. A separate verifyLogin cache with its
 * own one-day window remembers whether the account is pending registration.
 */
package it.mediaset.lab.login.kit;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.appcompat.app.AlertDialog;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.android.GSAPI;
import com.gigya.socialize.android.GSSession;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.subjects.PublishSubject;

import it.mediaset.lab.login.R;
import it.mediaset.lab.login.kit.internal.screenset.DismissScreenSetEvent;
import it.mediaset.lab.login.kit.internal.screenset.GSScreenSetObservable;
import it.mediaset.lab.login.kit.internal.screenset.ScreenSetEvent;
import it.mediaset.lab.sdk.AnalyticsBridge;
import it.mediaset.lab.sdk.BackendException;
import it.mediaset.lab.sdk.InternalBridge;
import it.mediaset.lab.sdk.NotAuthenticatedException;
import it.mediaset.lab.sdk.RTILabConfigResolver;
import it.mediaset.lab.sdk.RTILabContextUpdater;
import it.mediaset.lab.sdk.RTILabKit;
import it.mediaset.lab.sdk.RTILabSDK;
import it.mediaset.lab.sdk.RTILabUser;
import it.mediaset.lab.sdk.UserEvent;
import it.mediaset.lab.sdk.UserSignature;
import it.mediaset.lab.sdk.internal.AutoValueAdapterFactory;
import it.mediaset.lab.sdk.internal.RxActivityLifecycleCallbacks;
import it.mediaset.lab.sdk.internal.Util;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The volatile fields below are written from Rx and Gigya callbacks and read from caller threads;
 * the kit instance itself is obtained through RTILabSDK.getKit.
 */
public class RTILabLoginKit extends RTILabKit {
  public static final String CONFIG_SCOPE = "rti.lab.loginKit";

  public static final String CONFIG_GIGYA_APIKEY = CONFIG_SCOPE + ".gigya.apiKey";
  public static final String CONFIG_GIGYA_APIDOMAIN = CONFIG_SCOPE + ".gigya.apiDomain";
  public static final String CONFIG_GIGYA_DEBUG = CONFIG_SCOPE + ".gigya.debug";
  public static final String CONFIG_GIGYA_LOGIN_SCREENSETID = CONFIG_SCOPE + ".gigya.login.screenSetId";
  public static final String CONFIG_GIGYA_LOGIN_STARTPAGE = CONFIG_SCOPE + ".gigya.login.startPage";
  public static final String CONFIG_GIGYA_VERIFY_SCREENSETID = CONFIG_SCOPE + ".gigya.verify.screenSetId";
  public static final String CONFIG_GIGYA_VERIFY_STARTPAGE = CONFIG_SCOPE + ".gigya.verify.startPage";
  public static final String CONFIG_GIGYA_PROFILE_SCREENSETID = CONFIG_SCOPE + ".gigya.profile.screenSetId";
  public static final String CONFIG_GIGYA_PROFILE_STARTPAGE = CONFIG_SCOPE + ".gigya.profile.startPage";
  public static final String CONFIG_GIGYA_EMAIL_VERIFIED_SCREENSETID = CONFIG_SCOPE + ".gigya.emailVerified.screenSetId";
  public static final String CONFIG_GIGYA_EMAIL_VERIFIED_STARTPAGE = CONFIG_SCOPE + ".gigya.emailVerified.startPage";
  public static final String CONFIG_GIGYA_PENDING_REGISTRATION_SCREENSETID = CONFIG_SCOPE + ".gigya.pendingRegistrationScreensetId";
  public static final String CONFIG_GIGYA_PENDING_REGISTRATION_STARTPAGE = CONFIG_SCOPE + ".gigya.pendingRegistrationStartScreen";
  public static final String CONFIG_GIGYA_NOTIFYLOGIN_ENDPOINT = CONFIG_SCOPE + ".gygya.notifyLogin.endpoint";
  /**
   * Read in initialize as a number of seconds; values under one day are raised to one day.
   */
  public static final String CONFIG_GIGYA_GET_ACCOUNT_INFO_TTL = CONFIG_SCOPE + ".gigya.getAccountInfoTtl";

  /**
   * Preferences key for the user JSON built by generateUserWithSignatureJson: the serialized user
   * plus uidSignature, signatureTimestamp and accountInfoTtl.
   */
  static final String PREFS_USER_KEY = "user";
  /**
   * Preferences key for the serialized PendingRegistrationCache, which stores the verifyLogin
   * timestamp and the pending flag.
   */
  static final String VERIFY_LOGIN_CACHE = "verifyLoginCache";
  private static final String TAG = "RTILabLoginKit";
  /**
   * Has the AutoValue adapter registered, so it can read and write RTILabUser and
   * PendingRegistrationCache; the plain Gson instances created in other methods only handle maps.
   */
  private final Gson gson = new GsonBuilder().registerTypeAdapterFactory(new AutoValueAdapterFactory())
    .create();
  private OkHttpClient okHttpClient;
  private volatile RTILabUser currentUser;
  private volatile UserSignature currentSignature;
  /**
   * Set from the verifyLogin cache on the first refreshUser and by doVerifyLogin; it is served by
   * isPendingRegistration while the verifyLogin window is open.
   */
  private volatile boolean currentIsPendingRegistration;
  /**
   * Holds the epoch millis at which account info was last fetched, set from getUserFromGS; null
   * means unknown and is never treated as expired.
   */
  private volatile Long accountInfoTtl;
  private SharedPreferences sharedPreferences;
  private final GSAPI gs = GSAPI.getInstance();
  /**
   * Turns true once GSAPI and sharedPreferences are initialized; it is never reset.
   */
  private volatile boolean ready;
  private volatile boolean gigyaDebug;
  /**
   * Expiry window for account info, in seconds; the default is 86400 and config can only raise it.
   */
  private volatile long accountInfoTtlExpiration = TimeUnit.DAYS.toSeconds(1);
  /**
   * Epoch millis of the last verifyLogin save, or 0 after a clear.
   */
  private volatile Long verifyLoginTtl;
  /**
   * verifyLoginTtl plus one day, or -1 after a clear, so the cache check in isPendingRegistration
   * fails once cleared.
   */
  private volatile long verifyLoginTtlExpiration;
  private volatile String gigyaPendingStartPage;
  private volatile String gigyaPendingScreenSet;
  private String gigyaNotifyLoginEndpoint;
  /**
   * Emits on logout so an in-flight refreshUser fetch is cut off by its takeUntil.
   */
  final PublishSubject<Object> loggedOutSubject = PublishSubject.create();
  /**
   * Guards the one-time load of the preferences cache inside refreshUser.
   */
  boolean initFromCacheDone = false;
  /**
   * One day in millis (86,400,000), added to verifyLoginTtl to get verifyLoginTtlExpiration.
   */
  private static long VERIFY_LOGIN_TTL = TimeUnit.DAYS.toMillis(1);

  protected RTILabLoginKit(Context context, RTILabConfigResolver configResolver, InternalBridge internalBridge,
                           AnalyticsBridge analyticsBridge) {
    super(context, configResolver, internalBridge, analyticsBridge);
  }

  public static RTILabLoginKit getInstance() {
    return RTILabSDK.getKit(RTILabLoginKit.class);
  }

  @Override
  protected void initialize() {
    InternalBridge internalBridge = getInternalBridge();
    okHttpClient = internalBridge.getBaseOkHttpClient();

    // When the SDK needs authentication, this forces a server refresh and dispatches the result.
    // It then throws NotAuthenticatedException for an anonymous user, or returns the signature.
    internalBridge.getContextUpdater().setUserAuthHandler(() -> refreshUser(true).map(userEvent -> {
      internalBridge.getContextUpdater().dispatchUserEvent(userEvent);
      if (userEvent.state() == UserEvent.State.ANONYMOUS) throw new NotAuthenticatedException();
      return userEvent.lastProfileChangedSignature();
    }));

    // Mirrors every user event into currentUser and currentSignature, so events dispatched by this
    // kit or by others keep the fields in sync.
    RTILabSDK.getRTILabContext().user()
      .subscribe(userEvent -> {
          currentUser = userEvent.profile();
          currentSignature = userEvent.lastProfileChangedSignature();
          if (userEvent.state() == UserEvent.State.ANONYMOUS) {
            // Going anonymous wipes the verifyLogin cache and the fetch time; saveVerifyLoginTtl
            // skips the preferences write while sharedPreferences is still null.
            saveVerifyLoginTtl(true);
            accountInfoTtl = null;
          }
        }, throwable -> Log.e(TAG, "RTILabContext user error", throwable)
      );
    RTILabConfigResolver configResolver = getConfigResolver();

    configResolver.get(CONFIG_GIGYA_NOTIFYLOGIN_ENDPOINT)
      .subscribe(gigyaNotifyLogin -> {
        if (!TextUtils.isEmpty(gigyaNotifyLogin)) {
          gigyaNotifyLoginEndpoint = gigyaNotifyLogin;
        }
      }, throwable -> Log.e(TAG, "initialize: ", throwable));

    configResolver.get(CONFIG_GIGYA_DEBUG)
      .subscribe(isDebug -> {
        if (!TextUtils.isEmpty(isDebug)) {
          // Only a non-empty value overwrites the flag; parseBoolean yields false for anything
          // other than "true" in any case.
          gigyaDebug = Boolean.parseBoolean(isDebug);
        }
      }, throwable -> Log.e(TAG, "RTILabConfigResolver get(CONFIG_GIGYA_DEBUG) failed", throwable));

    configResolver.get(CONFIG_GIGYA_PENDING_REGISTRATION_STARTPAGE)
      .subscribe(startPage -> {
        if (!TextUtils.isEmpty(startPage)) {
          gigyaPendingStartPage = startPage;
        }
      }, throwable -> Log.e(TAG, "RTILabConfigResolver get(CONFIG_GIGYA_PENDING_REGISTRATION_STARTPAGE) failed", throwable));

    configResolver.get(CONFIG_GIGYA_PENDING_REGISTRATION_SCREENSETID)
      .subscribe(screenSetId -> {
        if (!TextUtils.isEmpty(screenSetId)) {
          gigyaPendingScreenSet = screenSetId;
        }
      }, throwable -> Log.e(TAG, "RTILabConfigResolver get(CONFIG_GIGYA_PENDING_REGISTRATION_SCREENSETID) failed", throwable));

    configResolver.get(CONFIG_GIGYA_GET_ACCOUNT_INFO_TTL)
      .subscribe(ttl -> {
        // Example: "3600" becomes 86400 because it is below one day, "172800" is kept, and an
        // unparsable value leaves the current setting untouched.
        Integer ttlInt = Util.tryParseInt(ttl);
        if (ttlInt != null) {
          accountInfoTtlExpiration = ttlInt < TimeUnit.DAYS.toSeconds(1)
            ? TimeUnit.DAYS.toSeconds(1) : ttlInt;
        }
      }, throwable -> Log.e(TAG, "RTILabConfigResolver get(CONFIG_GIGYA_GET_ACCOUNT_INFO_TTL) failed", throwable));

    // Zip pairs the first API key with the first domain, and firstElement makes the setup below
    // run at most once.
    Observable.zip(configResolver.get(CONFIG_GIGYA_APIKEY), configResolver.get(CONFIG_GIGYA_APIDOMAIN), Pair::create)
      .firstElement()
      .subscribe(pair -> {
        gs.initialize(getContext(), pair.first, pair.second);
        // sharedPreferences must be assigned before ready is set and before refreshUser runs,
        // because both refreshUser and logout read it without a null check.
        sharedPreferences = getContext().getSharedPreferences("rti-lab-login-kit", Context.MODE_PRIVATE);
        ready = true;
        notifyReady();
        // At startup an existing valid Gigya session loads the user, from cache or from the
        // server; without one, an anonymous event is dispatched.
        if (hasValidGSSession()) {
          refreshUser(false)
            .subscribe(userEvent -> internalBridge.getContextUpdater().dispatchUserEvent(userEvent),
              throwable -> Log.w(TAG, "init refreshUser failed ", throwable));
        } else {
          internalBridge.getContextUpdater().dispatchUserEvent(UserEvent.create(UserEvent.State.ANONYMOUS));
        }

        // Resume-time refresh needs the Application to register lifecycle callbacks; with any
        // other context type it is skipped and only logged.
        Context applicationContext = getContext().getApplicationContext();
        if (applicationContext instanceof Application) {
          new AppResumeObservable((Application) applicationContext)
            .subscribe(
              o -> {
                // Each emission re-checks the session, so an expired session after resume is
                // downgraded to anonymous.
                if (hasValidGSSession()) {
                  refreshUser(false)
                    .subscribe(userEvent -> internalBridge.getContextUpdater().dispatchUserEvent(userEvent),
                      throwable -> Log.w(TAG, "init refreshUser failed ", throwable));
                } else if (currentUser != null) {
                  // Dispatched only when a user was known, so repeated resumes while logged out
                  // send no duplicate anonymous events.
                  internalBridge.getContextUpdater().dispatchUserEvent(UserEvent.create(UserEvent.State.ANONYMOUS));
                }
              },
              throwable -> Log.e(TAG, "AppResumeObservable error", throwable)
            );
        } else {
          Log.w(TAG, "Will not refresh user on app resume. getApplicationContext() isn't an Application");
        }
      }, (throwable) -> Log.e(TAG, "initialize failed", throwable));
  }

  /**
   * With clear=true it writes timestamp 0, expiration -1 and pending false. Otherwise it writes
   * now, now plus one day, and the current pending flag. The in-memory values always change, but
   * persistence happens only once preferences exist.
   */
  private void saveVerifyLoginTtl(boolean clear) {
    Log.d(TAG, "loginFlow saveVerifyLoginTtl");
    verifyLoginTtl = clear ? 0 : System.currentTimeMillis();
    verifyLoginTtlExpiration = clear ? -1 : (verifyLoginTtl + VERIFY_LOGIN_TTL);
    if (sharedPreferences != null) {
      sharedPreferences.edit().putString(VERIFY_LOGIN_CACHE, generatePendingRegistrationCache(PendingRegistrationCache
        .create(verifyLoginTtl, clear ? false : currentIsPendingRegistration))).apply();
    }
  }

  /**
   * Returns the cached LOGGED_IN event when a cached user and signature exist and no refresh is
   * needed; otherwise it fetches the account from Gigya, persists it and returns the fresh event.
   */
  private Single<UserEvent> refreshUser(boolean force) {
    // The first call loads both caches from preferences, and later calls rely on the in-memory
    // fields only.
    if (!initFromCacheDone) {
      String cache = sharedPreferences.getString(PREFS_USER_KEY, null);
      String verifyLoginCache = sharedPreferences.getString(VERIFY_LOGIN_CACHE, null);
      if (!TextUtils.isEmpty(verifyLoginCache)) {
        JsonObject verifyLoginJson = gson.fromJson(verifyLoginCache, JsonObject.class);
        PendingRegistrationCache cached = gson.fromJson(verifyLoginJson, PendingRegistrationCache.class);
        currentIsPendingRegistration = cached.isPendingRegistration();
        verifyLoginTtl = cached.verifyLoginTtl();
        // The expiration is recomputed from the stored timestamp. A cleared cache stores 0, giving
        // 86,400,000 ms past the epoch, which is long past, so a cleared entry always reads as
        // stale.
        verifyLoginTtlExpiration = verifyLoginTtl + VERIFY_LOGIN_TTL;
      }
      if (!TextUtils.isEmpty(cache)) {
        // A missing field or a parse error resets user, signature and fetch time together, so they
        // are never partly filled.
        try {
          JsonObject parsed = gson.fromJson(cache, JsonObject.class);
          currentUser = gson.fromJson(parsed, RTILabUser.class);
          currentSignature = UserSignature.create(currentUser.uid(), parsed.get("uidSignature").getAsString(), parsed.get("signatureTimestamp").getAsString());
          accountInfoTtl = parsed.get("accountInfoTtl").getAsLong();
        } catch (Exception e) {
          currentUser = null;
          currentSignature = null;
          accountInfoTtl = null;
          Log.e(TAG, "failed to read user from cache", e);
        }
      }
      initFromCacheDone = true;
    }

    // Example: fetched at T with the default 86400 s window, the account info counts as expired
    // once the time passes T + 86,400,000 ms.
    boolean isExpired = accountInfoTtl != null && System.currentTimeMillis() > accountInfoTtl + accountInfoTtlExpiration * 1000;

    // An unverified cached user is always refetched. An expired one is refetched only when the
    // bridge has no signature refresher.
    if (!force && currentUser != null && currentSignature != null &&
      (!currentUser.isVerified() || (!getInternalBridge().hasUserSignatureRefresher() && isExpired))) {
      Log.d(TAG, "refreshUser: User not verified do login");
      force = true;
    }
    if (!force && currentUser != null && currentSignature != null) {
      Log.d(TAG, "refreshUser: User verified and locally saved, not do login");
      return Single.just(UserEvent.create(UserEvent.State.LOGGED_IN, currentUser, currentSignature));
    } else {
      // If logout fires first, takeUntil signals a CancellationException. The error handler then
      // sees no valid session and returns ANONYMOUS, and the flatMap never re-saves the user.
      return getUserFromGS()
        .takeUntil(loggedOutSubject.firstOrError())
        .flatMap(userWithSignatureAndTtl -> {
          String userJson = generateUserWithSignatureJson(userWithSignatureAndTtl.user(), userWithSignatureAndTtl.signature(), userWithSignatureAndTtl.accountInfoTtl());
          // The user is saved before it is parsed back, so the in-memory profile is built from
          // exactly the JSON now in preferences.
          sharedPreferences.edit()
            .putString(PREFS_USER_KEY, userJson)
            .apply();
          Log.d(TAG, "refreshUser: no data, do login");
          RTILabUser refreshedUser = gson.fromJson(userJson, RTILabUser.class);
          accountInfoTtl = userWithSignatureAndTtl.accountInfoTtl();
          return Single.just(UserEvent.create(UserEvent.State.LOGGED_IN, refreshedUser, userWithSignatureAndTtl.signature()));
        })
        .onErrorResumeNext(e -> {
          Log.w(TAG, "refreshUser onErrorResumeNext", e);

          // Errors become ANONYMOUS only when the session is gone; with a valid session, the error
          // reaches the caller.
          if (!hasValidGSSession()) {
            return Single.just(UserEvent.create(UserEvent.State.ANONYMOUS));
          }
          return Single.error(e);
        });
    }
  }

  /**
   * Flattens the signature fields and fetch time into the user's JSON object; refreshUser reads
   * these property names back.
   */
  String generateUserWithSignatureJson(RTILabUser user, UserSignature userSignature, long accountInfoTtl) {
    JsonObject jsonObject = gson.toJsonTree(user).getAsJsonObject();

    jsonObject.addProperty("uidSignature", userSignature.signature());
    jsonObject.addProperty("signatureTimestamp", userSignature.signatureTimestamp());
    jsonObject.addProperty("accountInfoTtl", accountInfoTtl);

    return gson.toJson(jsonObject);
  }

  String generatePendingRegistrationCache(PendingRegistrationCache pendingRegistrationCache) {
    JsonObject jsonObject = gson.toJsonTree(pendingRegistrationCache).getAsJsonObject();
    return gson.toJson(jsonObject);
  }

  /**
   * Resolves the screenset id and start page from config, takes the first pair, and delegates; an
   * error from either lookup reaches the caller.
   */
  private Observable<ScreenSetEvent> showScreenSet(String configResolverScreensetKey,
                                                   String configResolverStartPageKey, Map<String, ?> params) {
    if (!ready) return Observable.error(new RTILabKit.NotReadyException());
    return Observable.zip(getConfigResolver().get(configResolverScreensetKey), getConfigResolver().get(configResolverStartPageKey), Pair::new)
      .firstOrError()
      .flatMapObservable(pairConfigScreenset -> showScreenSetWithParameters(pairConfigScreenset.first, pairConfigScreenset.second, params));
  }

  private Observable<ScreenSetEvent> showScreenSetWithParameters(String screenSetValue, String startPage, Map<String, ?> params) {
    if (!ready) return Observable.error(new RTILabKit.NotReadyException());
    GSObject screenSetParams = null;
    if (params != null) {
      // The caller's map is converted to a GSObject through JSON. If that conversion fails, all
      // caller params are dropped and an empty object is used.
      Gson gson = new Gson();
      String jsonString = gson.toJson(params);
      try {
        screenSetParams = new GSObject(jsonString);
      } catch (Exception e) {
        screenSetParams = new GSObject();
        e.printStackTrace();
      }
    } else {
      screenSetParams = new GSObject();
    }

    // The screenSet value always replaces any caller entry. lang defaults to "it" and app_rdns to
    // the package name only when absent or empty, and startScreen is set only when non-empty.
    screenSetParams.put("screenSet", screenSetValue);
    if (TextUtils.isEmpty((String) screenSetParams.get("lang", null))) {
      screenSetParams.put("lang", "it");
    }
    if (TextUtils.isEmpty((String) screenSetParams.get("app_rdns", null))) {
      screenSetParams.put("app_rdns", getContext().getApplicationContext().getPackageName());
    }
    if (!TextUtils.isEmpty(startPage)) {
      screenSetParams.put("startScreen", startPage);
    }

    // In debug mode the screenset opens only after the debug dialog completes, which happens when
    // its Ok button is pressed.
    return (gigyaDebug ? showDebugDialog(screenSetValue, startPage).andThen(new GSScreenSetObservable(screenSetParams, screenSetValue, startPage)) : new GSScreenSetObservable(screenSetParams, screenSetValue, startPage));
  }

  /**
   * Waits for the first activity from RxActivityLifecycleCallbacks to host the dialog; the
   * Completable completes only from the Ok handler.
   */
  private Completable showDebugDialog(String screenSet, String startPage) {
    return Completable.create(emitter -> {
      Context context = getContext();
      if (context != null) {
        RxActivityLifecycleCallbacks.getInstance(context)
          .getActivity()
          .firstOrError()
          .subscribe(activity -> {
            String message = String.format(context.getString(R.string.gigya_dialog_debug_message),
              startPage, screenSet);
            AlertDialog dialog = new AlertDialog.Builder(activity)
              .setTitle(context.getString(R.string.gigya_dialog_debug_title))
              .setMessage(message)
              .setCancelable(true)
              .setPositiveButton("Ok", (dialogInterface, which) -> {
                emitter.onComplete();
                dialogInterface.cancel();
              })
              .create();
            dialog.show();
          }, throwable -> Log.e(TAG, "GigyaDebug dialog error: ", throwable));
      }
    });
  }

  /**
   * Called after a screenset closes, with the session captured before it opened. It compares that
   * session with the current one to decide whether to refresh, record a new login or drop to
   * anonymous.
   */
  private Completable handleDismiss(boolean cancelled, GSSession session, String screenSet, String startPage) {
    RTILabContextUpdater contextUpdater = getInternalBridge().getContextUpdater();
    GSSession currentSession = gs.getSession();
    // Completing the pending-registration screenset clears the cached verifyLogin state
    boolean isPendingRegistration = !cancelled && screenSet != null && startPage != null
      && (screenSet.equalsIgnoreCase(gigyaPendingScreenSet) && startPage.equalsIgnoreCase(gigyaPendingStartPage));

    // The pending cache is cleared only when a pending flag was actually recorded, so other
    // successful screensets leave it untouched.
    if (isPendingRegistration && currentIsPendingRegistration) {
      saveVerifyLoginTtl(true);
    }

    if (currentSession != null && currentSession.isValid()) {
      // Same token as before the screenset means the user stayed logged in, so profile edits are
      // picked up by a forced refresh.
      if (session != null && TextUtils.equals(session.getToken(), currentSession.getToken())) {
        return refreshUser(true)
          .flatMapCompletable(userEvent -> {
            contextUpdater.dispatchUserEvent(userEvent);
            return Completable.complete();
          })
          .doOnError(throwable -> Log.w(TAG, "handleDismiss refreshUser failed for same session", throwable));
      } else {
        // A new or changed session means a fresh login; after dispatch, the verifyLogin timestamp
        // restarts its one-day window with the current pending flag.
        return refreshUser(true)
          .flatMapCompletable(userEvent -> {
            contextUpdater.dispatchUserEvent(userEvent);
            saveVerifyLoginTtl(false);
            return Completable.complete();
          })
          .doOnError(throwable -> Log.w(TAG, "handleDismiss refreshUser failed for new session", throwable));
      }
    } else if (currentUser != null) {
      // The session is no longer valid but a user was known, so the logout is published as
      // anonymous.
      contextUpdater.dispatchUserEvent(UserEvent.create(UserEvent.State.ANONYMOUS));
      return Completable.complete();
    }
    return Completable.complete();
  }

  //start common loginFlow
  public Single<DismissEvent> showLogin(Map<String, ?> params) {
    // Each public show method maps config keys to a screenset and adapts the event stream through
    // dismissHandlerTransformer into one DismissEvent.
    return showScreenSet(CONFIG_GIGYA_LOGIN_SCREENSETID, CONFIG_GIGYA_LOGIN_STARTPAGE, params)
      .to(dismissHandlerTransformer);
  }

  public Single<DismissEvent> showLogin() {
    return showScreenSet(CONFIG_GIGYA_LOGIN_SCREENSETID, CONFIG_GIGYA_LOGIN_STARTPAGE, null)
      .to(dismissHandlerTransformer);
  }

  public Single<DismissEvent> showVerify(Map<String, ?> params) {
    return showScreenSet(CONFIG_GIGYA_VERIFY_SCREENSETID, CONFIG_GIGYA_VERIFY_STARTPAGE, params)
      .to(dismissHandlerTransformer);
  }

  public Single<DismissEvent> showVerify() {
    return showScreenSet(CONFIG_GIGYA_VERIFY_SCREENSETID, CONFIG_GIGYA_VERIFY_STARTPAGE, null)
      .to(dismissHandlerTransformer);
  }

  public Single<DismissEvent> showProfile(Map<String, ?> params) {
    return showScreenSet(CONFIG_GIGYA_PROFILE_SCREENSETID, CONFIG_GIGYA_PROFILE_STARTPAGE, params)
      .to(dismissHandlerTransformer);
  }

  public Single<DismissEvent> showProfile() {
    return showScreenSet(CONFIG_GIGYA_PROFILE_SCREENSETID, CONFIG_GIGYA_PROFILE_STARTPAGE, null)
      .to(dismissHandlerTransformer);
  }

  public Single<DismissEvent> showScreenSetWithParam(String startScreen, String screenSet) {
    // Takes explicit ids instead of config keys, with startScreen first and screenSet second; it
    // skips the config lookup, so it does not wait on config.
    return showScreenSetWithParameters(screenSet, startScreen, null)
      .to(dismissHandlerTransformer);
  }

  public Single<DismissEvent> showCompleteRegistrationScreenset() {
    // Its dismissal matches the configured pending-registration pair in handleDismiss, which can
    // then clear the pending flag.
    return showScreenSet(CONFIG_GIGYA_PENDING_REGISTRATION_SCREENSETID, CONFIG_GIGYA_PENDING_REGISTRATION_STARTPAGE, null)
      .to(dismissHandlerTransformer);
  }

  public Single<DismissEvent> showScreenSetWithParam(String startScreen, String screenSet, Map<String, ?> params) {
    return showScreenSetWithParameters(screenSet, startScreen, params)
      .to(dismissHandlerTransformer);
  }

  public Single<DismissEvent> showEmailVerified(Map<String, ?> params) {
    return showScreenSet(CONFIG_GIGYA_EMAIL_VERIFIED_SCREENSETID, CONFIG_GIGYA_EMAIL_VERIFIED_STARTPAGE, params)
      .to(dismissHandlerTransformer);
  }

  public Single<DismissEvent> showEmailVerified() {
    return showScreenSet(CONFIG_GIGYA_EMAIL_VERIFIED_SCREENSETID, CONFIG_GIGYA_EMAIL_VERIFIED_STARTPAGE, null)
      .to(dismissHandlerTransformer);
  }

  public Completable logout() {
    return Completable.create(emitter -> {
      if (!ready) {
        emitter.onError(new RTILabKit.NotReadyException());
        return;
      }
      // The subject fires first, so an in-flight refreshUser is cancelled before the cache is
      // cleared and cannot write the user back.
      loggedOutSubject.onNext(new Object());
      gs.logout();
      // Per SharedPreferences, putting null removes the key, so the next cache load finds no user.
      sharedPreferences.edit().putString(PREFS_USER_KEY, null).apply();
      // The anonymous event also reaches the context subscription in initialize, which clears the
      // verifyLogin cache and the fetch time.
      getInternalBridge().getContextUpdater().dispatchUserEvent(UserEvent.create(UserEvent.State.ANONYMOUS));
      emitter.onComplete();
    });
  }

  private boolean hasValidGSSession() {
    GSSession session = gs.getSession();
    return session != null && session.isValid();
  }

  /**
   * Adapts the Gigya callback API to a Single. A nonzero error code becomes a GSRequestException,
   * and tryOnError stays quiet if the subscriber is already disposed.
   */
  private Single<GSResponse> sendGSRequest(String method, GSObject params) {
    return Single.create(emitter ->
      gs.sendRequest(method, params, (methodName, response, context) -> {
        if (response.getErrorCode() != 0) {
          emitter.tryOnError(GSRequestException.create(response));
        } else {
          emitter.onSuccess(response);
        }
      }, null)
    );
  }

  /**
   * Requests the profile, data, loginIDs and preferences sections plus hometown, and stamps the
   * result with the current time, which refreshUser stores as the fetch time.
   */
  private Single<RTILabUserWithSignatureAndTtl> getUserFromGS() {
    GSObject params = new GSObject();
    params.put(
      "include", "profile, data, loginIDs, preferences");
    params.put(
      "extraProfileFields", "hometown");
    return sendGSRequest("accounts.getAccountInfo", params)
      .map((response) -> {
          Pair<RTILabUser, UserSignature> pair = parseUserWithGSAccount(response.getData());
          return RTILabUserWithSignatureAndTtl.create(pair.first, pair.second, System.currentTimeMillis());
        }
      );
  }

  @SuppressWarnings("unchecked")
  Pair<RTILabUser, UserSignature> parseUserWithGSAccount(GSObject data) {
    GSObject emptyObj = new GSObject();
    GSObject profileObj = data.getObject("profile", emptyObj);
    GSObject dataObj = data.getObject("data", emptyObj);
    GSObject identityObj = data.getObject("loginIDs", emptyObj);

    int bday = profileObj.getInt("birthDay", -1);
    int bmonth = profileObj.getInt("birthMonth", -1);
    int byear = profileObj.getInt("birthYear", -1);
    // Example: day 5, month 3 and year 1990 give "05-03-1990"; if any part is missing, birthDate
    // is null.
    String birthDate = (bday == -1 || bmonth == -1 || byear == -1) ?
      null :
      String.format(Locale.getDefault(), "%02d-%02d-%04d", bday, bmonth, byear);

    // An age of -1 means absent and maps to null in the builder.
    int age = profileObj.getInt("age", -1);
    String city = profileObj.getString("city", null);
    String hometown = profileObj.getString("hometown", null);

    RTILabUser.Builder userBuilder = RTILabUser.builder()
      .uid(data.getString("UID", null))
      .city(city)
      .hometown(hometown)
      .email(profileObj.getString("email", null))
      .username(identityObj.getString("username", null))
      .loginProvider(data.getString("loginProvider", null))
      .isVerified(data.getBool("isVerified", false))
      .isActive(data.getBool("isActive", false))
      .isLockedOut(data.getBool("isLockedOut", false))
      .isRegistered(data.getBool("isRegistered", false))
      .firstName(profileObj.getString("firstName", null))
      .lastName(profileObj.getString("lastName", null))
      .birthDate(birthDate)
      .age(age != -1 ? age : null)
      .gender(profileObj.getString("gender", null))
      .provincia(dataObj.getString("provincia", null))
      .photoURL(profileObj.getString("photoURL", null))
      .profileURL(profileObj.getString("profileURL", null))
      .thumbnailURL(profileObj.getString("thumbnailURL", null));

    // Preferences and data are converted to maps through JSON. With Gson's Object map type,
    // numeric values come back as Double, and the provincia key is removed from preferences.
    GSObject dataObject = (GSObject) data.get("data", null);
    GSObject prefObject = (GSObject) data.get("preferences", null);

    Gson gson = new Gson();
    Type type = new TypeToken<HashMap<String, Object>>() {
    }.getType();
    HashMap<String, Object> hashMap = gson.fromJson(prefObject.toJsonString(), type);
    hashMap.remove("provincia");
    userBuilder.preferences(hashMap);

    userBuilder.accountData((Map<String, Object>) gson.fromJson(dataObject.toJsonString(), type));

    // Built from top-level UID, UIDSignature and signatureTimestamp; refreshUser persists it
    // beside the user.
    UserSignature signature = UserSignature.create(
      data.getString("UID", null),
      data.getString("UIDSignature", null),
      data.getString("signatureTimestamp", null)
    );

    return Pair.create(userBuilder.build(), signature);
  }

  /**
   * Only for the "infinity" scope (any case) with a configured endpoint. It calls the endpoint
   * with scope, userId and targetEnv=mobile, installs the returned session, and runs handleDismiss
   * with no screenset, so the pending-registration clear is skipped.
   */
  public Completable notifyLogin(String scope, String userId) {
    if (!TextUtils.isEmpty(gigyaNotifyLoginEndpoint) && "infinity".equalsIgnoreCase(scope)) {
      Uri uri = Uri.parse(gigyaNotifyLoginEndpoint).buildUpon()
        .appendQueryParameter("scope", scope)
        .appendQueryParameter("userId", userId)
        .appendQueryParameter("targetEnv", "mobile")
        .build();
      Request request = new Request.Builder().url(uri.toString()).build();
      return getNewGigyaSession(okHttpClient, request)
        .flatMapCompletable(gigyaSession -> {
          gs.setSession(gigyaSession);
          // The new session is passed as the pre-dismiss session, so when gs.getSession() returns
          // it, the token comparison takes the same-session branch and refreshes without touching
          // the verifyLogin timestamp.
          return handleDismiss(false, gigyaSession, null, null);
        });
    }
    // A missing endpoint or another scope yields this error without a network call.
    return Completable.error(new GigyaNotifyLoginEndpointNotProvided());
  }

  /**
   * Success maps to false, because Rx never delivers a null response. Errors with Gigya codes
   * above 300000 propagate. Other errors resolve to a pending flag that is true only for the code
   * noted below, and that flag is saved with a fresh timestamp.
   */
  private Single<Boolean> doVerifyLogin() {
    return sendGSRequest("accounts.verifyLogin", new GSObject())
      .map(response -> {
        Log.d(TAG, "loginFlow doVerifyLogin");
        return response == null;
      })
      .onErrorResumeNext((throwable) -> {
        // Errors that are not GSRequestException keep -1 and therefore resolve to false.
        int gigyaErrorCode = -1;
        if (throwable instanceof GSRequestException) {
          gigyaErrorCode = ((GSRequestException) throwable).response().getErrorCode();
          if (gigyaErrorCode > 300000) {
            return Single.error(throwable);
          }
        }
        // 206001: account pending registration
        boolean isPendingRegistration = (gigyaErrorCode == 206001);
        currentIsPendingRegistration = isPendingRegistration;
        saveVerifyLoginTtl(false);
        return Single.just(isPendingRegistration);
      });
  }

  /**
   * Needs a known user and a session that is either absent or valid. Within the window (for
   * example, saved at T and valid until T + 86,400,000 ms) it serves the cached flag; otherwise it
   * asks the server.
   */
  public Single<Boolean> isPendingRegistration() {
    if ((currentUser != null) && (gs.getSession() == null || gs.getSession().isValid())) {
      if (verifyLoginTtl != null && verifyLoginTtl != -1
        && System.currentTimeMillis() <= verifyLoginTtlExpiration) {
        Log.d(TAG, "loginFlow cached value doVerifyLogin");
        // The callable reads the flag at subscription time, and cache replays that first value to
        // later subscribers of this Single.
        return Single.fromCallable(() -> currentIsPendingRegistration).cache();
      }
      Log.d(TAG, "isPendingRegistration loginFlow doVerify login");
      return doVerifyLogin().doAfterSuccess(pendingRegistration -> {
        currentIsPendingRegistration = pendingRegistration;
        saveVerifyLoginTtl(false);
      });
    }
    return Single.error(new NotAuthenticatedException());
  }

  /**
   * Runs the OkHttp call through the Firebase performance wrapper; disposing the Single cancels
   * the call.
   */
  private Single<GSSession> getNewGigyaSession(OkHttpClient okHttpClient, Request request) {
    return Single.create(emitter -> {
      Call call = okHttpClient.newCall(request);
      emitter.setCancellable(call::cancel);
      FirebasePerfOkHttpClient.enqueue(call, new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
          emitter.tryOnError(e);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
          Log.d(TAG, "notifyLogin onResponse" + response);
          // A non-2xx response is turned into a BackendException from its error body.
          if (!response.isSuccessful()) {
            emitter.tryOnError(parseErrorNotifyLogin(response));
          } else if (response.body() != null) {
            // A successful body must carry sessionInfo with sessionToken, sessionSecret and
            // expires_in; an empty token or secret yields a BackendException.
            JsonObject responseJson = gson.fromJson(response.body().charStream(), JsonObject.class);
            JsonObject sessionInfo = responseJson.getAsJsonObject("sessionInfo");
            if (sessionInfo != null) {
              String sessionToken = sessionInfo.get("sessionToken").getAsString();
              String sessionSecret = sessionInfo.get("sessionSecret").getAsString();
              long expiresIn = sessionInfo.get("expires_in").getAsLong();

              if (!TextUtils.isEmpty(sessionToken) && !TextUtils.isEmpty(sessionSecret)) {
                GSSession gsSession = new GSSession(sessionToken, sessionSecret, expiresIn);
                emitter.onSuccess(gsSession);
              } else {
                emitter.tryOnError(new BackendException(null, "Missing token and secret key", response.code(), null));
              }
            } else {
              emitter.tryOnError(new BackendException(null, "Missing token and secret key", response.code(), null));
            }
          } else {
            emitter.tryOnError(new BackendException(null, response.message(), response.code(), null));
          }
        }
      });
    });
  }

  /**
   * Reads errorCode and errorMessage as strings, using "" when they are absent or not primitives;
   * string() consumes the body, so it can be read only once.
   */
  private BackendException parseErrorNotifyLogin(Response response) throws IOException {
    if (response.body() != null) {
      JsonObject body = new Gson().fromJson(response.body().string(), JsonObject.class);
      JsonElement errorCode = body.get("errorCode");
      JsonElement errorMessage = body.get("errorMessage");

      return new BackendException(
        (errorCode != null && errorCode.isJsonPrimitive()) ? errorCode.getAsString() : "",
        (errorMessage != null && errorMessage.isJsonPrimitive()) ? errorMessage.getAsString() : "",
        response.code(), null);
    }
    return new BackendException(null, response.message(), response.code(), null);
  }

  /**
   * defer captures the Gigya session at subscription, before the screenset opens, so handleDismiss
   * can tell whether the token changed. singleOrError requires exactly one dismiss event, and the
   * DismissEvent is emitted only after handleDismiss completes.
   */
  private final Function<Observable<ScreenSetEvent>, Single<DismissEvent>> dismissHandlerTransformer =
    (upstream) ->
      Single.defer(
        () -> {
          GSSession session = gs.getSession();
          return upstream
            .ofType(DismissScreenSetEvent.class)
            .singleOrError()
            .flatMap((dismissScreenSetEvent -> handleDismiss(dismissScreenSetEvent.cancelled(), session,
              dismissScreenSetEvent.screenSetId(), dismissScreenSetEvent.startPage())
              .andThen(Single.just(DismissEvent.create(dismissScreenSetEvent.cancelled(), dismissScreenSetEvent.eventData(),
                dismissScreenSetEvent.screenSetId(), dismissScreenSetEvent.startPage())))));
        });

  /**
   * Signalled by notifyLogin when the endpoint is unset or the scope is not handled.
   */
  private class GigyaNotifyLoginEndpointNotProvided extends Exception {}
}
