/*
 * Lets a caller obtain, as a Single, a refreshed user signature.
 */
package it.mediaset.lab.sdk;

import io.reactivex.Single;

public interface UserAuthHandler {
    Single<UserSignature> refreshUserSignature();
}
