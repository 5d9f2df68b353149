/*
 * Value implementation of UserSignature that holds a required user uid, a required signature and
 * an optional timestamp string. equals and hashCode compare all three through their accessors, so
 * an instance matches any UserSignature that carries the same values.
 */
package it.mediaset.lab.sdk;

import androidx.annotation.Nullable;

import java.util.Objects;

final class AutoValue_UserSignature extends UserSignature {

  private final String userUid;
  private final String signature;
  @Nullable
  private final String signatureTimestamp;

  AutoValue_UserSignature(
      String userUid,
      String signature,
      @Nullable String signatureTimestamp) {
    // userUid is checked before signature, and the first null throws NullPointerException naming
    // that field; signatureTimestamp may be null.
    Objects.requireNonNull(userUid, "Null userUid");
    this.userUid = userUid;
    Objects.requireNonNull(signature, "Null signature");
    this.signature = signature;
    this.signatureTimestamp = signatureTimestamp;
  }

  @Override
  public String userUid() {
    return userUid;
  }

  @Override
  public String signature() {
    return signature;
  }

  @Nullable
  @Override
  public String signatureTimestamp() {
    return signatureTimestamp;
  }

  @Override
  public String toString() {
    return "UserSignature{"
        + "userUid=" + userUid() + ", "
        + "signature=" + signature() + ", "
        + "signatureTimestamp=" + signatureTimestamp()
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof UserSignature) {
      UserSignature that = (UserSignature) o;
      return (this.userUid().equals(that.userUid()))
           && (this.signature().equals(that.signature()))
           && (this.signatureTimestamp() == null ? that.signatureTimestamp() == null : this.signatureTimestamp().equals(that.signatureTimestamp()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same multiply-by-1000003-then-XOR scheme as UserEvent, field by field in
    // declaration order, with 0 for a null timestamp, so reordering the fields changes the hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.userUid().hashCode();
    h$ *= 1000003;
    h$ ^= this.signature().hashCode();
    h$ *= 1000003;
    h$ ^= (signatureTimestamp() == null) ? 0 : this.signatureTimestamp().hashCode();
    return h$;
  }

}
