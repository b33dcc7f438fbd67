/*
 * Opens a raw resource, found by name in a given package or in a default package, as a readable
 * file descriptor. openDescriptor resolves the identifier, opens the stream and wraps it in an
 * InputStreamPipe, then returns the pipe's read end.
 */
package speech.sdk;

import android.content.res.Resources;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

public class RawResourceDataSource extends BaseDataSource {
    private final String defaultPackage;
    private final String packageName;
    private final Resources resources;
    private final String resourceName;

    public RawResourceDataSource(Resources resources, String defaultPackage, String packageName, String resourceName) {
        this.resources = resources;
        this.defaultPackage = defaultPackage;
        this.packageName = packageName;
        this.resourceName = resourceName;
    }

    private InputStream openRawStream() throws IOException {
        String packageName = this.packageName;
        // A null packageName falls back to defaultPackage.
        if (packageName == null) {
            packageName = this.defaultPackage;
        }
        int resourceId = this.resources.getIdentifier(this.resourceName, "raw", packageName);
        // getIdentifier returns 0 when no match exists; that case becomes an IOException naming
        // the resource and package.
        if (resourceId != 0) {
            return this.resources.openRawResource(resourceId);
        }
        throw new IOException("raw resource load Failed " + this.resourceName + " in package " + packageName);
    }

    public ParcelFileDescriptor openDescriptor() throws IOException {
        return new InputStreamPipe(openRawStream()).getReadDescriptor();
    }
}
