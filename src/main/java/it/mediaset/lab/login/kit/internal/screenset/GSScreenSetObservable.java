/*
 * Turns a Gigya screen-set plugin dialog into an RxJava stream of ScreenSetEvent values. Each
 * subscription must happen on the main thread; it creates a Listener that serves both as the
 * observer's disposable and as the dialog's plugin and dialog listener. Plugin callbacks are
 * parsed by event name into typed events and emitted, while a dismiss emits a
 * DismissScreenSetEvent and completes. The Listener keeps the last fragment it saw, so disposing
 * closes the dialog, and a callback arriving after disposal dismisses its fragment instead of
 * emitting.
 */
package it.mediaset.lab.login.kit.internal.screenset;

import android.util.Log;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.android.GSAPI;
import com.gigya.socialize.android.GSPluginFragment;
import com.gigya.socialize.android.event.GSDialogListener;
import com.gigya.socialize.android.event.GSPluginListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.MainThreadDisposable;

import it.mediaset.lab.sdk.internal.Preconditions;

import java.util.HashMap;
import java.util.Map;

public class GSScreenSetObservable extends Observable<ScreenSetEvent> {

    static final String TAG = "GSScreenSetObservable";

    final GSObject params;
    final String screenSetId;
    final String startPage;

    public GSScreenSetObservable(GSObject params, String screenSetId, String startPage) {
        this.params = params;
        this.screenSetId = screenSetId;
        this.startPage = startPage;
    }

    @Override
    protected void subscribeActual(Observer<? super ScreenSetEvent> observer) {
        // If the main-thread check fails, no listener is made and no dialog opens.
        if (!Preconditions.checkMainThread(observer)) {
            return;
        }

        final Listener listener = new Listener(observer, screenSetId, startPage);
        // The observer gets the listener before the dialog opens, so it can dispose early and
        // every later callback then sees isDisposed.
        observer.onSubscribe(listener);
        // The same listener is passed twice, receiving plugin events and dialog dismissals alike.
        GSAPI.getInstance().showPluginDialog("accounts.screenSet", params, listener, listener);
    }

    static final class Listener extends MainThreadDisposable implements GSPluginListener, GSDialogListener {
        private final Observer<? super ScreenSetEvent> observer;
        private final String screenSetId;
        private final String startPage;
        /**
         * Last fragment seen by checkDispose; onDispose uses it to close the dialog, and it stays
         * null until the first callback.
         */
        GSPluginFragment lastFragment;

        Listener(Observer<? super ScreenSetEvent> observer, String screenSetId, String startPage) {
            this.observer = observer;
            this.screenSetId = screenSetId;
            this.startPage = startPage;
        }

        @Override
        protected void onDispose() {
            tryDismiss(lastFragment);
            lastFragment = null;
        }

        @Override
        public void onLoad(GSPluginFragment fragment, GSObject event) {
            Log.v(TAG, "GSPlugin onLoad " + event.toJsonString());
            // onLoad is the only callback that checks disposal before delegating; onError and
            // onEvent rely on the check inside tryDispatchEvent.
            if (checkDispose(fragment)) return;

            tryDispatchEvent(fragment, event);
        }

        @Override
        public void onError(GSPluginFragment fragment, GSObject event) {
            Log.v(TAG, "GSPlugin onEvent error " + event.toJsonString());
            tryDispatchEvent(fragment, event);
        }

        @Override
        public void onEvent(GSPluginFragment fragment, GSObject event) {
            Log.v(TAG, "GSPlugin onEvent " + event.toJsonString());
            tryDispatchEvent(fragment, event);
        }

