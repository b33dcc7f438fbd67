// Generated-style protobuf-javanano code for wear_battery_stats.proto, written by hand from
// what the phone reads:
//
//   message BatteryHistory { int32 level = 1; int64 time = 2; }
//   message AppUsage { int32 type = 1; string name = 2; string package_name = 3; double percent = 4; }
//   message WearBatteryStats {
//     repeated BatteryHistory battery_history = 1; int32 cur_level = 2; bool is_charging = 3;
//     int64 charge_time_remain = 4; int64 battery_time_remain = 5; repeated AppUsage app_usage = 6;
//   }
package com.torsazo.wear.battery.nano;

/**
 * Holds three nano messages: BatteryHistory and AppUsage are repeated inside WearBatteryStats,
 * which is parsed from bytes through its parseFrom.
 */
@SuppressWarnings("hiding")
public interface WearBatteryStatsProtos {

  public static final class BatteryHistory extends
      com.google.protobuf.nano.MessageNano {

    /**
     * Holds a shared zero-length array used as the default of repeated fields. It is created
     * lazily with double-checked locking on the library's lock, and volatile makes the created
     * array visible to other threads.
     */
    private static volatile BatteryHistory[] _emptyArray;
    public static BatteryHistory[] emptyArray() {
      if (_emptyArray == null) {
        synchronized (com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new BatteryHistory[0];
          }
        }
      }
      return _emptyArray;
    }

    // optional int32 level = 1;
    public int level;

    // optional int64 time = 2;
    public long time;

    /**
     * clear resets each field to its default and sets cachedSize to -1, meaning unknown, so the
     * next size query recomputes it.
     */
    public BatteryHistory() {
      clear();
    }

    public BatteryHistory clear() {
      level = 0;
      time = 0L;
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
        throws java.io.IOException {
      // A field equal to its default is not written, and a reader gets the same default back. A
      // level of 0 and a missing level therefore read the same.
      if (this.level != 0) {
        output.writeInt32(1, this.level);
      }
      if (this.time != 0L) {
        output.writeInt64(2, this.time);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      // Must mirror writeTo field by field. The size is used to length-prefix this message when it
      // is nested, so any mismatch corrupts the enclosing output.
      int size = super.computeSerializedSize();
      if (this.level != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(1, this.level);
      }
      if (this.time != 0L) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt64Size(2, this.time);
      }
      return size;
    }

    @Override
    public BatteryHistory mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws java.io.IOException {
      while (true) {
        // A tag is the field number shifted left by 3, ORed with the wire type. Here 8 is field 1
        // as a varint and 16 is field 2 as a varint. A tag of 0 means the input has ended.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          // An unrecognised tag has its field skipped, and the loop continues. If
          // parseUnknownField returns false (an end-group tag), parsing of this message stops.
          default: {
            if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          case 8: {
            this.level = input.readInt32();
            break;
          }
          case 16: {
            this.time = input.readInt64();
            break;
          }
        }
      }
    }
  }

  public static final class AppUsage extends
      com.google.protobuf.nano.MessageNano {

    // type: software (an app)
    public static final int SOFTWARE = 0;
    // type: hardware (screen, radio, ...)
    public static final int HARDWARE = 1;

    /**
     * The same lazily created empty array as BatteryHistory's, used as the default for
     * WearBatteryStats.appUsage.
     */
    private static volatile AppUsage[] _emptyArray;
    public static AppUsage[] emptyArray() {
      if (_emptyArray == null) {
        synchronized (com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new AppUsage[0];
          }
        }
      }
      return _emptyArray;
    }

    // optional int32 type = 1;
    public int type;

    // optional string name = 2;
    public java.lang.String name;

    // optional string package_name = 3;
    public java.lang.String packageName;

    // optional double percent = 4;
    public double percent;

    public AppUsage() {
      clear();
    }

