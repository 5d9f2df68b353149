/*
 * Wraps a required response in a checked exception whose equality and hash depend only on that
 * response, so two instances built from equal responses compare equal whatever their stack traces.
 */
package it.mediaset.lab.login.kit;

import com.gigya.socialize.GSResponse;

import java.util.Objects;

final class AutoValue_GSRequestException extends GSRequestException {

  private final GSResponse response;

  AutoValue_GSRequestException(final GSResponse response) {
    // A null response fails here with a NullPointerException naming it, so response(), equals and
    // hashCode never see null.
    Objects.requireNonNull(response, "Null response");
    this.response = response;
  }

  @Override
  GSResponse response() {
    return response;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof GSRequestException) {
      GSRequestException that = (GSRequestException) o;
      return (this.response.equals(that.response()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.response.hashCode();
    return h$;
  }

}
