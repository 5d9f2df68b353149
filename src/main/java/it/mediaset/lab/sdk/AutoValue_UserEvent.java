/*
 * Value implementation of UserEvent that holds a required state, an optional profile and an
 * optional last profile-changed signature. equals and hashCode go through the accessors, so an
 * instance is equal to any UserEvent that has the same three values.
 */
package it.mediaset.lab.sdk;

import androidx.annotation.Nullable;

import java.util.Objects;

final class AutoValue_UserEvent extends UserEvent {

  private final UserEvent.State state;
  @Nullable
  private final RTILabUser profile;
  @Nullable
  private final UserSignature lastProfileChangedSignature;

  AutoValue_UserEvent(
      UserEvent.State state,
      @Nullable RTILabUser profile,
      @Nullable UserSignature lastProfileChangedSignature) {
    // A null state throws NullPointerException with the message Null state; profile and signature
    // may be null.
    Objects.requireNonNull(state, "Null state");
    this.state = state;
    this.profile = profile;
    this.lastProfileChangedSignature = lastProfileChangedSignature;
  }

  @Override
  public UserEvent.State state() {
    return state;
  }

  @Nullable
  @Override
  public RTILabUser profile() {
    return profile;
  }

  @Nullable
  @Override
  public UserSignature lastProfileChangedSignature() {
    return lastProfileChangedSignature;
  }

  @Override
  public String toString() {
    return "UserEvent{"
        + "state=" + state() + ", "
        + "profile=" + profile() + ", "
        + "lastProfileChangedSignature=" + lastProfileChangedSignature()
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any UserEvent, not only this class. A null field matches only another null field.
    if (o instanceof UserEvent) {
      UserEvent that = (UserEvent) o;
      return (this.state().equals(that.state()))
           && (this.profile() == null ? that.profile() == null : this.profile().equals(that.profile()))
           && (this.lastProfileChangedSignature() == null ? that.lastProfileChangedSignature() == null : this.lastProfileChangedSignature().equals(that.lastProfileChangedSignature()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each field multiplies by 1000003 and XORs in the field's hash, using 0
    // for null, with int overflow wrapping. For example, with state hash s and both optional
    // fields null, the result is ((1000003 ^ s) * 1000003) * 1000003.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.state().hashCode();
    h$ *= 1000003;
    h$ ^= (profile() == null) ? 0 : this.profile().hashCode();
    h$ *= 1000003;
    h$ ^= (lastProfileChangedSignature() == null) ? 0 : this.lastProfileChangedSignature().hashCode();
    return h$;
  }

}