    public AppUsage clear() {
      type = 0;
      // Strings default to "" rather than null. writeTo and computeSerializedSize call equals on
      // name and packageName, so both must stay non-null.
      name = "";
      packageName = "";
      percent = 0D;
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
        throws java.io.IOException {
      if (this.type != 0) {
        output.writeInt32(1, this.type);
      }
      if (!this.name.equals("")) {
        output.writeString(2, this.name);
      }
      if (!this.packageName.equals("")) {
        output.writeString(3, this.packageName);
      }
      // Compares bit patterns rather than values, so only +0.0 is skipped. -0.0 has different bits
      // and is written, and NaN is written too.
      if (java.lang.Double.doubleToLongBits(this.percent) != java.lang.Double.doubleToLongBits(0D)) {
        output.writeDouble(4, this.percent);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (this.type != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(1, this.type);
      }
      if (!this.name.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(2, this.name);
      }
      if (!this.packageName.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(3, this.packageName);
      }
      if (java.lang.Double.doubleToLongBits(this.percent) != java.lang.Double.doubleToLongBits(0D)) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeDoubleSize(4, this.percent);
      }
      return size;
    }

    @Override
    public AppUsage mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws java.io.IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          case 8: {
            this.type = input.readInt32();
            break;
          }
          // 18 is field 2 length-delimited (2 << 3 | 2), and 26 is field 3 the same way. 33 is
          // field 4 as a fixed 64-bit value (4 << 3 | 1), which fits a double.
          case 18: {
            this.name = input.readString();
            break;
          }
          case 26: {
            this.packageName = input.readString();
            break;
          }
          case 33: {
            this.percent = input.readDouble();
            break;
          }
        }
      }
    }
  }

  public static final class WearBatteryStats extends
      com.google.protobuf.nano.MessageNano {

    // repeated BatteryHistory battery_history = 1;
    public BatteryHistory[] batteryHistory;

    // optional int32 cur_level = 2;
    public int curLevel;

    // optional bool is_charging = 3;
    public boolean isCharging;

    // optional int64 charge_time_remain = 4;
    public long chargeTimeRemain;

    // optional int64 battery_time_remain = 5;
    public long batteryTimeRemain;

    // repeated AppUsage app_usage = 6;
    public AppUsage[] appUsage;

    public WearBatteryStats() {
      clear();
    }

    public WearBatteryStats clear() {
      // Repeated fields start as the shared empty arrays rather than null. writeTo and
      // computeSerializedSize still check for null in case a caller assigns null directly.
      batteryHistory = BatteryHistory.emptyArray();
      curLevel = 0;
      isCharging = false;
      chargeTimeRemain = 0L;
      batteryTimeRemain = 0L;
      appUsage = AppUsage.emptyArray();
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
        throws java.io.IOException {
      // Writes each non-null element as its own length-prefixed field-1 record; null elements are
      // skipped, and computeSerializedSize skips them the same way.
      if (this.batteryHistory != null && this.batteryHistory.length > 0) {
        for (int i = 0; i < this.batteryHistory.length; i++) {
          BatteryHistory element = this.batteryHistory[i];
          if (element != null) {
            output.writeMessage(1, element);
          }
        }
      }
      if (this.curLevel != 0) {
        output.writeInt32(2, this.curLevel);
      }
      if (this.isCharging != false) {
        output.writeBool(3, this.isCharging);
      }
      if (this.chargeTimeRemain != 0L) {
        output.writeInt64(4, this.chargeTimeRemain);
      }
      if (this.batteryTimeRemain != 0L) {
        output.writeInt64(5, this.batteryTimeRemain);
      }
      if (this.appUsage != null && this.appUsage.length > 0) {
        for (int i = 0; i < this.appUsage.length; i++) {
          AppUsage element = this.appUsage[i];
          if (element != null) {
            output.writeMessage(6, element);
          }
        }
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (this.batteryHistory != null && this.batteryHistory.length > 0) {
        for (int i = 0; i < this.batteryHistory.length; i++) {
          BatteryHistory element = this.batteryHistory[i];
          if (element != null) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeMessageSize(1, element);
          }
        }
      }
      if (this.curLevel != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(2, this.curLevel);
      }
      if (this.isCharging != false) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeBoolSize(3, this.isCharging);
      }
      if (this.chargeTimeRemain != 0L) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt64Size(4, this.chargeTimeRemain);
      }
      if (this.batteryTimeRemain != 0L) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt64Size(5, this.batteryTimeRemain);
      }
      if (this.appUsage != null && this.appUsage.length > 0) {
        for (int i = 0; i < this.appUsage.length; i++) {
          AppUsage element = this.appUsage[i];
          if (element != null) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeMessageSize(6, element);
          }
        }
      }
      return size;
    }

    @Override
    public WearBatteryStats mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws java.io.IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          // 10 is field 1 length-delimited. getRepeatedFieldArrayLength counts this and the
          // immediately following field-1 records without consuming them, so the array is resized
          // only once per run.
          case 10: {
            int arrayLength = com.google.protobuf.nano.WireFormatNano.getRepeatedFieldArrayLength(input, 10);
            // Merging appends rather than replaces. With 2 entries from an earlier merge and 3
            // incoming, newArray has 5 slots, and slots 2 to 4 receive the new entries.
            int i = this.batteryHistory == null ? 0 : this.batteryHistory.length;
            BatteryHistory[] newArray = new BatteryHistory[i + arrayLength];
            if (i != 0) {
              java.lang.System.arraycopy(this.batteryHistory, 0, newArray, 0, i);
            }
            for (; i < newArray.length - 1; i++) {
              newArray[i] = new BatteryHistory();
              input.readMessage(newArray[i]);
              // Consumes the tag of the next element in the run, which the counting step already
              // found. No tag is read after the last element, so the outer loop's readTag picks up
              // the next field.
              input.readTag();
            }
            // Last one without readTag.
            newArray[i] = new BatteryHistory();
            input.readMessage(newArray[i]);
            this.batteryHistory = newArray;
            break;
          }
          // 16, 24, 32 and 40 are fields 2 to 5, each a varint.
          case 16: {
            this.curLevel = input.readInt32();
            break;
          }
          case 24: {
            this.isCharging = input.readBool();
            break;
          }
          case 32: {
            this.chargeTimeRemain = input.readInt64();
            break;
          }
          case 40: {
            this.batteryTimeRemain = input.readInt64();
            break;
          }
          // 50 is field 6 length-delimited; the app usages are read with the same counted,
          // appending pattern as field 1.
          case 50: {
            int arrayLength = com.google.protobuf.nano.WireFormatNano.getRepeatedFieldArrayLength(input, 50);
            int i = this.appUsage == null ? 0 : this.appUsage.length;
            AppUsage[] newArray = new AppUsage[i + arrayLength];
            if (i != 0) {
              java.lang.System.arraycopy(this.appUsage, 0, newArray, 0, i);
            }
            for (; i < newArray.length - 1; i++) {
              newArray[i] = new AppUsage();
              input.readMessage(newArray[i]);
              input.readTag();
            }
            // Last one without readTag.
            newArray[i] = new AppUsage();
            input.readMessage(newArray[i]);
            this.appUsage = newArray;
            break;
          }
        }
      }
    }

    /**
     * Parses a whole byte array into a fresh message, so nothing is appended to an earlier one.
     * Malformed input throws InvalidProtocolBufferNanoException.
     */
    public static WearBatteryStats parseFrom(byte[] data)
        throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
      return com.google.protobuf.nano.MessageNano.mergeFrom(new WearBatteryStats(), data);
    }
  }
}
