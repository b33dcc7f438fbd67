/*
 * Defines the messages this package exchanges, serialized in protobuf wire format through the nano
 * CodedOutputByteBufferNano writer and read back through a ProtoInputReader. Envelope is the
 * top-level message: an int kind plus seven optional sub-messages, one of which, Payload, carries
 * a repeated list of Item messages. Every class keeps one contract: clear resets fields to
 * defaults, writeTo emits only fields that differ from them, computeSerializedSize sums exactly
 * those fields, and readFrom merges tagged fields into the current instance until it reads a 0
 * tag. Envelope.parseFrom turns raw bytes into a fresh Envelope.
 */
package speech.sdk;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;

import java.io.IOException;
import java.util.Arrays;

/**
 * The interface holds nothing but the nested message classes, which refer to each other by simple
 * name.
 */
public interface WearableProto {
    /**
     * Item holds two strings, label as field 1 and extra as field 2, and is used by Payload as its
     * repeated field 8.
     */
    public static final class Item extends ProtoMessage {
        /**
         * Volatile, so the double-checked initialization in emptyArray publishes the array to
         * other threads fully built.
         */
        private static volatile Item[] cache;
        public String extra;
        public String label;

        /**
         * Creates the shared empty array lazily under ProtoLocks.LOCK and checks again inside the
         * lock, so two racing threads still create just one; a zero-length array has no slots to
         * change, so all callers can share it.
         */
        public static Item[] emptyArray() {
            if (cache == null) {
                synchronized (ProtoLocks.LOCK) {
                    if (cache == null) {
                        cache = new Item[0];
                    }
                }
            }
            return cache;
        }

        /**
         * Resets both strings to empty, the value writeTo treats as unset, and sets cachedSize
         * back to -1, the same value every clear in this interface uses.
         */
        public Item clear() {
            label = "";
            extra = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano codedOutput) throws IOException {
            // An empty string is not written at all, so a reader sees no field and keeps its
            // default; this test must match the one in computeSerializedSize or the computed size
            // will differ from the bytes written.
            if (!label.equals("")) {
                codedOutput.writeString(1, label);
            }
            if (!extra.equals("")) {
                codedOutput.writeString(2, extra);
            }
            // The base class's writeTo runs after this class's own fields.
            super.writeTo(codedOutput);
        }

        /**
         * Each mergeFrom override in this interface just delegates to readFrom, which returns the
         * concrete type.
         */
        @Override
        public ProtoMessage mergeFrom(ProtoInputReader input) throws IOException {
            return readFrom(input);
        }

