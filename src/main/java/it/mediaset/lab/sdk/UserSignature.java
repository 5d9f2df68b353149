package it.mediaset.lab.sdk;

import androidx.annotation.Nullable;

/**
 * The sign-in service's signature of a user's uid, with the time it was made.
 */
public abstract class UserSignature {

  public static UserSignature create(String userUid, String signature, @Nullable String signatureTimestamp) {
    return new AutoValue_UserSignature(userUid, signature, signatureTimestamp);
  }

  public abstract String userUid();

  public abstract String signature();

  @Nullable
  public abstract String signatureTimestamp();
}
