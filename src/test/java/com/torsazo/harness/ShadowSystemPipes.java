package com.torsazo.harness;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ParcelFileDescriptor.createPipe on a pipe of the host's kernel (a named pipe, unlinked once both
 * ends are open), as Android's is: a read waits for the writer's bytes and meets end of file only
 * when the write end is closed. Robolectric's is one temporary file opened twice, where a read
 * that comes before the writer's first write ends at once, with no bytes.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowSystemPipes extends ShadowParcelFileDescriptor {
    private static final File FOLDER;
    private static final AtomicInteger pipes = new AtomicInteger();

    static {
        try {
            FOLDER = Files.createTempDirectory("pipes").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static ParcelFileDescriptor[] createPipe() throws IOException {
        File fifo = new File(FOLDER, "pipe" + pipes.incrementAndGet());
        try {
            if (new ProcessBuilder("mkfifo", fifo.getPath()).inheritIO().start().waitFor() != 0) {
                throw new IOException("no pipe " + fifo);
            }
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
        try {
            // the write end is opened for reading too (a RandomAccessFile has no write-only mode),
            // so that neither open waits for the other end
            ParcelFileDescriptor write = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
            return new ParcelFileDescriptor[]{ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY), write};
        } finally {
            fifo.delete();
        }
    }
}
