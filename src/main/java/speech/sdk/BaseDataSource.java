/*
 * Empty abstract base type that RawResourceDataSource extends.
 */
package speech.sdk;

public abstract class BaseDataSource {
}
