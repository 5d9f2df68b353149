/*
 * Checked exception type carrying a response. create builds the concrete implementation, which
 * rejects a null response.
 */
package it.mediaset.lab.login.kit;

import com.gigya.socialize.GSResponse;

abstract class GSRequestException extends Exception {

  static GSRequestException create(final GSResponse response) {
    return new AutoValue_GSRequestException(response);
  }

  abstract GSResponse response();

}
