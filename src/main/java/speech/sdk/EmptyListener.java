/*
 * ApiListener implementation that declares no members of its own.
 */
package speech.sdk;

public final class EmptyListener
  implements ApiListener
{
}
