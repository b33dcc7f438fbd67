/*
 * Defines the hand-written protobuf messages and a device-type enum. Each message writes itself in
 * writeTo, reports its length in computeSerializedSize, which must count exactly the fields that
 * writeTo writes, and parses in mergeFrom by reading tags until the input ends.
 * TicAssistantRequest nests BindInfo and UnbindInfo as length-delimited fields 1 and 2, and
 * TicAssistantResponse carries one boolean. Each builder fills a single instance and returns that
 * same instance from build.
 */
package com.torsazo.companion;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;

import java.io.IOException;

import speech.sdk.ProtoInputReader;
import speech.sdk.ProtoMessage;
import speech.sdk.ProtoUtil;

/**
 * The bind service's protobuf messages (speech.sdk.BindApi): a request carries the watch bound to
 * the account (BindInfo) or the watch unbound (UnbindInfo); the response says whether it was done.
 * Built through builders, as DeviceBinder builds them.
 */
public interface ConstantsProto {
    enum DeviceType {
        /**
         * getNumber gives the value sent as BindInfo field 3; a parsed deviceType stays a plain
         * int, so a number with no constant here is kept as it is.
         */
        UNKNOWN_DEVICE(0), TIC_WATCH(1);

        private final int number;

        DeviceType(int number) {
            this.number = number;
        }

        public int getNumber() {
            return number;
        }
    }

    /**
     * String fields start as "" and the setters turn null into "", so writeTo is never given a
     * null string.
     */
    final class BindInfo extends ProtoMessage {
        public String wwid = "";
        public String deviceId = "";
        public int deviceType;
        public String deviceName = "";
        public String model = "";
        public String bluetoothAddress = "";

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            /**
             * build returns this same object rather than a copy, so a setter called after build
             * changes the message that was already handed out.
             */
            private final BindInfo info = new BindInfo();

            public Builder setWwid(String value) {
                info.wwid = value == null ? "" : value;
                return this;
            }

            public Builder setDeviceId(String value) {
                info.deviceId = value == null ? "" : value;
                return this;
            }

            public Builder setDeviceType(DeviceType value) {
                // value must not be null, since getNumber is called on it.
                info.deviceType = value.getNumber();
                return this;
            }

            public Builder setDeviceName(String value) {
                info.deviceName = value == null ? "" : value;
                return this;
            }

            public Builder setModel(String value) {
                info.model = value == null ? "" : value;
                return this;
            }

            public Builder setBluetoothAddress(String value) {
                info.bluetoothAddress = value == null ? "" : value;
                return this;
            }

            public BindInfo build() {
                return info;
            }
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // Every field is written, empty or zero ones included; an all-default BindInfo still
            // takes 12 bytes, two per field (one tag byte and one length or value byte).
            output.writeString(1, wwid);
            output.writeString(2, deviceId);
            output.writeInt32(3, deviceType);
            output.writeString(4, deviceName);
            output.writeString(5, model);
            output.writeString(6, bluetoothAddress);
        }

        @Override
        protected int computeSerializedSize() {
            // Must list the same fields and numbers as writeTo; computeMessageSize in
            // TicAssistantRequest relies on it for the nested message's length prefix.
            return CodedOutputByteBufferNano.computeStringSize(1, wwid)
                    + CodedOutputByteBufferNano.computeStringSize(2, deviceId)
                    + CodedOutputByteBufferNano.computeInt32Size(3, deviceType)
                    + CodedOutputByteBufferNano.computeStringSize(4, deviceName)
                    + CodedOutputByteBufferNano.computeStringSize(5, model)
                    + CodedOutputByteBufferNano.computeStringSize(6, bluetoothAddress);
        }

