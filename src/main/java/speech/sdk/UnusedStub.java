/*
 * Declares an empty final class with no fields or methods.
 */
package speech.sdk;

public final class UnusedStub {}
