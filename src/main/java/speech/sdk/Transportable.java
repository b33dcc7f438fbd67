/*
 * Declares no methods; implementing types gain no behaviour from it.
 */
package speech.sdk;

public interface Transportable {
}