        @Override
        public void onDismiss(boolean wasCancelled, GSObject event) {
            Log.v(TAG, "GSPlugin onEvent dismiss wasCancelled" + wasCancelled);
            // After disposal nothing is emitted, so a dismiss triggered by tryDismiss with
            // cancelled true and null data reaches the observer only while still subscribed.
            if (!isDisposed()) {
                java.lang.reflect.Type mapType = new TypeToken<HashMap<String, Object>>() {
                }.getType();
                // The anonymous TypeToken keeps the generic map type for Gson; a null event gives
                // null eventData, and JSON numbers become Double values.
                final Map<String, ?> eventData = event != null ? new Gson().fromJson(event.toJsonString(), mapType) : null;
                observer.onNext(DismissScreenSetEvent.create(wasCancelled, eventData, screenSetId, startPage));
                // A dismiss always ends the stream right after its event.
                observer.onComplete();
            }
        }

        void tryDispatchEvent(GSPluginFragment fragment, GSObject event) {
            if (checkDispose(fragment)) return;

            // Any Throwable from parsing or from the observer's onNext is routed to onError.
            try {
                observer.onNext(parseScreenSetEvent(event));
            } catch (Throwable t) {
                observer.onError(t);
                // The error ends the stream: disposing closes the dialog and drops later events.
                dispose();
            }
        }

        /**
         * Maps the eventName key to a typed event, reading each type's fields by key with null or
         * false when missing. For example, eventName hide with reason r gives
         * HideScreenSetEvent(r). A null event, a missing eventName or an unlisted name all fall
         * through to UnknownScreenSetEvent wrapping the raw event.
         */
        static ScreenSetEvent parseScreenSetEvent(GSObject event) {
            ScreenSetEvent screenSetEvent = null;
            String eventName = event != null ? event.getString("eventName", null) : null;
            if (eventName != null) {
                switch (eventName) {
                    case "afterScreenLoad":
                        screenSetEvent = AfterScreenLoadScreenSetEvent.create(event.getString("currentScreen", null));
                        break;
                    case "afterSubmit":
                        screenSetEvent = AfterSubmitScreenSetEvent.create(event.getString("screen", null), event.getString("form", null), event.get("response", null));
                        break;
                    case "beforeScreenLoad":
                        screenSetEvent = BeforeScreenLoadScreenSetEvent.create(event.getString("currentScreen", null), event.getString("nextScreen", null));
                        break;
                    case "beforeSubmit":
                        screenSetEvent = BeforeSubmitScreenSetEvent.create(event.getString("screen", null), event.getString("form", null), event.get("formData", null), event.getString("nextScreen", null));
                        break;
                    case "beforeValidation":
                        screenSetEvent = BeforeValidationScreenSetEvent.create(event.getString("screen", null), event.getString("form", null), event.get("formData", null));
                        break;
                    case "error":
                        screenSetEvent = ErrorScreenSetEvent.create(event.getString("screen", null), event.getString("form", null), event.get("response", null));
                        break;
                    case "fieldChanged":
                        screenSetEvent = FieldChangedScreenSetEvent.create(event.getString("screen", null), event.getString("form", null), event.getString("field", null), event.getBool("isValid", false), event.getString("value", null));
                        break;
                    case "hide":
                        screenSetEvent = HideScreenSetEvent.create(event.getString("reason", null));
                        break;
                    case "submit":
                        screenSetEvent = SubmitScreenSetEvent.create(event.getString("screen", null), event.getString("form", null), event.get("formModel", null));
                        break;
                    case "load":
                        screenSetEvent = LoadScreenSetEvent.create();
                        break;
                }
            }
            return screenSetEvent != null ? screenSetEvent : UnknownScreenSetEvent.create(event);
        }

        /**
         * dismissAllowingStateLoss closes the dialog even after the host state is saved; the
         * fragment's dismiss listener is then called by hand with cancelled true and no data.
         */
        static void tryDismiss(GSPluginFragment fragment) {
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
                if (fragment.getOnDismissListener() != null) {
                    fragment.getOnDismissListener().onDismiss(true, null);
                }
            }
        }


        /**
         * Returns true when disposed, after dismissing the given fragment; otherwise records it so
         * a later disposal can close it.
         */
        boolean checkDispose(GSPluginFragment fragment) {
            if (isDisposed()) {
                tryDismiss(fragment);
                lastFragment = null;
                return true;
            }
            else {
                this.lastFragment = fragment;
                return false;
            }
        }

    }

}
