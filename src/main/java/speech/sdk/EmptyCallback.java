/*
 * ApiCallback implementation with no members of its own, for places that need a callback object.
 */
package speech.sdk;

public final class EmptyCallback
  implements ApiCallback
{
}
