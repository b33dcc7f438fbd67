/*
 * Exposes an asset as a readable ParcelFileDescriptor: it opens the asset stream and hands it to
 * InputStreamPipe, whose thread copies the bytes into the pipe while the caller reads.
 */
package speech.sdk;

import android.content.res.Resources;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

public class AssetFileDescriptorProvider extends BaseDataSource {
    private final Resources resources;
    private final String assetPath;

    public AssetFileDescriptorProvider(Resources resources, String assetPath) {
        this.resources = resources;
        this.assetPath = assetPath;
    }

    /**
     * Returns null when InputStreamPipe could not create its pipe.
     */
    public ParcelFileDescriptor openFileDescriptor() throws IOException {
        InputStream inputStream = openAssetStream();
        InputStreamPipe inputStreamPipe = new InputStreamPipe(inputStream);
        return inputStreamPipe.getReadDescriptor();
    }

    private InputStream openAssetStream() throws IOException {
        return resources.getAssets().open(assetPath);
    }
}
