/*
 * Holds one push message as a nano protobuf with seven fields. writeTo and computeSerializedSize
 * apply the same skip-default conditions, so the cached size matches the bytes written. mergeFrom
 * dispatches on each tag (field number << 3 | wire type) until the input ends.
 */
package speech.sdk;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;

import java.io.IOException;

/**
 * A push message as the push server sends it: the target app and user, the message id, the
 * content for the app, when it expires (0: never), whether the phone forwards it to the watch,
 * and whether it came forwarded.
 */
public interface PushProto {
    final class PushMessage extends ProtoMessage {
        public String packageName;
        public String targetUser;
        public String messageId;
        public String content;
        public long expiresAt;
        public boolean needForward;
        public boolean isForward;

        public PushMessage() {
            clear();
        }

        /**
         * Resets every field to its protobuf default and invalidates the cached size. The
         * constructor relies on this for its initial state.
         */
        public PushMessage clear() {
            packageName = "";
            targetUser = "";
            messageId = "";
            content = "";
            expiresAt = 0L;
            needForward = false;
            isForward = false;
            // -1 marks the serialized size as not yet computed.
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // Fields equal to their default are not written. A reader gets the same value back
            // through clear(), so nothing is lost.
            if (!packageName.equals("")) {
                output.writeString(1, packageName);
            }
            if (!targetUser.equals("")) {
                output.writeString(2, targetUser);
            }
            if (!messageId.equals("")) {
                output.writeString(3, messageId);
            }
            if (!content.equals("")) {
                output.writeString(4, content);
            }
            if (expiresAt != 0L) {
                output.writeInt64(5, expiresAt);
            }
            if (needForward) {
                output.writeBool(6, needForward);
            }
            if (isForward) {
                output.writeBool(7, isForward);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Each condition here must mirror writeTo's, or the computed size would disagree with
            // the bytes written.
            int size = super.computeSerializedSize();
            if (!packageName.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(1, packageName);
            }
            if (!targetUser.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(2, targetUser);
            }
            if (!messageId.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(3, messageId);
            }
            if (!content.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(4, content);
            }
            if (expiresAt != 0L) {
                size += CodedOutputByteBufferNano.computeInt64Size(5, expiresAt);
            }
            if (needForward) {
                size += CodedOutputByteBufferNano.computeBoolSize(6, needForward);
            }
            if (isForward) {
                size += CodedOutputByteBufferNano.computeBoolSize(7, isForward);
            }
            return size;
        }

        @Override
        public PushMessage mergeFrom(ProtoInputReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    // Tag 0 marks the end of the input.
                    case 0:
                        return this;
                    // 10 is field 1 with wire type 2 (length-delimited): 1 << 3 | 2. Tags 18, 26
                    // and 34 are fields 2 to 4 in the same way.
                    case 10:
                        packageName = input.readString();
                        break;
                    case 18:
                        targetUser = input.readString();
                        break;
                    case 26:
                        messageId = input.readString();
                        break;
                    case 34:
                        content = input.readString();
                        break;
                    // 40 is field 5 with wire type 0 (varint): 5 << 3 | 0. Tags 48 and 56 are
                    // fields 6 and 7.
                    case 40:
                        expiresAt = input.readInt64();
                        break;
                    case 48:
                        needForward = input.readBool();
                        break;
                    case 56:
                        isForward = input.readBool();
                        break;
                    default:
                        // Unknown fields are skipped. A false return, given for an end-group tag,
                        // stops parsing.
                        if (!ProtoUtil.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        /**
         * Starts from a fresh message so absent fields keep their defaults. Malformed bytes raise
         * InvalidProtocolBufferNanoException.
         */
        public static PushMessage parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return ProtoMessage.mergeFrom(new PushMessage(), data);
        }
    }
}
