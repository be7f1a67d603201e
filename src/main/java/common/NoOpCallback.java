/*
 * Callback implementation with no members of its own, serving as a do-nothing default.
 */
package common;

public final class NoOpCallback implements Callback {

}
