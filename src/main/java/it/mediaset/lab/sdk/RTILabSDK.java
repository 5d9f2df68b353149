/*
 * Builds one process-wide SDK instance, creating the shared RTILabContext, an InternalBridge
 * around its updater, and an AnalyticsBridge that fans each hit out to every kit implementing
 * AnalyticsInterface. Kit classes are instantiated by reflection in argument order and initialized
 * one by one, and getKit then looks them up by class. The static kit map is filled during
 * construction, so with(...) must have succeeded before getKit or dispatchAnalytics are used.
 * Static helpers also expose the device id and the advertising id as Rx Singles.
 */
package it.mediaset.lab.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import io.reactivex.Single;

import it.mediaset.lab.sdk.internal.RxActivityLifecycleCallbacks;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * This is the entry point for using the Mediaset Lab Platform SDK.
 */
public class RTILabSDK {

    @SuppressLint("StaticFieldLeak")
    static volatile RTILabSDK singleton;

    @SafeVarargs
    public static RTILabSDK with(final Context context, final RTILabConfigResolver configResolver, final Class<? extends RTILabKit>... kitClasses) {

        // Double-checked locking on the volatile field: after the first successful call, later
        // calls return the existing instance and ignore their arguments, including different kit
        // classes.
        if (singleton == null) {
            synchronized (RTILabSDK.class) {
                if (singleton == null) {
                    singleton = new RTILabSDK(context, configResolver, kitClasses);
                }
            }
        }

        return singleton;
    }

    static RTILabSDK singleton() {

        if (singleton == null) {
            throw new IllegalStateException("Must initialize RTILabSDK by calling with(...)");
        }

        return singleton;
    }

    public static RTILabContext getRTILabContext() {
        return singleton().rtiLabContext;
    }

    private final RTILabContext rtiLabContext;
    private final RTILabConfigResolver configResolver;
    private final InternalBridge internalBridge;
    private final AnalyticsBridge analyticsBridge;
    final Context appContext;

    private static Map<Class<? extends RTILabKit>, RTILabKit> kits;

    RTILabSDK(final Context context, final RTILabConfigResolver configResolver, final Class<? extends RTILabKit>... kitClasses) {

        rtiLabContext = new RTILabContext();

        if (null == context) {
            throw new IllegalArgumentException("context must not be null");
        }

        // The application context is stored instead of the passed context, because the static
        // singleton keeps this object for the life of the process.
        this.appContext = context.getApplicationContext();

        boolean userSignatureProviderEnabled = false;

        // The first kit class that implements UserSignatureRefresher is enough; the resulting flag
        // is passed to InternalBridge.
        for (final Class<? extends RTILabKit> kitClass : kitClasses) {
            if (UserSignatureRefresher.class.isAssignableFrom(kitClass)) {
                Log.d("RTILabSdk", "RTILabSDK hasUserSignatureRefresher: " + kitClass.getCanonicalName());
                userSignatureProviderEnabled = true;
                break;
            }
        }

        final OkHttpClient okHttpClient = new  OkHttpClient();

        internalBridge = new InternalBridge(rtiLabContext.updater, userSignatureProviderEnabled,okHttpClient);

        analyticsBridge = new AnalyticsBridge() {
            @Override
            public void trackAnalytics(final AnalyticsHit analyticsHit) {
                RTILabSDK.this.dispatchAnalytics(analyticsHit);
            }

            @Override
            public void trackAnalytics(final AnalyticsHitType type, final String name, final Map<String,?> params) {
                RTILabSDK.this.dispatchAnalytics(type, name, params);
            }
        };

        // Called only to create the lifecycle-callbacks instance for the app context; the returned
        // value is not used.
        RxActivityLifecycleCallbacks.getInstance(appContext);

        if (null == configResolver) {
            throw new IllegalArgumentException("configResolver must not be null");
        }

        this.configResolver = configResolver;

        if (null == kitClasses || 0 == kitClasses.length) {
            throw new IllegalArgumentException(" specify at least one RTILabKit class.");
        }

        // Set before the kits are built so that kit constructors and initialize() can reach the
        // SDK through singleton(); with(...) then assigns the same object again.
        singleton = this;

        kits = new HashMap<>(kitClasses.length);

        for (final Class<? extends RTILabKit> kitClass : kitClasses) {
            // A class listed twice is built and initialized only once.
            if (kits.containsKey(kitClass)) continue;

            final RTILabKit kit;

            // Any failure, such as a missing constructor or an exception in initialize(), is
            // rethrown unchecked. Kits after the failing one are not built, and the singleton is
            // cleared so that a retry builds the SDK again.
            try {
                // Every kit must declare a constructor with exactly these four parameter types; it
                // need not be public, because setAccessible is called.
                final Constructor constructor = kitClass.getDeclaredConstructor(Context.class, RTILabConfigResolver.class, InternalBridge.class, AnalyticsBridge.class);
                constructor.setAccessible(true);
                kit = (RTILabKit) constructor.newInstance(appContext, configResolver, internalBridge, analyticsBridge);

                kit.initialize();

                // A kit is stored only after initialize() returns without throwing.
                kits.put(kitClass, kit);

            } catch (Exception e) {
                singleton = null;
                throw new RuntimeException(e);
            }
        }
    }

    public static <T extends RTILabKit> T getKit(final Class<T> kitClass) {
        // Called only so that it throws when the SDK was never built; the unchecked cast below
        // matches because each kit is stored under its own class.
        singleton();
        RTILabKit kit = kits.get(kitClass);

        if (null == kit) {
            throw new IllegalStateException(kitClass.getSimpleName() + " not initialized. Have you added it to RTILabSDK.with(...)?");
        }

        return (T) kit;
    }

    public void dispatchAnalytics(final AnalyticsHitType type, final String name, final Map<String,?> params) {

        // Iterates in HashMap order, so kits do not necessarily receive hits in the order they
        // were passed to with(...).
        for (final RTILabKit kit : kits.values()) {

            if (kit instanceof AnalyticsInterface) {
                ((AnalyticsInterface) kit).trackAnalytics(type, name, params);
            }
        }
    }

    public void dispatchAnalytics(final AnalyticsHit analyticsHit) {

        for (final RTILabKit kit : kits.values()) {

            if (kit instanceof AnalyticsInterface) {
                ((AnalyticsInterface) kit).trackAnalytics(analyticsHit);
            }
        }
    }

    public static Single<String> getDeviceId(final Context context) {
        // Keeps only the androidId field of the shared provider's device data.
        return SharedDeviceIdProvider.getInstance(context).deviceId().map(data -> data.androidId());
    }

    public static Single<Optional<String>> getAdvertisingId(final Context context) {
        // AdvertisingIdClient must not run on the main thread, so the caller has to subscribe on a
        // background scheduler; errors thrown by the lookup reach onError, and limited ad tracking
        // yields an empty Optional.
        return Single.fromCallable(() -> {
            final AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);

            return Optional.ofNullable(
                    (!advertisingIdInfo.isLimitAdTrackingEnabled()) ? advertisingIdInfo.getId() : null);
        });
    }
}
