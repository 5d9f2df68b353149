package it.mediaset.lab.sdk;

/**
 * Marks a kit that refreshes user signatures itself.
 */
public interface UserSignatureRefresher {}