        /**
         * Each tag is (field number << 3) | wire type, so 10 is field 1 and 18 is field 2, both
         * wire type 2, length-delimited. Values merge into this instance: a field that does not
         * appear keeps its current value, and one that appears twice keeps the last read.
         */
        public Item readFrom(ProtoInputReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                // A tag of 0 ends the message, and it is returned as read so far.
                if (tag == 0) {
                    return this;
                }
                switch (tag) {
                    case 10:
                        label = input.readString();
                        break;
                    case 18:
                        extra = input.readString();
                        break;
                    default:
                        // Unknown tags go to ProtoUtil.skipUnknownField; when it returns false,
                        // parsing stops and the partly filled message is returned without an
                        // error.
                        if (!ProtoUtil.skipUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        @Override
        protected int computeSerializedSize() {
            // Mirrors writeTo field by field; computeStringSize counts the tag, the length prefix
            // and the UTF-8 bytes, so a label of "ab" adds 1 + 1 + 2 = 4 bytes.
            int size = super.computeSerializedSize();
            if (!label.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(1, label);
            }
            if (!extra.equals("")) {
                return size + CodedOutputByteBufferNano.computeStringSize(2, extra);
            }
            return size;
        }

        /**
         * The constructor runs clear, so a new instance already holds the defaults that writeTo
         * skips.
         */
        public Item() {
            clear();
        }
    }

    /**
     * Header carries name, value and note as string fields 1, 2 and 3, with the same omit-empty
     * rules as Item.
     */
    public static final class Header extends ProtoMessage {
        public String name;
        public String note;
        public String value;

        public Header clear() {
            name = "";
            value = "";
            note = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano codedOutput) throws IOException {
            if (!name.equals("")) {
                codedOutput.writeString(1, name);
            }
            if (!value.equals("")) {
                codedOutput.writeString(2, value);
            }
            if (!note.equals("")) {
                codedOutput.writeString(3, note);
            }
            super.writeTo(codedOutput);
        }

        @Override
        public ProtoMessage mergeFrom(ProtoInputReader input) throws IOException {
            return readFrom(input);
        }

        public Header readFrom(ProtoInputReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) {
                    return this;
                }
                switch (tag) {
                    case 10:
                        name = input.readString();
                        break;
                    case 18:
                        value = input.readString();
                        break;
                    // Tag 26 is field 3 with wire type 2: 3 << 3 is 24, plus 2.
                    case 26:
                        note = input.readString();
                        break;
                    default:
                        if (!ProtoUtil.skipUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (!name.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(1, name);
            }
            if (!value.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(2, value);
            }
            if (!note.equals("")) {
                return size + CodedOutputByteBufferNano.computeStringSize(3, note);
            }
            return size;
        }

        public Header() {
            clear();
        }
    }

    /**
     * Payload carries nine fields: strings, a bool, two int64 values, raw bytes and the repeated
     * Item list. A value equal to its clear default is left off the wire.
     */
    public static final class Payload extends ProtoMessage {
        public long createdAt;
        public byte[] data;
        public String id;
        public Item[] items;
        public String receiver;
        public String sender;
        public long sequence;
        public String subject;
        public boolean urgent;

        public Payload clear() {
            id = "";
            urgent = false;
            createdAt = 0;
            // data starts as the shared ProtoUtil.EMPTY_BYTES and items as the shared
            // Item.emptyArray, so clearing allocates no new arrays.
            data = ProtoUtil.EMPTY_BYTES;
            sender = "";
            receiver = "";
            subject = "";
            items = Item.emptyArray();
            sequence = 0;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano codedOutput) throws IOException {
            if (!id.equals("")) {
                codedOutput.writeString(1, id);
            }
            // The bool is written only when true, as field 2 with varint wire type 0.
            if (urgent) {
                codedOutput.writeBool(2, urgent);
            }
            if (createdAt != 0) {
                codedOutput.writeInt64(3, createdAt);
            }
            // Arrays.equals compares contents, so any zero-length data array is omitted, not only
            // the shared EMPTY_BYTES instance.
            if (!Arrays.equals(data, ProtoUtil.EMPTY_BYTES)) {
                codedOutput.writeBytes(4, data);
            }
            if (!sender.equals("")) {
                codedOutput.writeString(5, sender);
            }
            if (!receiver.equals("")) {
                codedOutput.writeString(6, receiver);
            }
            if (!subject.equals("")) {
                codedOutput.writeString(7, subject);
            }
            // Each non-null Item is written as its own field-8 entry in array order. Null slots
            // are skipped here and in computeSerializedSize alike, so they disappear after a round
            // trip.
            if (items != null && items.length > 0) {
                for (Item element : items) {
                    if (element != null) {
                        codedOutput.writeMessage(8, element);
                    }
                }
            }
            if (sequence != 0) {
                codedOutput.writeInt64(9, sequence);
            }
            super.writeTo(codedOutput);
        }

        @Override
        public ProtoMessage mergeFrom(ProtoInputReader input) throws IOException {
            return readFrom(input);
        }

        /**
         * Varint fields 2, 3 and 9 arrive as tags 16, 24 and 72; length-delimited fields 1, 4, 5,
         * 6, 7 and 8 arrive as 10, 34, 42, 50, 58 and 66.
         */
        public Payload readFrom(ProtoInputReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) {
                    return this;
                }
                int arrayLength;
                switch (tag) {
                    case 10:
                        id = input.readString();
                        break;
                    case 16:
                        urgent = input.readBool();
                        break;
                    case 24:
                        createdAt = input.readLong();
                        break;
                    case 34:
                        data = input.readBytes();
                        break;
                    case 42:
                        sender = input.readString();
                        break;
                    case 50:
                        receiver = input.readString();
                        break;
                    case 58:
                        subject = input.readString();
                        break;
                    case 66:
                        // grow the array and append the repeated items that follow
                        arrayLength = ProtoUtil.repeatedFieldLength(input, 66);
                        // New items are appended after any already held, so separate runs of field
                        // 8, or a merge into a filled Payload, add up instead of replacing. For
                        // example, with 2 items held and arrayLength 3, newArray gets 5 slots and
                        // slots 0 and 1 are copied.
                        int i = items == null ? 0 : items.length;
                        Item[] newArray = new Item[(arrayLength + i)];
                        if (i != 0) {
                            System.arraycopy(items, 0, newArray, 0, i);
                        }
                        int i2 = i;
                        // All but the last item are read here, and the tag after each one is
                        // consumed without being checked. arrayLength must therefore count the
                        // current entry plus the field-8 tags that follow back to back. In the
                        // example, slots 2 and 3 are read here and slot 4 below.
                        while (i2 < newArray.length - 1) {
                            newArray[i2] = new Item();
                            input.readMessage(newArray[i2]);
                            input.readTag();
                            i2++;
                        }
                        // The last item is read without consuming the tag after it, so the readTag
                        // at the top of the outer loop gets that tag.
                        newArray[i2] = new Item();
                        input.readMessage(newArray[i2]);
                        items = newArray;
                        break;
                    case 72:
                        sequence = input.readLong();
                        break;
                    default:
                        if (!ProtoUtil.skipUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        @Override
        protected int computeSerializedSize() {
            // Sums the same fields writeTo emits, with the same skip rules, so the two methods
            // must change together.
            int size = super.computeSerializedSize();
            if (!id.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(1, id);
            }
            if (urgent) {
                size += CodedOutputByteBufferNano.computeBoolSize(2, urgent);
            }
            if (createdAt != 0) {
                size += CodedOutputByteBufferNano.computeInt64Size(3, createdAt);
            }
            if (!Arrays.equals(data, ProtoUtil.EMPTY_BYTES)) {
                size += CodedOutputByteBufferNano.computeBytesSize(4, data);
            }
            if (!sender.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(5, sender);
            }
            if (!receiver.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(6, receiver);
            }
            if (!subject.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(7, subject);
            }
            if (items != null && items.length > 0) {
                // Each non-null item adds its tag, its length prefix and its own serialized size
                // through computeMessageSize.
                int size2 = size;
                for (Item element : items) {
                    if (element != null) {
                        size2 += CodedOutputByteBufferNano.computeMessageSize(8, element);
                    }
                }
                size = size2;
            }
            if (sequence != 0) {
                return size + CodedOutputByteBufferNano.computeInt64Size(9, sequence);
            }
            return size;
        }

        public Payload() {
            clear();
        }
    }

    /**
     * Timestamp2 wraps one int64, millis, as field 1, which arrives as tag 8: field 1 with varint
     * wire type 0.
     */
    public static final class Timestamp2 extends ProtoMessage {
        public long millis;

        public Timestamp2 clear() {
            millis = 0;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano codedOutput) throws IOException {
            if (millis != 0) {
                codedOutput.writeInt64(1, millis);
            }
            super.writeTo(codedOutput);
        }

        @Override
        public ProtoMessage mergeFrom(ProtoInputReader input) throws IOException {
            return readFrom(input);
        }

        public Timestamp2 readFrom(ProtoInputReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) {
                    return this;
                }
                switch (tag) {
                    case 8:
                        millis = input.readLong();
                        break;
                    default:
                        if (!ProtoUtil.skipUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (millis != 0) {
                return size + CodedOutputByteBufferNano.computeInt64Size(1, millis);
            }
            return size;
        }

        public Timestamp2() {
            clear();
        }
    }

    /**
     * Record holds four strings, a byte array and an int32 count. count is field 4 and, as a
     * varint, arrives as tag 32 rather than 34.
     */
    public static final class Record extends ProtoMessage {
        public byte[] body;
        public int count;
        public String key;
        public String source;
        public String target;
        public String type;

        public Record clear() {
            key = "";
            type = "";
            body = ProtoUtil.EMPTY_BYTES;
            count = 0;
            source = "";
            target = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano codedOutput) throws IOException {
            if (!key.equals("")) {
                codedOutput.writeString(1, key);
            }
            if (!type.equals("")) {
                codedOutput.writeString(2, type);
            }
            // Like Payload.data, the body is compared by contents, so any zero-length array is
            // left out.
            if (!Arrays.equals(body, ProtoUtil.EMPTY_BYTES)) {
                codedOutput.writeBytes(3, body);
            }
            // writeInt32 sign-extends negative values, so a negative count takes the full ten-byte
            // varint, while 0 is omitted entirely.
            if (count != 0) {
                codedOutput.writeInt32(4, count);
            }
            if (!source.equals("")) {
                codedOutput.writeString(5, source);
            }
            if (!target.equals("")) {
                codedOutput.writeString(6, target);
            }
            super.writeTo(codedOutput);
        }

        @Override
        public ProtoMessage mergeFrom(ProtoInputReader input) throws IOException {
            return readFrom(input);
        }

        public Record readFrom(ProtoInputReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) {
                    return this;
                }
                switch (tag) {
                    case 10:
                        key = input.readString();
                        break;
                    case 18:
                        type = input.readString();
                        break;
                    case 26:
                        body = input.readBytes();
                        break;
                    case 32:
                        count = input.readInt();
                        break;
                    case 42:
                        source = input.readString();
                        break;
                    case 50:
                        target = input.readString();
                        break;
                    default:
                        if (!ProtoUtil.skipUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (!key.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(1, key);
            }
            if (!type.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(2, type);
            }
            if (!Arrays.equals(body, ProtoUtil.EMPTY_BYTES)) {
                size += CodedOutputByteBufferNano.computeBytesSize(3, body);
            }
            if (count != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(4, count);
            }
            if (!source.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(5, source);
            }
            if (!target.equals("")) {
                return size + CodedOutputByteBufferNano.computeStringSize(6, target);
            }
            return size;
        }

        public Record() {
            clear();
        }
    }

    /**
     * Contact holds title, email and phone as string fields 1 to 3, with the same omit-empty rules
     * as Item.
     */
    public static final class Contact extends ProtoMessage {
        public String email;
        public String phone;
        public String title;

        public Contact clear() {
            title = "";
            email = "";
            phone = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano codedOutput) throws IOException {
            if (!title.equals("")) {
                codedOutput.writeString(1, title);
            }
            if (!email.equals("")) {
                codedOutput.writeString(2, email);
            }
            if (!phone.equals("")) {
                codedOutput.writeString(3, phone);
            }
            super.writeTo(codedOutput);
        }

        @Override
        public ProtoMessage mergeFrom(ProtoInputReader input) throws IOException {
            return readFrom(input);
        }

        public Contact readFrom(ProtoInputReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) {
                    return this;
                }
                switch (tag) {
                    case 10:
                        title = input.readString();
                        break;
                    case 18:
                        email = input.readString();
                        break;
                    case 26:
                        phone = input.readString();
                        break;
                    default:
                        if (!ProtoUtil.skipUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (!title.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(1, title);
            }
            if (!email.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(2, email);
            }
            if (!phone.equals("")) {
                return size + CodedOutputByteBufferNano.computeStringSize(3, phone);
            }
            return size;
        }

        public Contact() {
            clear();
        }
    }

    /**
     * Address2 holds street, city, region and postalCode as string fields 1 to 4. postalCode, as
     * field 4 with wire type 2, arrives as tag 34.
     */
    public static final class Address2 extends ProtoMessage {
        public String city;
        public String postalCode;
        public String region;
        public String street;

        public Address2 clear() {
            street = "";
            city = "";
            region = "";
            postalCode = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano codedOutput) throws IOException {
            if (!street.equals("")) {
                codedOutput.writeString(1, street);
            }
            if (!city.equals("")) {
                codedOutput.writeString(2, city);
            }
            if (!region.equals("")) {
                codedOutput.writeString(3, region);
            }
            if (!postalCode.equals("")) {
                codedOutput.writeString(4, postalCode);
            }
            super.writeTo(codedOutput);
        }

        @Override
        public ProtoMessage mergeFrom(ProtoInputReader input) throws IOException {
            return readFrom(input);
        }

        public Address2 readFrom(ProtoInputReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) {
                    return this;
                }
                switch (tag) {
                    case 10:
                        street = input.readString();
                        break;
                    case 18:
                        city = input.readString();
                        break;
                    case 26:
                        region = input.readString();
                        break;
                    case 34:
                        postalCode = input.readString();
                        break;
                    default:
                        if (!ProtoUtil.skipUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (!street.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(1, street);
            }
            if (!city.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(2, city);
            }
            if (!region.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(3, region);
            }
            if (!postalCode.equals("")) {
                return size + CodedOutputByteBufferNano.computeStringSize(4, postalCode);
            }
            return size;
        }

        public Address2() {
            clear();
        }
    }

    /**
     * Label wraps one string, text, as field 1 (tag 10). An empty text leaves only what the base
     * class writes.
     */
    public static final class Label extends ProtoMessage {
        public String text;

        public Label clear() {
            text = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano codedOutput) throws IOException {
            if (!text.equals("")) {
                codedOutput.writeString(1, text);
            }
            super.writeTo(codedOutput);
        }

        @Override
        public ProtoMessage mergeFrom(ProtoInputReader input) throws IOException {
            return readFrom(input);
        }

        public Label readFrom(ProtoInputReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) {
                    return this;
                }
                switch (tag) {
                    case 10:
                        text = input.readString();
                        break;
                    default:
                        if (!ProtoUtil.skipUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (!text.equals("")) {
                return size + CodedOutputByteBufferNano.computeStringSize(1, text);
            }
            return size;
        }

        public Label() {
            clear();
        }
    }

    /**
     * Envelope pairs an int32 kind at field 1 with seven optional sub-messages at fields 2 to 8,
     * read as tags 18, 26, 34, 42, 50, 58 and 66.
     */
    public static final class Envelope extends ProtoMessage {
        /**
         * readFrom accepts only 0 to 7 for kind, but writeTo sends any nonzero value as it stands.
         */
        public int kind;
        public Record first;
        public Payload second;
        public Timestamp2 third;
        public Contact fourth;
        public Address2 fifth;
        public Label sixth;
        public Header seventh;

        /**
         * Unlike the other messages, the sub-message fields clear to null rather than to empty
         * instances, which is why writeTo and computeSerializedSize test for null.
         */
        public Envelope clear() {
            kind = 0;
            first = null;
            second = null;
            third = null;
            fourth = null;
            fifth = null;
            sixth = null;
            seventh = null;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano codedOutput) throws IOException {
            // A kind of 0 is omitted, and a reader left at its default reads it back as 0.
            if (kind != 0) {
                codedOutput.writeInt32(1, kind);
            }
            // writeMessage writes the tag, a length prefix and then the sub-message's own
            // encoding.
            if (first != null) {
                codedOutput.writeMessage(2, first);
            }
            if (second != null) {
                codedOutput.writeMessage(3, second);
            }
            if (third != null) {
                codedOutput.writeMessage(4, third);
            }
            if (fourth != null) {
                codedOutput.writeMessage(5, fourth);
            }
            if (fifth != null) {
                codedOutput.writeMessage(6, fifth);
            }
            if (sixth != null) {
                codedOutput.writeMessage(7, sixth);
            }
            if (seventh != null) {
                codedOutput.writeMessage(8, seventh);
            }
            super.writeTo(codedOutput);
        }

        @Override
        public ProtoMessage mergeFrom(ProtoInputReader input) throws IOException {
            return readFrom(input);
        }

        public Envelope readFrom(ProtoInputReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) {
                    return this;
                }
                int value;
                switch (tag) {
                    case 8:
                        // Field 1 as a varint arrives as tag 8, and the value must pass the switch
                        // below before it can replace kind.
                        value = input.readInt();
                        // values outside the known range are ignored
                        switch (value) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                // Cases 0 to 7 all fall through to this assignment; a value such
                                // as 9 skips it, and kind keeps whatever it held before.
                                kind = value;
                            default:
                                break;
                        }
                        break;
                    case 18:
                        // Each sub-message is created the first time its tag is seen. A second
                        // occurrence of the same tag merges into the existing instance, with later
                        // scalar values overriding earlier ones.
                        if (first == null) {
                            first = new Record();
                        }
                        input.readMessage(first);
                        break;
                    case 26:
                        if (second == null) {
                            second = new Payload();
                        }
                        input.readMessage(second);
                        break;
                    case 34:
                        if (third == null) {
                            third = new Timestamp2();
                        }
                        input.readMessage(third);
                        break;
                    case 42:
                        if (fourth == null) {
                            fourth = new Contact();
                        }
                        input.readMessage(fourth);
                        break;
                    case 50:
                        if (fifth == null) {
                            fifth = new Address2();
                        }
                        input.readMessage(fifth);
                        break;
                    case 58:
                        if (sixth == null) {
                            sixth = new Label();
                        }
                        input.readMessage(sixth);
                        break;
                    case 66:
                        if (seventh == null) {
                            seventh = new Header();
                        }
                        input.readMessage(seventh);
                        break;
                    default:
                        if (!ProtoUtil.skipUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        /**
         * Creates a fresh Envelope and passes it with the bytes to ProtoMessage.mergeFrom, which
         * is declared to throw InvalidProtocolBufferNanoException.
         */
        public static Envelope parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return ProtoMessage.mergeFrom(new Envelope(), data);
        }

        @Override
        protected int computeSerializedSize() {
            // Uses the same null and zero tests as writeTo. computeMessageSize adds each
            // sub-message's tag, length prefix and nested size.
            int size = super.computeSerializedSize();
            if (kind != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(1, kind);
            }
            if (first != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(2, first);
            }
            if (second != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(3, second);
            }
            if (third != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(4, third);
            }
            if (fourth != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(5, fourth);
            }
            if (fifth != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(6, fifth);
            }
            if (sixth != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(7, sixth);
            }
            if (seventh != null) {
                return size + CodedOutputByteBufferNano.computeMessageSize(8, seventh);
            }
            return size;
        }

        /**
         * After clear, kind is 0 and all seven sub-messages are null, so a new Envelope adds
         * nothing of its own to the wire.
         */
        public Envelope() {
            clear();
        }
    }
}
