package speech.sdk;

import android.net.Uri;

import java.util.Map;

/**
 * The readable content of a data item: uri, payload and assets. DataItem adds freezing.
 */
public interface DataEvent2 {
    Map<String, AssetEntry> getAssets();

    byte[] getData();

    Uri getUri();
}
