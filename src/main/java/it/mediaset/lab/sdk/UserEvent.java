package it.mediaset.lab.sdk;

import androidx.annotation.Nullable;

/**
 * A change of the signed-in user: anonymous, or logged in with a profile and its signature.
 */
public abstract class UserEvent {

  public enum State { ANONYMOUS, LOGGED_IN }

  public static UserEvent create(State state) {
    return new AutoValue_UserEvent(state, null, null);
  }

  public static UserEvent create(State state, @Nullable RTILabUser profile, @Nullable UserSignature lastProfileChangedSignature) {
    return new AutoValue_UserEvent(state, profile, lastProfileChangedSignature);
  }

  public abstract State state();

  @Nullable
  public abstract RTILabUser profile();

  @Nullable
  public abstract UserSignature lastProfileChangedSignature();
}
