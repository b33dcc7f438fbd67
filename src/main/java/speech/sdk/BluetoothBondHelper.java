package speech.sdk;

public class BluetoothBondHelper {
}
