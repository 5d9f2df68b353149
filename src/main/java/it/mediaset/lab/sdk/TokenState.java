package it.mediaset.lab.sdk;

/**
 * The state of a video platform token, as the OVP auth handler reports it.
 */
public interface TokenState {}
