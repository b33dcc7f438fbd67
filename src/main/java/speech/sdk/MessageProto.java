/*
 * Defines three nano protobuf messages: a device description made of eight string fields, a
 * location with six strings and two doubles, and an envelope that nests both alongside a type
 * string, a status, a byte payload, a boolean and a text message. Each class follows one cycle:
 * clear sets defaults, writeTo and computeSerializedSize skip default-valued fields under
 * identical conditions, and readFrom maps wire tags back to fields until tag 0 or a declined
 * unknown field. Envelope's readFrom creates its nested DeviceInfo and LocationMessage on demand
 * and passes them to input.readMessage.
 */
package speech.sdk;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;

import java.io.IOException;
import java.util.Arrays;

public interface MessageProto {
  /**
   * Eight string fields numbered 1 to 8 in declaration order; each is written only when non-empty,
   * and each must be non-null because writeTo calls equals on it.
   */
  final class DeviceInfo extends ProtoSerializer {

    public String model;
    public String osVersion;
    public String appVersion;
    public String imei;
    public String language;
    public String timezone;
    public String locale;
    public String deviceId;

    @Override
    public ProtoSerializer mergeFrom(ProtoInputReader input) throws IOException {
      return readFrom(input);
    }

    public DeviceInfo() {
      clear();
    }

    /**
     * Sets every string to the empty string so the equals checks in writeTo and
     * computeSerializedSize never meet null, and resets cachedSize to -1.
     */
    public MessageProto.DeviceInfo clear() {
      this.model = "";
      this.osVersion = "";
      this.appVersion = "";
      this.imei = "";
      this.language = "";
      this.timezone = "";
      this.locale = "";
      this.deviceId = "";
      this.cachedSize = -1;
      return this;
    }

