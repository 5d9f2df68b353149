/*
 * Checked exception with no message, code or cause of its own.
 */
package it.mediaset.lab.sdk;

public class NotAuthenticatedException extends Exception {}
