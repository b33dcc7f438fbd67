/*
 * Contract for getting bytes by length and for reading a record count from a DataInputStream.
 */
package speech.sdk;

import java.io.DataInputStream;
import java.io.IOException;

public interface BinaryReader {
    byte[] readBytes(int length);

    int readRecordCount(DataInputStream dataInputStream) throws IOException;
}
