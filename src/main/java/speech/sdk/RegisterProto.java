/*
 * Serializes and parses RegisterRequest in protobuf wire format with the nano runtime: fields
 * equal to their defaults are skipped on write, sizes are computed by the same rules, and parsing
 * fills fields by tag until the input ends.
 */
package speech.sdk;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;

import java.io.IOException;

/**
 * What PushService posts to the push registration server: the device, register (0) or
 * unregister (1), the app's package and, when registering, its user name.
 */
public interface RegisterProto {
    final class RegisterRequest extends ProtoMessage {
        public String deviceId;
        public int type;
        public String packageName;
        public String userName;

        public RegisterRequest() {
            clear();
        }

        /**
         * Resets every field to its default; cachedSize -1 marks the size as not yet computed.
         */
        public RegisterRequest clear() {
            deviceId = "";
            type = 0;
            packageName = "";
            userName = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // Empty strings and 0 are defaults and are left off the wire, so a register request
            // (type 0) carries no type field and reads back as 0.
            if (!deviceId.equals("")) {
                output.writeString(1, deviceId);
            }
            if (type != 0) {
                output.writeInt32(2, type);
            }
            if (!packageName.equals("")) {
                output.writeString(3, packageName);
            }
            if (!userName.equals("")) {
                output.writeString(4, userName);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Must skip exactly the fields writeTo skips, or the cached size would not match the
            // bytes written.
            int size = super.computeSerializedSize();
            if (!deviceId.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(1, deviceId);
            }
            if (type != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(2, type);
            }
            if (!packageName.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(3, packageName);
            }
            if (!userName.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(4, userName);
            }
            return size;
        }

        @Override
        public RegisterRequest mergeFrom(ProtoInputReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    // Tag 0 means the input is exhausted.
                    case 0:
                        return this;
                    // A tag is the field number shifted left three bits plus the wire type: field
                    // 1 as a length-delimited string gives 1*8+2 = 10, field 2 as a varint gives
                    // 16, fields 3 and 4 give 26 and 34.
                    case 10:
                        deviceId = input.readString();
                        break;
                    case 16:
                        type = input.readInt32();
                        break;
                    case 26:
                        packageName = input.readString();
                        break;
                    case 34:
                        userName = input.readString();
                        break;
                    default:
                        // Unknown fields are skipped; parsing stops when the skip reports false.
                        if (!ProtoUtil.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        public static RegisterRequest parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return ProtoMessage.mergeFrom(new RegisterRequest(), data);
        }
    }
}
