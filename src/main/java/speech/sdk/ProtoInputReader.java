/*
 * Wraps a nano CodedInputByteBufferNano so ProtoMessage subclasses read their fields through one
 * type. ProtoUtil reaches the wrapped buffer through the package-private field. Several readers
 * exist twice under different names but make the same call.
 */
package speech.sdk;

import com.google.protobuf.nano.CodedInputByteBufferNano;

import java.io.IOException;

/**
 * Reads the fields of a protobuf message from its wire bytes.
 */
public final class ProtoInputReader {
    /**
     * Package-private so ProtoUtil can pass it to WireFormatNano.
     */
    final CodedInputByteBufferNano input;

    public ProtoInputReader(CodedInputByteBufferNano input) {
        this.input = input;
    }

    /**
     * Reads the whole array, starting at its first byte.
     */
    public static ProtoInputReader newInstance(byte[] data) {
        return new ProtoInputReader(CodedInputByteBufferNano.newInstance(data));
    }

    /**
     * The next field's tag (field number << 3 | wire type), 0 at the end of the input.
     */
    public int readTag() throws IOException {
        return input.readTag();
    }

    public String readString() throws IOException {
        return input.readString();
    }

    public byte[] readBytes() throws IOException {
        return input.readBytes();
    }

    public boolean readBool() throws IOException {
        return input.readBool();
    }

    public int readInt32() throws IOException {
        return input.readInt32();
    }

    /**
     * Same call as readInt32.
     */
    public int readInt() throws IOException {
        return input.readInt32();
    }

    public long readInt64() throws IOException {
        return input.readInt64();
    }

    /**
     * Same call as readInt64.
     */
    public long readLong() throws IOException {
        return input.readInt64();
    }

    public long readFixed64() throws IOException {
        return input.readFixed64();
    }

    public double readDouble() throws IOException {
        return input.readDouble();
    }

    public float readFloat() throws IOException {
        return input.readFloat();
    }

    /**
     * Reads a length-prefixed nested message. The buffer calls the message's
     * mergeFrom(CodedInputByteBufferNano), which ProtoMessage routes back to a new reader.
     */
    public void readMessage(ProtoMessage message) throws IOException {
        input.readMessage(message);
    }
}
