package speech.sdk;

public class BluetoothUtils {
}
