/*
 * Holds one network snapshot (state, type, subtype) as a protobuf-nano message with three int32
 * fields numbered 1 to 3. writeTo and computeSerializedSize emit and measure the same fields, so
 * they must stay in step. readFrom, reached through mergeFrom, decodes the fields back from a
 * ProtoInputReader.
 */
package speech.sdk;

import com.google.protobuf.nano.CodedOutputByteBufferNano;

import java.io.IOException;

public final class NetworkState extends ProtoMessage {
    public int state;
    public int type;
    public int subtype;

    @Override
    public ProtoMessage mergeFrom(ProtoInputReader reader) throws IOException {

        return readFrom(reader);
    }

    public NetworkState() {
        clear();
    }
    public NetworkState clear() {
        state = 0;
        type = 0;
        subtype = 0;
        // Resets the inherited cachedSize to -1 after the fields are reset.
        cachedSize = -1;
        return this;
    }
    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        // Zero values are left out of the output; a reader that sees no field 1 keeps the default
        // 0, so the value still round-trips.
        if (state != 0) {
            output.writeInt32(1, state);
        }
        if (type != 0) {
            output.writeInt32(2, type);
        }
        if (subtype != 0) {
            output.writeInt32(3, subtype);
        }
        super.writeTo(output);
    }
    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Each condition here must match the one in writeTo, or the reported size will differ from
        // the bytes actually written.
        if (state != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, state);
        }
        if (type != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(2, type);
        }
        if (subtype != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(3, subtype);
        }
        return size;
    }
    public NetworkState readFrom(
            ProtoInputReader input) throws IOException {
        while (true) {
            int tag = input.readTag();
            // Tags combine field number and wire type as (field << 3) | type, so field 2 as a
            // varint gives (2 << 3) | 0 = 16. A tag of 0 ends parsing.
            switch (tag) {
                case 0:
                    return this;
                case 8: {
                    state = input.readInt32();
                    break;
                }
                case 16: {
                    type = input.readInt32();
                    break;
                }
                case 24: {
                    subtype = input.readInt32();
                    break;
                }
                default: {
                    // Unknown fields are skipped; if skipField reports false, parsing stops and
                    // the fields read so far are kept.
                    if (!ProtoUtil.skipField(input, tag)) {
                        return this;
                    }
                    break;
                }
            }
        }
    }
}
