/*
 * Records one timestamped event of a voice session as a protobuf-nano message: session type, time,
 * event type and an optional byte payload, in fields 1 to 4. Unlike NetworkState, writeTo always
 * emits the three numeric fields, even when they are zero; only the payload is conditional.
 * readFrom accepts session types 0 to 8 and event types 0 to 20, and keeps the previous value for
 * anything else.
 */
package speech.sdk;

import com.google.protobuf.nano.CodedOutputByteBufferNano;

import java.io.IOException;
import java.util.Arrays;

public final class SessionEvent extends ProtoMessage {
    /**
     * Shared zero-length array handed out by emptyArray. It is volatile so that a thread seeing it
     * non-null also sees the fully built array.
     */
    private static volatile SessionEvent[] emptyArrayCache;
    public int sessionType;
    public long timestamp;
    public int eventType;
    public byte[] data;

    @Override
    public ProtoMessage mergeFrom(ProtoInputReader reader) throws IOException {

        return readFrom(reader);
    }

    public static SessionEvent[] emptyArray() {
        // Double-checked: the outer test avoids taking ProtoLocks.LOCK once the array exists, and
        // the inner test stops two racing threads from each creating one.
        if (emptyArrayCache == null) {
            synchronized (ProtoLocks.LOCK) {
                if (emptyArrayCache == null) {
                    emptyArrayCache = new SessionEvent[0];
                }
            }
        }
        return emptyArrayCache;
    }
    public SessionEvent() {
        clear();
    }
    public SessionEvent clear() {
        sessionType = 0;
        timestamp = 0L;
        eventType = 0;
        // The payload starts as the shared empty array. writeTo compares against it by content
        // with Arrays.equals, so any zero-length payload is omitted.
        data = ProtoUtil.EMPTY_BYTES;
        cachedSize = -1;
        return this;
    }
    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        output.writeInt32(1, sessionType);
        output.writeInt64(2, timestamp);
        output.writeInt32(3, eventType);
        if (!Arrays.equals(data, ProtoUtil.EMPTY_BYTES)) {
            output.writeBytes(4, data);
        }
        super.writeTo(output);
    }
    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        size += CodedOutputByteBufferNano.computeInt32Size(1, sessionType);
        size += CodedOutputByteBufferNano.computeInt64Size(2, timestamp);
        size += CodedOutputByteBufferNano.computeInt32Size(3, eventType);
        // Must mirror writeTo's payload condition so the size matches the bytes written.
        if (!Arrays.equals(data, ProtoUtil.EMPTY_BYTES)) {
            size += CodedOutputByteBufferNano.computeBytesSize(4, data);
        }
        return size;
    }
    public SessionEvent readFrom(
            ProtoInputReader input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 8: {
                    int value = input.readInt32();
                    // Values outside 0 to 8 are consumed from the input but dropped, and
                    // sessionType keeps what it held (0 after clear). For example, a stored 9
                    // leaves it unchanged.
                    switch (value) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            sessionType = value;
                            break;
                    }
                    break;
                }
                case 16: {
                    timestamp = input.readInt64();
                    break;
                }
                case 24: {
                    int value = input.readInt32();
                    // The same filter applies to event types, accepting 0 to 20.
                    switch (value) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                            eventType = value;
                            break;
                    }
                    break;
                }
                // Tag 34 is field 4 with wire type 2, length-delimited: (4 << 3) | 2 = 34.
                case 34: {
                    data = input.readBytes();
                    break;
                }
                default: {
                    // An unknown field that skipField cannot step over ends parsing with the
                    // fields read so far.
                    if (!ProtoUtil.skipField(input, tag)) {
                        return this;
                    }
                    break;
                }
            }
        }
    }
}
