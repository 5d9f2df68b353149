/*
 * Public value type pairing a user with a signature and an account-info time-to-live. create
 * passes its arguments unchanged to the concrete implementation, which applies no null or range
 * checks.
 */
package it.mediaset.lab.login.kit;

import it.mediaset.lab.sdk.RTILabUser;
import it.mediaset.lab.sdk.UserSignature;

public abstract class RTILabUserWithSignatureAndTtl {
    static RTILabUserWithSignatureAndTtl create(RTILabUser user, UserSignature signature, long accountInfoTtl) {
        return new AutoValue_RTILabUserWithSignatureAndTtl(user, signature, accountInfoTtl);
    }

    public abstract RTILabUser user();

    public abstract UserSignature signature();

    public abstract long accountInfoTtl();
}
