/*
 * Turns one token state into another, delivered later as a Single.
 */
package it.mediaset.lab.sdk;

import io.reactivex.Single;

public interface OVPAuthHandler {
    Single<TokenState> tokenState(TokenState tokenState);
}