        @Override
        public BindInfo mergeFrom(ProtoInputReader input) throws IOException {
            while (true) {
                // A tag is the field number shifted left three bits with the wire type in the low
                // bits: 10 is field 1 of type 2 (a length-delimited string), 24 is field 3 of type
                // 0 (a varint), 34 is field 4 of type 2. Zero means the input has ended.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        wwid = input.readString();
                        break;
                    case 18:
                        deviceId = input.readString();
                        break;
                    case 24:
                        deviceType = input.readInt32();
                        break;
                    case 34:
                        deviceName = input.readString();
                        break;
                    case 42:
                        model = input.readString();
                        break;
                    case 50:
                        bluetoothAddress = input.readString();
                        break;
                    default:
                        // Unknown tags go to ProtoUtil.parseUnknownField; when it returns false,
                        // parsing stops and the fields read so far are kept.
                        if (!ProtoUtil.parseUnknownField(input, tag)) {
                            return this;
                        }
                }
            }
        }
    }

    final class UnbindInfo extends ProtoMessage {
        public String deviceId = "";

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final UnbindInfo info = new UnbindInfo();

            public Builder setDeviceId(String value) {
                info.deviceId = value == null ? "" : value;
                return this;
            }

            public UnbindInfo build() {
                return info;
            }
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            output.writeString(1, deviceId);
        }

        @Override
        protected int computeSerializedSize() {
            return CodedOutputByteBufferNano.computeStringSize(1, deviceId);
        }

        @Override
        public UnbindInfo mergeFrom(ProtoInputReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                // The same tag scheme as BindInfo: 10 is field 1, a length-delimited string.
                if (tag == 0) {
                    return this;
                } else if (tag == 10) {
                    deviceId = input.readString();
                } else if (!ProtoUtil.parseUnknownField(input, tag)) {
                    return this;
                }
            }
        }
    }

    /**
     * Holds a bind, an unbind, or both; a null member is left out of the encoding entirely.
     */
    final class TicAssistantRequest extends ProtoMessage {
        public BindInfo bindInfo;
        public UnbindInfo unbindInfo;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static TicAssistantRequest parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            // Parses into a fresh instance, so nothing carries over between calls.
            return ProtoMessage.mergeFrom(new TicAssistantRequest(), data);
        }

        public static final class Builder {
            private final TicAssistantRequest request = new TicAssistantRequest();

            public Builder setBindInfo(BindInfo value) {
                request.bindInfo = value;
                return this;
            }

            public Builder setUnbindInfo(UnbindInfo value) {
                request.unbindInfo = value;
                return this;
            }

            public TicAssistantRequest build() {
                return request;
            }
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (bindInfo != null) {
                output.writeMessage(1, bindInfo);
            }
            if (unbindInfo != null) {
                output.writeMessage(2, unbindInfo);
            }
        }

        @Override
        protected int computeSerializedSize() {
            // An absent member adds nothing; a present one counts its tag, its length prefix and
            // its body.
            return (bindInfo == null ? 0 : CodedOutputByteBufferNano.computeMessageSize(1, bindInfo))
                    + (unbindInfo == null ? 0 : CodedOutputByteBufferNano.computeMessageSize(2, unbindInfo));
        }

        @Override
        public TicAssistantRequest mergeFrom(ProtoInputReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) {
                    return this;
                } else if (tag == 10) {
                    // A new BindInfo for each occurrence, so if field 1 appears twice, the later
                    // one replaces the earlier instead of merging with it.
                    bindInfo = new BindInfo();
                    input.readMessage(bindInfo);
                } else if (tag == 18) {
                    unbindInfo = new UnbindInfo();
                    input.readMessage(unbindInfo);
                } else if (!ProtoUtil.parseUnknownField(input, tag)) {
                    return this;
                }
            }
        }
    }

    final class TicAssistantResponse extends ProtoMessage {
        public boolean ok;

        /**
         * False both when the server said no and when the field was missing from the bytes, since
         * ok defaults to false.
         */
        public boolean getOk() {
            return ok;
        }

        public static TicAssistantResponse parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return ProtoMessage.mergeFrom(new TicAssistantResponse(), data);
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // Written even when false, so an encoded response is never empty: 2 bytes, tag 8 and
            // then 0 or 1.
            output.writeBool(1, ok);
        }

        @Override
        protected int computeSerializedSize() {
            return CodedOutputByteBufferNano.computeBoolSize(1, ok);
        }

        @Override
        public TicAssistantResponse mergeFrom(ProtoInputReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) {
                    return this;
                } else if (tag == 8) {
                    ok = input.readBool();
                } else if (!ProtoUtil.parseUnknownField(input, tag)) {
                    return this;
                }
            }
        }
    }
}
