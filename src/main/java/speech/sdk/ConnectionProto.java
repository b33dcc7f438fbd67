/*
 * Defines six small protobuf messages for the nano runtime, each a final nested class over
 * ProtoSerializer with public fields. Each class has a clear that restores defaults, a writeTo and
 * computeSerializedSize pair that emit only non-default fields, and a readFrom loop that
 * dispatches on wire tags. A static parseFrom hands a new instance and a byte array to
 * ProtoSerializer.mergeFrom, and the overridden instance mergeFrom forwards to readFrom.
 * ConnectAck, PingAck, Status2 and Timeout each hold a single int32 at field 1, Payload holds one
 * bytes field, and Request2 combines two int32 fields with a bytes field.
 */
package speech.sdk;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;

import java.io.IOException;
import java.util.Arrays;

@SuppressWarnings("WeakerAccess")
public interface ConnectionProto {
  /**
   * Carries one int32, code, as field 1; a code of 0 produces no bytes from this class, so a
   * reader cannot tell an explicit 0 from an absent field.
   */
  final class ConnectAck extends ProtoSerializer {

    public int code;

    /**
     * Routes the base class's generic merge entry point to readFrom, so a merge through
     * ProtoSerializer fills this instance's fields.
     */
    @Override
    public ProtoSerializer mergeFrom(ProtoInputReader input) throws IOException {
      return readFrom(input);
    }

    public ConnectAck() {
      clear();
    }

    /**
     * Resets code to 0 and cachedSize to -1, the nano convention for a size not yet computed, and
     * returns this so calls can be chained.
     */
    public ConnectAck clear() {
      this.code = 0;
      this.cachedSize = -1;
      return this;
    }