    /**
     * Emits fields in ascending number order before the base class output; a field left empty
     * produces no bytes, so a decoder leaves it at its default.
     */
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
      if (!this.model.equals("")) {
        output.writeString(1, this.model);
      }
      if (!this.osVersion.equals("")) {
        output.writeString(2, this.osVersion);
      }
      if (!this.appVersion.equals("")) {
        output.writeString(3, this.appVersion);
      }
      if (!this.imei.equals("")) {
        output.writeString(4, this.imei);
      }
      if (!this.language.equals("")) {
        output.writeString(5, this.language);
      }
      if (!this.timezone.equals("")) {
        output.writeString(6, this.timezone);
      }
      if (!this.locale.equals("")) {
        output.writeString(7, this.locale);
      }
      if (!this.deviceId.equals("")) {
        output.writeString(8, this.deviceId);
      }
      super.writeTo(output);
    }

    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (!this.model.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(1, this.model);
      }
      if (!this.osVersion.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(2, this.osVersion);
      }
      if (!this.appVersion.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(3, this.appVersion);
      }
      if (!this.imei.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(4, this.imei);
      }
      if (!this.language.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(5, this.language);
      }
      if (!this.timezone.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(6, this.timezone);
      }
      if (!this.locale.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(7, this.locale);
      }
      if (!this.deviceId.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(8, this.deviceId);
      }
      return size;
    }

    /**
     * Unknown tags go to ProtoUtil.parseUnknownField; if it returns false, the loop stops and the
     * partly filled DeviceInfo is returned.
     */
    public MessageProto.DeviceInfo readFrom(ProtoInputReader input) throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0: {
            return this;
          }
          default: {
            if (!ProtoUtil.parseUnknownField(input, tag)) {
              return this;
            }
          }
          break;
          // String tags are (field << 3) | 2, giving 10, 18, 26 and so on up to 66 for fields 1 to
          // 8; a repeated tag overwrites the earlier string.
          case 10: {
            this.model = input.readString();
            break;
          }
          case 18: {
            this.osVersion = input.readString();
            break;
          }
          case 26: {
            this.appVersion = input.readString();
            break;
          }
          case 34: {
            this.imei = input.readString();
            break;
          }
          case 42: {
            this.language = input.readString();
            break;
          }
          case 50: {
            this.timezone = input.readString();
            break;
          }
          case 58: {
            this.locale = input.readString();
            break;
          }
          case 66: {
            this.deviceId = input.readString();
            break;
          }
        }
      }
    }

    /**
     * Parses a whole byte array into a fresh DeviceInfo, throwing
     * InvalidProtocolBufferNanoException on malformed input.
     */
    public static MessageProto.DeviceInfo parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
      return ProtoSerializer.mergeFrom(new MessageProto.DeviceInfo(), data);
    }
  }


  /**
   * Six address strings at fields 1 to 6, then latitude and longitude as doubles at fields 7 and
   * 8; absent or zero values stay at their defaults.
   */
  final class LocationMessage extends ProtoSerializer {

    public String provider;
    public String address;
    public String city;
    public String district;
    public String street;
    public String poi;
    public double latitude;
    public double longitude;

    @Override
    public ProtoSerializer mergeFrom(ProtoInputReader input) throws IOException {
      return readFrom(input);
    }

    public LocationMessage() {
      clear();
    }

    public MessageProto.LocationMessage clear() {
      this.provider = "";
      this.address = "";
      this.city = "";
      this.district = "";
      this.street = "";
      this.poi = "";
      this.latitude = 0.0D;
      this.longitude = 0.0D;
      this.cachedSize = -1;
      return this;
    }

    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
      if (!this.provider.equals("")) {
        output.writeString(1, this.provider);
      }
      if (!this.address.equals("")) {
        output.writeString(2, this.address);
      }
      if (!this.city.equals("")) {
        output.writeString(3, this.city);
      }
      if (!this.district.equals("")) {
        output.writeString(4, this.district);
      }
      if (!this.street.equals("")) {
        output.writeString(5, this.street);
      }
      if (!this.poi.equals("")) {
        output.writeString(6, this.poi);
      }
      // Comparing bit patterns rather than values means only +0.0 is skipped: -0.0 has a different
      // bit pattern and is written, and so is NaN.
      if (Double.doubleToLongBits(this.latitude) != Double.doubleToLongBits(0.0D)) {
        output.writeDouble(7, this.latitude);
      }
      if (Double.doubleToLongBits(this.longitude) != Double.doubleToLongBits(0.0D)) {
        output.writeDouble(8, this.longitude);
      }
      super.writeTo(output);
    }

    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (!this.provider.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(1, this.provider);
      }
      if (!this.address.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(2, this.address);
      }
      if (!this.city.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(3, this.city);
      }
      if (!this.district.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(4, this.district);
      }
      if (!this.street.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(5, this.street);
      }
      if (!this.poi.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(6, this.poi);
      }
      // A double always encodes as a one-byte tag plus 8 fixed bytes, so each non-zero coordinate
      // adds 9 bytes.
      if (Double.doubleToLongBits(this.latitude) != Double.doubleToLongBits(0.0D)) {
        size += CodedOutputByteBufferNano.computeDoubleSize(7, this.latitude);
      }
      if (Double.doubleToLongBits(this.longitude) != Double.doubleToLongBits(0.0D)) {
        size += CodedOutputByteBufferNano.computeDoubleSize(8, this.longitude);
      }
      return size;
    }

    public MessageProto.LocationMessage readFrom(ProtoInputReader input) throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0: {
            return this;
          }
          default: {
            if (!ProtoUtil.parseUnknownField(input, tag)) {
              return this;
            }
          }
          break;
          case 10: {
            this.provider = input.readString();
            break;
          }
          case 18: {
            this.address = input.readString();
            break;
          }
          case 26: {
            this.city = input.readString();
            break;
          }
          case 34: {
            this.district = input.readString();
            break;
          }
          case 42: {
            this.street = input.readString();
            break;
          }
          case 50: {
            this.poi = input.readString();
            break;
          }
          // Tag 57 is field 7 with wire type 1 (64-bit), (7 << 3) | 1, and tag 65 is the same for
          // field 8.
          case 57: {
            this.latitude = input.readDouble();
            break;
          }
          case 65: {
            this.longitude = input.readDouble();
            break;
          }
        }
      }
    }
  }


  /**
   * Outer message: type string (1), status (2), nested DeviceInfo (3) and LocationMessage (4),
   * payload bytes (5), flag (6) and message string (7); a null nested message means the field is
   * absent.
   */
  final class Envelope extends ProtoSerializer {

    public String type;

    public int status;

    public MessageProto.DeviceInfo deviceInfo;

    public MessageProto.LocationMessage location;

    public byte[] payload;

    public boolean flag;

    public String message;

    @Override
    public ProtoSerializer mergeFrom(ProtoInputReader input) throws IOException {
      return readFrom(input);
    }

    public Envelope() {
      clear();
    }

    public MessageProto.Envelope clear() {
      this.type = "";
      this.status = 0;
      this.deviceInfo = null;
      this.location = null;
      this.payload = ProtoUtil.EMPTY_BYTES;
      this.flag = false;
      this.message = "";
      this.cachedSize = -1;
      return this;
    }

    /**
     * Nested messages go through writeMessage, which prefixes their encoded length;
     * computeSerializedSize must use the same null checks so that the length matches.
     */
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
      if (!this.type.equals("")) {
        output.writeString(1, this.type);
      }
      if (this.status != 0) {
        output.writeInt32(2, this.status);
      }
      if (this.deviceInfo != null) {
        output.writeMessage(3, this.deviceInfo);
      }
      if (this.location != null) {
        output.writeMessage(4, this.location);
      }
      if (!Arrays.equals(this.payload, ProtoUtil.EMPTY_BYTES)) {
        output.writeBytes(5, this.payload);
      }
      // A false flag is the default and is omitted; true costs two bytes, tag 48 and the value 1.
      if (this.flag) {
        output.writeBool(6, this.flag);
      }
      if (!this.message.equals("")) {
        output.writeString(7, this.message);
      }
      super.writeTo(output);
    }

    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (!this.type.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(1, this.type);
      }
      if (this.status != 0) {
        size += CodedOutputByteBufferNano.computeInt32Size(2, this.status);
      }
      if (this.deviceInfo != null) {
        // computeMessageSize counts the tag, the length prefix and the nested message's own
        // computed size.
        size += CodedOutputByteBufferNano.computeMessageSize(3, this.deviceInfo);
      }
      if (this.location != null) {
        size += CodedOutputByteBufferNano.computeMessageSize(4, this.location);
      }
      if (!Arrays.equals(this.payload, ProtoUtil.EMPTY_BYTES)) {
        size += CodedOutputByteBufferNano.computeBytesSize(5, this.payload);
      }
      if (this.flag) {
        size += CodedOutputByteBufferNano.computeBoolSize(6, this.flag);
      }
      if (!this.message.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(7, this.message);
      }
      return size;
    }

    public MessageProto.Envelope readFrom(ProtoInputReader input) throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0: {
            return this;
          }
          default: {
            if (!ProtoUtil.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          case 10: {
            this.type = input.readString();
            break;
          }
          // Only 0 and 1 are accepted for status; any other value is discarded and status keeps
          // what it held, e.g. 2 leaves a fresh Envelope at 0.
          case 16: {
            int value = input.readInt32();
            switch (value) {
              case 0:
              case 1: {
                this.status = value;
                break;
              }
            }
            break;
          }
          // Creates the nested message only on first sight and reuses it after that, so a field 3
          // that appears twice is merged into the same DeviceInfo rather than replacing it; clear
          // sets it back to null.
          case 26: {
            if (this.deviceInfo == null) {
              this.deviceInfo = new MessageProto.DeviceInfo();
            }

            input.readMessage(this.deviceInfo);
            break;
          }
          case 34: {
            if (this.location == null) {
              this.location = new MessageProto.LocationMessage();
            }

            input.readMessage(this.location);
            break;
          }
          // The payload is replaced, not appended, when field 5 appears more than once.
          case 42: {
            this.payload = input.readBytes();
            break;
          }
          // Tag 48 is field 6 as a varint, read as a boolean.
          case 48: {
            this.flag = input.readBool();
            break;
          }
          case 58: {
            this.message = input.readString();
            break;
          }
        }
      }
    }
  }

}
