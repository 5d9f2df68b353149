package it.mediaset.lab.sdk.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Keeps the activity in the foreground, so a kit can show a dialog on it.
 */
public final class RxActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private static RxActivityLifecycleCallbacks instance;

    private final BehaviorSubject<Activity> resumed = BehaviorSubject.create();

    public static synchronized RxActivityLifecycleCallbacks getInstance(Context context) {
        if (instance == null) {
            instance = new RxActivityLifecycleCallbacks();
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    /**
     * The resumed activity now, if any, then each one resumed later; a finishing one is skipped.
     */
    public Observable<Activity> getActivity() {
        return resumed.filter(activity -> !activity.isFinishing());
    }

    @Override public void onActivityResumed(Activity activity) { resumed.onNext(activity); }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override public void onActivityStarted(Activity activity) {}

    @Override public void onActivityPaused(Activity activity) {}

    @Override public void onActivityStopped(Activity activity) {}

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override public void onActivityDestroyed(Activity activity) {}
}