    /**
     * Writes field 1 only when code is non-zero, then lets the base class append its own output;
     * this condition must match computeSerializedSize, or the precomputed length and the bytes
     * written disagree.
     */
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
      if (this.code != 0) {
        output.writeInt32(1, this.code);
      }
      super.writeTo(output);
    }

    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (this.code != 0) {
        // computeInt32Size counts the tag plus the varint: code 5 gives 1 + 1 = 2 bytes, while a
        // negative code is sign-extended to a 10-byte varint, giving 11.
        size += CodedOutputByteBufferNano.computeInt32Size(1, this.code);
      }
      return size;
    }

    /**
     * Reads tags until one is 0 or the unknown-field handler declines, merging into the current
     * fields: a field seen twice keeps its last value, and a field not present keeps what it held.
     */
    public ConnectAck readFrom(ProtoInputReader input) throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0: {
            return this;
          }
          default: {
            // Unrecognised tags go to ProtoUtil.parseUnknownField; a false result stops parsing
            // and returns what has been read so far.
            if (!ProtoUtil.parseUnknownField(input, tag)) {
              return this;
            }
          }
          break;
          // Tag 8 is field 1 with wire type 0 (varint), that is (1 << 3) | 0.
          case 8: {
            this.code = input.readInt32();
            break;
          }
        }
      }
    }

    /**
     * Parses a complete byte array into a fresh ConnectAck; malformed input surfaces as
     * InvalidProtocolBufferNanoException.
     */
    public static ConnectionProto.ConnectAck parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
      return ProtoSerializer.mergeFrom(new ConnectionProto.ConnectAck(), data);
    }
  }


  /**
   * Same layout and rules as ConnectAck: one int32 code at field 1, omitted when 0.
   */
  final class PingAck extends ProtoSerializer {

    public int code;

    @Override
    public ProtoSerializer mergeFrom(ProtoInputReader input) throws IOException {
      return readFrom(input);
    }

    public PingAck() {
      clear();
    }

    public PingAck clear() {
      this.code = 0;
      this.cachedSize = -1;
      return this;
    }

    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
      if (this.code != 0) {
        output.writeInt32(1, this.code);
      }
      super.writeTo(output);
    }

    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (this.code != 0) {
        size += CodedOutputByteBufferNano.computeInt32Size(1, this.code);
      }
      return size;
    }

    public PingAck readFrom(ProtoInputReader input) throws IOException {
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
          case 8: {
            this.code = input.readInt32();
            break;
          }
        }
      }
    }

    public static ConnectionProto.PingAck parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
      return ProtoSerializer.mergeFrom(new ConnectionProto.PingAck(), data);
    }
  }


  /**
   * Wraps one bytes field, data, at field 1; clear sets it to ProtoUtil.EMPTY_BYTES, and writeTo
   * skips it whenever its content equals that array.
   */
  final class Payload extends ProtoSerializer {

    public byte[] data;

    @Override
    public ProtoSerializer mergeFrom(ProtoInputReader input) throws IOException {
      return readFrom(input);
    }

    public Payload() {
      clear();
    }

    public Payload clear() {
      this.data = ProtoUtil.EMPTY_BYTES;
      this.cachedSize = -1;
      return this;
    }

    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
      // Arrays.equals compares contents, so any array whose contents match EMPTY_BYTES counts as
      // absent, not only that same instance.
      if (!Arrays.equals(this.data, ProtoUtil.EMPTY_BYTES)) {
        output.writeBytes(1, this.data);
      }
      super.writeTo(output);
    }

    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (!Arrays.equals(this.data, ProtoUtil.EMPTY_BYTES)) {
        size += CodedOutputByteBufferNano.computeBytesSize(1, this.data);
      }
      return size;
    }

    public ConnectionProto.Payload readFrom(ProtoInputReader input) throws IOException {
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
          // Tag 10 is field 1 with wire type 2 (length-delimited): (1 << 3) | 2.
          case 10: {
            this.data = input.readBytes();
            break;
          }
        }
      }
    }

    public static ConnectionProto.Payload parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
      return ProtoSerializer.mergeFrom(new ConnectionProto.Payload(), data);
    }
  }


  /**
   * Holds kind (field 1), level (field 2) and body bytes (field 3); each is written only when it
   * differs from its default.
   */
  final class Request2 extends ProtoSerializer {

    public int kind;

    public int level;

    public byte[] body;

    @Override
    public ProtoSerializer mergeFrom(ProtoInputReader input) throws IOException {
      return readFrom(input);
    }

    public Request2() {
      clear();
    }

    public ConnectionProto.Request2 clear() {
      this.kind = 0;
      this.level = 0;
      this.body = ProtoUtil.EMPTY_BYTES;
      this.cachedSize = -1;
      return this;
    }

    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
      if (this.kind != 0) {
        output.writeInt32(1, this.kind);
      }
      if (this.level != 0) {
        output.writeInt32(2, this.level);
      }
      if (!Arrays.equals(this.body, ProtoUtil.EMPTY_BYTES)) {
        output.writeBytes(3, this.body);
      }
      super.writeTo(output);
    }

    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (this.kind != 0) {
        size += CodedOutputByteBufferNano.computeInt32Size(1, this.kind);
      }
      if (this.level != 0) {
        size += CodedOutputByteBufferNano.computeInt32Size(2, this.level);
      }
      if (!Arrays.equals(this.body, ProtoUtil.EMPTY_BYTES)) {
        size += CodedOutputByteBufferNano.computeBytesSize(3, this.body);
      }
      return size;
    }

    public ConnectionProto.Request2 readFrom(ProtoInputReader input) throws IOException {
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
          case 8: {
            this.kind = input.readInt32();
            break;
          }
          // Tag 16 is field 2 as a varint. Only values 0 to 4 are stored in level; any other
          // number is read and dropped, so level keeps its previous value, e.g. 7 leaves a fresh
          // instance at 0.
          case 16: {
            int value = input.readInt32();
            switch (value) {
              case 0:
              case 1:
              case 2:
              case 3:
              case 4: {
                this.level = value;
                break;
              }
            }
            break;
          }
          // Tag 26 is field 3, length-delimited.
          case 26: {
            this.body = input.readBytes();
            break;
          }
        }
      }
    }

    public static ConnectionProto.Request2 parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
      return ProtoSerializer.mergeFrom(new ConnectionProto.Request2(), data);
    }
  }


  /**
   * One int32 code at field 1, with the same omit-when-zero encoding as ConnectAck.
   */
  final class Status2 extends ProtoSerializer {

    public int code;

    @Override
    public ProtoSerializer mergeFrom(ProtoInputReader input) throws IOException {
      return readFrom(input);
    }

    public Status2() {
      clear();
    }

    public ConnectionProto.Status2 clear() {
      this.code = 0;
      this.cachedSize = -1;
      return this;
    }

    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
      if (this.code != 0) {
        output.writeInt32(1, this.code);
      }
      super.writeTo(output);
    }

    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (this.code != 0) {
        size += CodedOutputByteBufferNano.computeInt32Size(1, this.code);
      }
      return size;
    }

    public ConnectionProto.Status2 readFrom(ProtoInputReader input) throws IOException {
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
          case 8: {
            this.code = input.readInt32();
            break;
          }
        }
      }
    }

    public static ConnectionProto.Status2 parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
      return ProtoSerializer.mergeFrom(new ConnectionProto.Status2(), data);
    }
  }


  /**
   * Holds seconds as an int32 at field 1; 0 is not written, so a decoded Timeout with no field 1
   * reads as 0 seconds.
   */
  final class Timeout extends ProtoSerializer {

    public int seconds;

    @Override
    public ProtoSerializer mergeFrom(ProtoInputReader input) throws IOException {
      return readFrom(input);
    }

    public Timeout() {
      clear();
    }

    public ConnectionProto.Timeout clear() {
      this.seconds = 0;
      this.cachedSize = -1;
      return this;
    }

    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
      if (this.seconds != 0) {
        output.writeInt32(1, this.seconds);
      }
      super.writeTo(output);
    }

    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (this.seconds != 0) {
        size += CodedOutputByteBufferNano.computeInt32Size(1, this.seconds);
      }
      return size;
    }

    public ConnectionProto.Timeout readFrom(ProtoInputReader input) throws IOException {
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
          case 8: {
            this.seconds = input.readInt32();
            break;
          }
        }
      }
    }

    public static ConnectionProto.Timeout parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
      return ProtoSerializer.mergeFrom(new ConnectionProto.Timeout(), data);
    }
  }

}
