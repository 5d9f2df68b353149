/*
 * Holds the SDK's shared user state in BehaviorSubjects, which replay their last value to new
 * subscribers, and exposes them only as read-only streams; the nested Updater is the write side.
 * dispatchUserEvent pushes a user event only when the state or profile changed, and then pushes
 * that event's signature on every call. userSignature() filters on a volatile flag so that
 * signature values are held back while the user event is being delivered. refreshUserSignature and
 * tokenState delegate to handlers that must be registered on the updater before they are called.
 */
package it.mediaset.lab.sdk;

import android.content.Context;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.BehaviorSubject;

import java.util.List;

public class RTILabContext {
    /**
     * Write side, built with a back-reference to this context; RTILabSDK hands it to
     * InternalBridge.
     */
    final RTILabContextUpdater updater;

    final BehaviorSubject<UserEvent> userSubject;

    final BehaviorSubject<Optional<UserSignature>> userSignatureSubject;
    // Disabled while a user event is being emitted, so that userSignature()
    // subscribers don't receive the previous signature again
    volatile boolean userSignatureSubjectEnabled;

    final BehaviorSubject<List<String>> dmpCampaignIdsSubject;

    public RTILabContext() {
        updater = new RTILabContext.Updater(this);

        userSubject = BehaviorSubject.create();

        userSignatureSubject = BehaviorSubject.create();
        userSignatureSubjectEnabled = true;

        dmpCampaignIdsSubject = BehaviorSubject.create();
    }

    public Observable<UserEvent> user() {
        return userSubject;
    }

    public Observable<Optional<UserSignature>> userSignature() {
        // The flag is checked as each value passes, not at subscription; a subscriber that joins
        // while it is false misses the replayed signature but receives the one pushed at the end
        // of dispatchUserEvent.
        return userSignatureSubject.filter(it -> userSignatureSubjectEnabled);
    }

    public Single<UserSignature> refreshUserSignature() {
        // If no UserAuthHandler was registered on the updater, the getter returns null and this
        // call throws a NullPointerException.
        return updater.getUserAuthHandler().refreshUserSignature();
    }

    public Single<TokenState> tokenState(final TokenState tokenState) {
        return updater.getOVPAuthHandler().tokenState(tokenState);
    }

    public Single<String> deviceId() {
        // Reads the app context from the SDK singleton, so this throws IllegalStateException if
        // RTILabSDK.with(...) has not been called yet.
        final Context context = RTILabSDK.singleton().appContext;
        return RTILabSDK.getDeviceId(context);
    }

    public Observable<List<String>> dmpCampaignIds() {
        return dmpCampaignIdsSubject;
    }

    static final class Updater implements RTILabContextUpdater {
        final RTILabContext context;
        UserAuthHandler userAuthHandler;
        OVPAuthHandler ovpAuthHandler;

        Updater(final RTILabContext context) {
            this.context = context;
        }

        @Override
        public void dispatchUserEvent(final UserEvent event) {
            final UserEvent lastEvent = context.userSubject.getValue();

            // Emits when there is no earlier event, when the state differs (compared by
            // reference), or when the earlier profile is non-null and not equal to the new one.
            if (
                    null == lastEvent ||
                            (lastEvent.state() != event.state() || (null != lastEvent.profile() && !lastEvent.profile().equals(event.profile())))
            ) {
                context.userSignatureSubjectEnabled = false;

                context.userSubject.onNext(event);
            }

            // Set back on whether or not a user event was emitted, so that the signature pushed
            // next always reaches userSignature() subscribers.
            context.userSignatureSubjectEnabled = true;

            // A null signature becomes an empty Optional, because a BehaviorSubject cannot carry
            // null values.
            context.userSignatureSubject.onNext(Optional.ofNullable(event.lastProfileChangedSignature()));
        }

        @Override
        public void setDmpCampaignIds(final List<String> dmpCampaignIds) {
            context.dmpCampaignIdsSubject.onNext(dmpCampaignIds);
        }

        @Override
        public void setUserAuthHandler(final UserAuthHandler handler) {
            // Each handler can be set once: a second call throws, even with the same handler, and
            // nothing clears it.
            if (null != userAuthHandler)
                throw new IllegalStateException("Must initialize one time the User handler");

            userAuthHandler = handler;
        }

        @Override
        public void setOVPAuthHandler(final OVPAuthHandler handler) {

            if (null != ovpAuthHandler)
                throw new IllegalStateException("Must initialize one time the OvpAuth handler");

            ovpAuthHandler = handler;
        }

        @Override
        public UserAuthHandler getUserAuthHandler() {
            return userAuthHandler;
        }

        @Override
        public OVPAuthHandler getOVPAuthHandler() {
            return ovpAuthHandler;
        }
    }
}
