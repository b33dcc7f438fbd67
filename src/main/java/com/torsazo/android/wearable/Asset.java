/*
 * Value object that holds exactly one of bytes, a digest, a file descriptor or a uri, chosen by
 * the factory that made it. Each factory rejects null with IllegalArgumentException and leaves the
 * other three fields null. Equality and hashing cover all four fields, with the bytes compared by
 * content.
 */
package com.torsazo.android.wearable;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.util.Arrays;

/**
 * Binary content attached to a data item: given as bytes, a file descriptor or a uri, and known
 * by its digest once stored.
 */
public class Asset {
    private byte[] data;
    private String digest;
    private ParcelFileDescriptor fd;
    private Uri uri;

    private Asset(byte[] data, String digest, ParcelFileDescriptor fd, Uri uri) {
        this.data = data;
        this.digest = digest;
        this.fd = fd;
        this.uri = uri;
    }

    public static Asset createFromBytes(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("Asset data cannot be null");
        }
        return new Asset(data, null, null, null);
    }

    public static Asset createFromFd(ParcelFileDescriptor fd) {
        if (fd == null) {
            throw new IllegalArgumentException("Asset fd cannot be null");
        }
        return new Asset(null, null, fd, null);
    }

    public static Asset createFromRef(String digest) {
        if (digest == null) {
            throw new IllegalArgumentException("Asset digest cannot be null");
        }
        return new Asset(null, digest, null, null);
    }

    public static Asset createFromUri(Uri uri) {
        if (uri == null) {
            throw new IllegalArgumentException("Asset uri cannot be null");
        }
        return new Asset(null, null, null, uri);
    }

    public byte[] getData() {
        return data;
    }

    public String getDigest() {
        return digest;
    }

    public ParcelFileDescriptor getFd() {
        return fd;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Asset)) {
            return false;
        }
        Asset other = (Asset) o;
        // Arrays.equals compares the bytes by content and treats two null arrays as equal, so two
        // assets made from the same digest are equal.
        return Arrays.equals(data, other.data) && equal(digest, other.digest)
                && equal(fd, other.fd) && equal(uri, other.uri);
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // deepHashCode hashes the byte array by its content, which matches Arrays.equals in
        // equals, so equal assets hash alike.
        return Arrays.deepHashCode(new Object[]{data, digest, fd, uri});
    }

    @Override
    public String toString() {
        // Only the fields that are set are shown, with the byte array reduced to its length; for
        // example, a 3-byte asset prints its hash followed by size=3.
        return "Asset[@" + Integer.toHexString(hashCode())
                + (digest != null ? ", " + digest : "")
                + (data != null ? ", size=" + data.length : "")
                + (fd != null ? ", fd=" + fd : "")
                + (uri != null ? ", uri=" + uri : "") + "]";
    }
}
