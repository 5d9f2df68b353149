/*
 * Immutable value holding a user, its signature and an account-info time-to-live. It is compared
 * field by field. User and signature may be null: equals matches them null-safely and hashCode
 * counts a null as zero.
 */
package it.mediaset.lab.login.kit;

import it.mediaset.lab.sdk.RTILabUser;
import it.mediaset.lab.sdk.UserSignature;

final class AutoValue_RTILabUserWithSignatureAndTtl extends RTILabUserWithSignatureAndTtl {

  private final RTILabUser user;
  private final UserSignature signature;
  private final long accountInfoTtl;

  AutoValue_RTILabUserWithSignatureAndTtl(
      final RTILabUser user,
      final UserSignature signature,
      final long accountInfoTtl) {
    // No checks are applied, so either reference may be stored as null and the ttl may be any
    // long, including negative.
    this.user = user;
    this.signature = signature;
    this.accountInfoTtl = accountInfoTtl;
  }

  @Override
  public RTILabUser user() {
    return user;
  }

  @Override
  public UserSignature signature() {
    return signature;
  }

  @Override
  public long accountInfoTtl() {
    return accountInfoTtl;
  }

  @Override
  public String toString() {
    return "RTILabUserWithSignatureAndTtl{"
        + "user=" + user + ", "
        + "signature=" + signature + ", "
        + "accountInfoTtl=" + accountInfoTtl
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RTILabUserWithSignatureAndTtl) {
      RTILabUserWithSignatureAndTtl that = (RTILabUserWithSignatureAndTtl) o;
      // Compares against any RTILabUserWithSignatureAndTtl through its accessors rather than only
      // this concrete class, so another implementation with the same three values counts as equal.
      return ((this.user == null) ? (that.user() == null) : this.user.equals(that.user()))
           && ((this.signature == null) ? (that.signature() == null) : this.signature.equals(that.signature()))
           && (this.accountInfoTtl == that.accountInfoTtl());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (user == null) ? 0 : this.user.hashCode();
    h$ *= 1000003;
    h$ ^= (signature == null) ? 0 : this.signature.hashCode();
    h$ *= 1000003;
    // Folds the long into the int hash by XORing its high half onto its low half, and the compound
    // assignment keeps only the low 32 bits. A ttl of 3600 adds 3600, while 4294967301 (2^32 + 5)
    // adds 1 ^ 5 = 4.
    h$ ^= (this.accountInfoTtl >>> 32) ^ this.accountInfoTtl;
    return h$;
  }

}
