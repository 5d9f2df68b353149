/*
 * Empty common supertype of every typed event a screen-set stream emits.
 */
package it.mediaset.lab.login.kit.internal.screenset;

public abstract class ScreenSetEvent {
}
