/*
 * Encodes the forward request and its ack as field 1, the messageId as an int32 varint, and field
 * 2, the payload bytes. A zero id or empty payload is not written and reads back as that default,
 * so an id of 0 cannot be told apart from no id. writeTo and computeSerializedSize apply the same
 * skip rules so the computed size matches the bytes written.
 */
package speech.sdk;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;

import java.io.IOException;

/**
 * A push message forwarded over the watch link (/mms/push/forward_req) and its ack
 * (/mms/push/forward_ack, same messageId): the id the forwarding side stored it under, and the
 * serialized PushMessage.
 */
public interface ForwardProto {
    final class ForwardMessage extends ProtoMessage {
        public int messageId;
        public byte[] payload;

        public ForwardMessage() {
            clear();
        }

        public ForwardMessage clear() {
            messageId = 0;
            payload = ProtoUtil.EMPTY_BYTES;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // A negative id is written as a sign-extended varint of ten bytes.
            if (messageId != 0) {
                output.writeInt32(1, messageId);
            }
            if (payload.length != 0) {
                output.writeBytes(2, payload);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (messageId != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(1, messageId);
            }
            if (payload.length != 0) {
                size += CodedOutputByteBufferNano.computeBytesSize(2, payload);
            }
            return size;
        }

        @Override
        public ForwardMessage mergeFrom(ProtoInputReader input) throws IOException {
            while (true) {
                // Tag 8 is field 1 as a varint (1*8+0); 18 is field 2 length-delimited (2*8+2); 0
                // means end of input.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8:
                        messageId = input.readInt32();
                        break;
                    case 18:
                        payload = input.readBytes();
                        break;
                    default:
                        // On false, parsing stops and returns the message as read so far.
                        if (!ProtoUtil.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        public static ForwardMessage parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            // Parses into a fresh message; malformed bytes throw
            // InvalidProtocolBufferNanoException.
            return ProtoMessage.mergeFrom(new ForwardMessage(), data);
        }
    }
}
