/*
 * Contract with one method that runs an action from a parameter string and returns an untyped
 * result.
 */
package speech.sdk;

public interface ActionResolver {
    Object execute(String params);
}
