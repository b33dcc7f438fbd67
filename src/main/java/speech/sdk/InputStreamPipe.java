/*
 * Turns an InputStream into a ParcelFileDescriptor that other code can read. The constructor
 * creates an OS pipe. getReadDescriptor starts a thread that copies the stream into the write end
 * in 4 KB chunks, then closes the stream and the write end so the reader sees end-of-file. If pipe
 * creation throws or returns null, both descriptors stay null and getReadDescriptor returns null
 * without copying.
 */
package speech.sdk;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamPipe {
    private ParcelFileDescriptor readDescriptor;
    private ParcelFileDescriptor writeDescriptor;
    private final InputStream input;

    /**
     * Throws IllegalArgumentException for a null stream. Pipe failures are only logged, leaving
     * the descriptors null.
     */
    public InputStreamPipe(InputStream input) {
        if (input == null) {
            throw new IllegalArgumentException("inputStream cannot be null");
        }
        this.input = input;
        ParcelFileDescriptor[] pipeFd = null;
        try {
            pipeFd = ParcelFileDescriptor.createPipe();
            if (pipeFd == null) {
                readDescriptor = null;
                writeDescriptor = null;
                return;
            }
        } catch (IOException e) {
            Log.e("FdWrapper", "create a pipe fail ", e);
            readDescriptor = null;
            writeDescriptor = null;
            return;
        }
        readDescriptor = pipeFd[0];
        writeDescriptor = pipeFd[1];
    }

    /**
     * Returns the read end at once while the copy runs on its own thread, so the reader may block
     * until data arrives.
     */
    public ParcelFileDescriptor getReadDescriptor() {
        new Thread() {
            @Override
            public void run() {
                if (writeDescriptor == null) {
                    return;
                } else {
                    ParcelFileDescriptor.AutoCloseOutputStream output = null;
                    try {
                        // AutoCloseOutputStream closes writeDescriptor when it is closed, which is
                        // what signals end-of-file to the reader.
                        output = new ParcelFileDescriptor.AutoCloseOutputStream(writeDescriptor);
                        byte[] buffer = new byte[4 * 1024];
                        int length;
                        // Ends when read returns -1 at end of stream. A read that returns 0 also
                        // ends the loop.
                        while ((length = input.read(buffer, 0, buffer.length)) > 0) {
                            output.write(buffer, 0, length);
                        }
                        output.flush();
                    } catch (IOException e) {
                        Log.e("FdWrapper", "write to pipe fail ", e);
                    } finally {
                        try {
                            input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            output.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.start();
        return readDescriptor;
    }
}
