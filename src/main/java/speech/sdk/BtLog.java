/*
 * Logger subclass adding nothing; the Bluetooth classes log through this type.
 */
package speech.sdk;

public class BtLog extends Logger {
}
