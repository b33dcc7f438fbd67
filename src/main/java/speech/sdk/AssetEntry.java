/*
 * Freezable handle to an asset, giving its data-item key and its id.
 */
package speech.sdk;

import com.torsazo.android.common.data.Freezable;

public interface AssetEntry extends Freezable<AssetEntry> {
    String getDataItemKey();

    String getId();
}
