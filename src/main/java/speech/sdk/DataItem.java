/*
 * Freezable data item addressed by a Uri, holding a byte payload and a map of named assets.
 */
package speech.sdk;

import android.net.Uri;

import com.torsazo.android.common.data.Freezable;

import java.util.Map;

public interface DataItem extends Freezable<DataItem>, DataEvent2 {
    Map<String, AssetEntry> getAssets();

    byte[] getData();

    Uri getUri();
}
