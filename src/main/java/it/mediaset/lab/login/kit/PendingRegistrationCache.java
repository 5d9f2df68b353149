package it.mediaset.lab.login.kit;

/**
 * The verifyLogin answer kept in the kit's preferences: when it was asked, and what it said.
 */
final class PendingRegistrationCache {
  private final long verifyLoginTtl;
  private final boolean isPendingRegistration;

  private PendingRegistrationCache(long verifyLoginTtl, boolean isPendingRegistration) {
    this.verifyLoginTtl = verifyLoginTtl;
    this.isPendingRegistration = isPendingRegistration;
  }

  static PendingRegistrationCache create(long verifyLoginTtl, boolean isPendingRegistration) {
    return new PendingRegistrationCache(verifyLoginTtl, isPendingRegistration);
  }

  long verifyLoginTtl() { return verifyLoginTtl; }

  boolean isPendingRegistration() { return isPendingRegistration; }
}
