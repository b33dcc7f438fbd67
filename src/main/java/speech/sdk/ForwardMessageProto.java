/*
 * Serializes a hub message as protocol buffer fields 1 to 4, the three strings and the data bytes,
 * with the nano protobuf writer. Fields at their default, an empty string or empty array, are not
 * written and read back as that default, so writeTo and computeSerializedSize test the same
 * conditions. mergeFrom reads tags until end of input; a repeated field keeps its last value.
 */
package speech.sdk;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;

import java.io.IOException;

/**
 * What travels through the message hub: sender and receiver device ids, the path that picks
 * the processor, and the data.
 */
public interface ForwardMessageProto {
    final class ForwardMessage extends ProtoMessage {
        public String sender;
        public String receiver;
        public String path;
        public byte[] data;

        public ForwardMessage() {
            // clear sets every field to a non-null default, which writeTo and
            // computeSerializedSize rely on when they call equals and length.
            clear();
        }

        public ForwardMessage clear() {
            sender = "";
            receiver = "";
            path = "";
            data = ProtoUtil.EMPTY_BYTES;
            // -1 marks the cached size as not yet computed.
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // Fields must not be null: equals and length would throw NullPointerException here.
            if (!sender.equals("")) {
                output.writeString(1, sender);
            }
            if (!receiver.equals("")) {
                output.writeString(2, receiver);
            }
            if (!path.equals("")) {
                output.writeString(3, path);
            }
            if (data.length != 0) {
                output.writeBytes(4, data);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Each term must match a write in writeTo, or a buffer sized from this result will not
            // fit the bytes written.
            int size = super.computeSerializedSize();
            if (!sender.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(1, sender);
            }
            if (!receiver.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(2, receiver);
            }
            if (!path.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(3, path);
            }
            if (data.length != 0) {
                size += CodedOutputByteBufferNano.computeBytesSize(4, data);
            }
            return size;
        }

        @Override
        public ForwardMessage mergeFrom(ProtoInputReader input) throws IOException {
            while (true) {
                // A tag is the field number shifted left by 3 plus the wire type: 10 is field 1
                // length-delimited (1*8+2), 18 field 2, 26 field 3, 34 field 4; 0 means end of
                // input.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        sender = input.readString();
                        break;
                    case 18:
                        receiver = input.readString();
                        break;
                    case 26:
                        path = input.readString();
                        break;
                    case 34:
                        data = input.readBytes();
                        break;
                    default:
                        // Other tags are skipped; when parseUnknownField returns false, parsing
                        // stops and the message read so far is returned.
                        if (!ProtoUtil.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        public static ForwardMessage parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            // Parses into a fresh message; malformed bytes surface as
            // InvalidProtocolBufferNanoException.
            return ProtoMessage.mergeFrom(new ForwardMessage(), data);
        }
    }
}
