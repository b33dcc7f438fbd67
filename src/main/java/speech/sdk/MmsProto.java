/*
 * Defines ten protocol-buffer message classes, each holding its fields plus a private presence
 * bitmask. Every class writes its present fields through CodedOutputByteBufferNano and reads them
 * back from a ProtoInputReader by matching wire tags. Record is the envelope: an int kind plus up
 * to seven nested messages (Page, Document, Timestamp2, Pair2, Info, Text, Label) whose presence
 * is tracked by being non-null rather than by bits. Document carries a repeated array of Item
 * key/value pairs. readFrom never clears first, so reading into a used object overwrites present
 * scalars, appends items and merges nested messages. Record, Document and Settings2 also expose
 * parseFrom, which fills a fresh instance from a byte array.
 */
package speech.sdk;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;

import java.io.IOException;

/**
 * Serves only as a namespace for the nested message classes and declares no members of its own.
 */
public interface MmsProto {

    /**
     * Key/value string pair that serves as the repeated element of Document field 8. Key has
     * presence bit 1 and value has bit 2; only fields whose bit is set are written.
     */
    public static final class Item extends ProtoMessage {

        // shared empty array, lazily created under ProtoLocks.LOCK.
        private static volatile Item[] cache;

        // internal field state bitmask.
        private int bitField0;

        /**
         * Both strings are "" after clear and never null, because the setters reject null and
         * readFrom only stores what readString returns.
         */
        private String key;
        private String value;

        /**
         * Base-class parsing hook; delegating to readFrom means both paths share one tag loop and
         * fill this same instance.
         */
        @Override
        public ProtoMessage mergeFrom(ProtoInputReader input) throws IOException {
            return readFrom(input);
        }

        /**
         * Returns one shared zero-length Item array, created on first use with double-checked
         * locking. The field is volatile, so a thread that sees it non-null also sees the fully
         * built array.
         */
        public static Item[] getCache() {
            // First unlocked check keeps the common path, where the array already exists, from
            // taking the lock.
            if (cache == null) {
                synchronized (ProtoLocks.LOCK) {
                    // Second check under the lock stops two threads that both passed the first
                    // check from each creating an array.
                    if (cache == null) {
                        cache = new Item[0];
                    }
                }
            }
            // The array has length zero, so nothing can ever be stored in it. That is what lets
            // every cleared Document point at the same instance.
            return cache;
        }

        public String getKey() {
            return key;
        }
        /**
         * Null is rejected here so writeTo and computeSerializedSize never hand a null string to
         * the encoder. Setting the field, even to "", turns on bit 1, so the key is serialized
         * from then on.
         */
        public Item setKey(String key) {
            if (key == null) {
                throw new NullPointerException();
            }
            this.key = key;
            bitField0 |= 1;
            return this;
        }
        public String getValue() {
            return value;
        }
        public Item setValue(String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            this.value = value;
            bitField0 |= 2;
            return this;
        }

        /**
         * The constructor relies on clear to set every default, so a new instance and a cleared
         * one are in the same state.
         */
        public Item() {
            clear();
        }
        /**
         * Zeroing the bitmask means nothing is written until a setter or readFrom marks a field
         * again. For example, after setKey("a") and then clear(), writeTo emits no key at all, not
         * an empty one.
         */
        public Item clear() {
            bitField0 = 0;
            key = "";
            value = "";
            // Resets the inherited cachedSize to -1, the same value the constructor leaves it at,
            // so no size recorded for the old field values survives the reset.
            cachedSize = -1;
            return this;
        }

        /**
         * Writes only fields whose presence bit is set, in field-number order, then lets the base
         * class append its own output.
         */
        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if ((bitField0 & 0x1) != 0) {
                output.writeString(1, key);
            }
            if ((bitField0 & 0x2) != 0) {
                output.writeString(2, value);
            }
            // The base-class write comes after the fields, so whatever it emits follows them on
            // the wire.
            super.writeTo(output);
        }
        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if ((bitField0 & 0x1) != 0) {
                size += CodedOutputByteBufferNano.computeStringSize(1, key);
            }
            if ((bitField0 & 0x2) != 0) {
                size += CodedOutputByteBufferNano.computeStringSize(2, value);
            }
            return size;
        }
        /**
         * Reads tags until the input gives 0 or skipField reports false, storing each known field
         * and setting its bit. Fields absent from the input keep their current values, which makes
         * this a merge rather than a reset.
         */
        public Item readFrom(ProtoInputReader input) throws IOException {
            while (true) {
                // Each tag packs (field number << 3) | wire type, so the case labels below encode
                // both the field and how it is stored.
                int tag = input.readTag();
                tagCheck: {
                    switch (tag) {
                        // A tag of 0 ends the message, and the object is returned with whatever
                        // has been read so far.
                        case 0:
                            return this;
                        default: {
                            // Unknown tags are passed to skipField. When it reports false, parsing
                            // stops and the partly filled message is returned without an
                            // exception.
                            if (!ProtoUtil.skipField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        // Tag 10 = (1 << 3) | 2: field 1 with length-delimited wire type, matching
                        // writeString(1, key).
                        case 10:
                            key = input.readString();
                            bitField0 |= 0x1;
                            break;
                        case 18:
                            value = input.readString();
                            bitField0 |= 0x2;
                            break;
                    }
                    // The inner breaks leave only the switch; this break leaves the labelled
                    // block, and the while loop then reads the next tag.
                    break tagCheck;
                }
            }
        }
    }

    /**
     * Message with five string or byte fields and one int32. Presence bits run 1, 2, 4, 8, 16, 32
     * in field order 1 to 6, and the same bits gate both writing and sizing.
     */
    public static final class Page extends ProtoMessage {

        // internal field state bitmask.
        private int bitField0;

        private String name;
        private String path;
        /**
         * Holds the exact array passed to setHash or returned by readBytes; neither the setter nor
         * getHash copies it, so the caller and the message share the array.
         */
        private byte[] hash;
        private int index;
        private String summary;
        private String body;

        @Override
        public ProtoMessage mergeFrom(ProtoInputReader input) throws IOException {
            return readFrom(input);
        }

        public String getName() {
            return name;
        }
        public Page setName(String name) {
            if (name == null) {
                throw new NullPointerException();
            }
            this.name = name;
            bitField0 |= 1;
            return this;
        }
        public String getPath() {
            return path;
        }
        public Page setPath(String path) {
            if (path == null) {
                throw new NullPointerException();
            }
            this.path = path;
            bitField0 |= 2;
            return this;
        }
        public byte[] getHash() {
            return hash;
        }
        /**
         * Stores the caller's array reference as it is, so later changes to that array show up in
         * the next writeTo.
         */
        public Page setHash(byte[] hash) {
            if (hash == null) {
                throw new NullPointerException();
            }
            this.hash = hash;
            bitField0 |= 4;
            return this;
        }
        public int getIndex() {
            return index;
        }
        /**
         * Ints need no null check, but the bit is still set, so setIndex(0) writes field 4 with
         * value 0 instead of omitting it.
         */
        public Page setIndex(int index) {
            this.index = index;
            bitField0 |= 8;
            return this;
        }
        public String getSummary() {
            return summary;
        }
        public Page setSummary(String summary) {
            if (summary == null) {
                throw new NullPointerException();
            }
            this.summary = summary;
            bitField0 |= 16;
            return this;
        }
        public String getBody() {
            return body;
        }
        public Page setBody(String body) {
            if (body == null) {
                throw new NullPointerException();
            }
            this.body = body;
            bitField0 |= 32;
            return this;
        }

        public Page() {
            clear();
        }
        public Page clear() {
            bitField0 = 0;
            name = "";
            path = "";
            // Byte fields start at the shared ProtoUtil.EMPTY_BYTES rather than null, so getHash
            // never returns null after clear.
            hash = ProtoUtil.EMPTY_BYTES;
            index = 0;
            summary = "";
            body = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if ((bitField0 & 0x1) != 0) {
                output.writeString(1, name);
            }
            if ((bitField0 & 0x2) != 0) {
                output.writeString(2, path);
            }
            if ((bitField0 & 0x4) != 0) {
                output.writeBytes(3, hash);
            }
            if ((bitField0 & 0x8) != 0) {
                // writeInt32 sign-extends negative values, so index -1 takes a 10-byte varint plus
                // 1 tag byte, 11 bytes in all, and computeInt32Size counts the same.
                output.writeInt32(4, index);
            }
            if ((bitField0 & 0x10) != 0) {
                output.writeString(5, summary);
            }
            if ((bitField0 & 0x20) != 0) {
                output.writeString(6, body);
            }
            super.writeTo(output);
        }
        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if ((bitField0 & 0x1) != 0) {
                size += CodedOutputByteBufferNano.computeStringSize(1, name);
            }
            if ((bitField0 & 0x2) != 0) {
                size += CodedOutputByteBufferNano.computeStringSize(2, path);
            }
            if ((bitField0 & 0x4) != 0) {
                size += CodedOutputByteBufferNano.computeBytesSize(3, hash);
            }
            if ((bitField0 & 0x8) != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(4, index);
            }
            if ((bitField0 & 0x10) != 0) {
                size += CodedOutputByteBufferNano.computeStringSize(5, summary);
            }
            if ((bitField0 & 0x20) != 0) {
                size += CodedOutputByteBufferNano.computeStringSize(6, body);
            }
            return size;
        }
        /**
         * Same tag loop as Item. Tags 10, 18, 26, 42 and 50 are length-delimited fields 1, 2, 3, 5
         * and 6; tag 32 is varint field 4.
         */
        public Page readFrom(ProtoInputReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                tagCheck: {
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            if (!ProtoUtil.skipField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        case 10:
                            name = input.readString();
                            bitField0 |= 0x1;
                            break;
                        case 18:
                            path = input.readString();
                            bitField0 |= 0x2;
                            break;
                        // Tag 26 = (3 << 3) | 2 selects the hash bytes, replacing any earlier
                        // array rather than appending to it.
                        case 26:
                            hash = input.readBytes();
                            bitField0 |= 0x4;
                            break;
                        // Tag 32 = (4 << 3) | 0, a plain varint, so index is read with readInt32
                        // and not with a length prefix.
                        case 32:
                            index = input.readInt32();
                            bitField0 |= 0x8;
                            break;
                        case 42:
                            summary = input.readString();
                            bitField0 |= 0x10;
                            break;
                        case 50:
                            body = input.readString();
                            bitField0 |= 0x20;
                            break;
                    }
                    break tagCheck;
                }
            }
        }
    }

    /**
     * Message with seven bit-tracked scalar fields, a repeated Item field 8 and an int64 field 9.
     * Bits 1 to 128 cover fields 1 to 7 and 9, while items is written whenever it has elements.
     */
    public static final class Document extends ProtoMessage {

        // internal field state bitmask.
        private int bitField0;

        private String name;
        private boolean published;
        private long updated;
        private byte[] data;
        private String author;
        private String summary;
        private String url;
        /**
         * Public and without a presence bit: callers may assign the array directly, and readFrom
         * replaces it with a longer copy each time a run of items is read.
         */
        public Item[] items;
        /**
         * Uses bit 128 even though it is field 9, because the repeated items field 8 has no bit.
         */
        private long size;

        @Override
        public ProtoMessage mergeFrom(ProtoInputReader input) throws IOException {
            return readFrom(input);
        }

        public String getName() {
            return name;
        }
        public Document setName(String name) {
            if (name == null) {
                throw new NullPointerException();
            }
            this.name = name;
            bitField0 |= 1;
            return this;
        }
        public boolean isPublished() {
            return published;
        }
        /**
         * Setting false still marks bit 2, so an explicit false is written as field 2 instead of
         * being dropped.
         */
        public Document setPublished(boolean published) {
            this.published = published;
            bitField0 |= 2;
            return this;
        }
        public long getUpdated() {
            return updated;
        }
        /**
         * Stored as a 64-bit varint; setUpdated(300) costs 3 bytes on the wire, 1 tag byte and 2
         * varint bytes.
         */
        public Document setUpdated(long updated) {
            this.updated = updated;
            bitField0 |= 4;
            return this;
        }
        public byte[] getData() {
            return data;
        }
        public Document setData(byte[] data) {
            if (data == null) {
                throw new NullPointerException();
            }
            this.data = data;
            bitField0 |= 8;
            return this;
        }
        public String getAuthor() {
            return author;
        }
        public Document setAuthor(String author) {
            if (author == null) {
                throw new NullPointerException();
            }
            this.author = author;
            bitField0 |= 16;
            return this;
        }
        public String getSummary() {
            return summary;
        }
        public Document setSummary(String summary) {
            if (summary == null) {
                throw new NullPointerException();
            }
            this.summary = summary;
            bitField0 |= 32;
            return this;
        }
        public String getUrl() {
            return url;
        }
        public Document setUrl(String url) {
            if (url == null) {
                throw new NullPointerException();
            }
            this.url = url;
            bitField0 |= 64;
            return this;
        }
        public long getSize() {
            return size;
        }
        public Document setSize(long size) {
            this.size = size;
            bitField0 |= 128;
            return this;
        }

        public Document() {
            clear();
        }
        /**
         * Puts every field back to its default and the items array back to the shared empty array,
         * so a reused Document starts with no items.
         */
        public Document clear() {
            bitField0 = 0;
            name = "";
            published = false;
            updated = 0L;
            data = ProtoUtil.EMPTY_BYTES;
            author = "";
            summary = "";
            url = "";
            // Points at Item's shared zero-length array instead of allocating one per Document.
            // readFrom never writes into the existing array; it builds a new one, so the shared
            // array stays empty.
            items = Item.getCache();
            size = 0L;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if ((bitField0 & 0x1) != 0) {
                output.writeString(1, name);
            }
            if ((bitField0 & 0x2) != 0) {
                output.writeBool(2, published);
            }
            if ((bitField0 & 0x4) != 0) {
                output.writeInt64(3, updated);
            }
            if ((bitField0 & 0x8) != 0) {
                output.writeBytes(4, data);
            }
            if ((bitField0 & 0x10) != 0) {
                output.writeString(5, author);
            }
            if ((bitField0 & 0x20) != 0) {
                output.writeString(6, summary);
            }
            if ((bitField0 & 0x40) != 0) {
                output.writeString(7, url);
            }
            // The null and length checks let callers leave items null or empty, and then nothing
            // is emitted for field 8.
            if (items != null && items.length > 0) {
                // Each element becomes its own tag-66 entry with its own length prefix.
                for (int i = 0; i < items.length; i++) {
                    Item r = items[i];
                    // Null slots are skipped, so an array like {a, null, b} writes two entries and
                    // a reader gets an array of length 2.
                    if (r != null) {
                        output.writeMessage(8, r);
                    }
                }
            }
            // Field 9 is written after the items, keeping the output in field-number order.
            if ((bitField0 & 0x80) != 0) {
                output.writeInt64(9, size);
            }
            super.writeTo(output);
        }
        @Override
        protected int computeSerializedSize() {
            // This local variable hides the size field, so the field must be reached through
            // this.size further down.
            int size = super.computeSerializedSize();
            if ((bitField0 & 0x1) != 0) {
                size += CodedOutputByteBufferNano.computeStringSize(1, name);
            }
            if ((bitField0 & 0x2) != 0) {
                size += CodedOutputByteBufferNano.computeBoolSize(2, published);
            }
            if ((bitField0 & 0x4) != 0) {
                size += CodedOutputByteBufferNano.computeInt64Size(3, updated);
            }
            if ((bitField0 & 0x8) != 0) {
                size += CodedOutputByteBufferNano.computeBytesSize(4, data);
            }
            if ((bitField0 & 0x10) != 0) {
                size += CodedOutputByteBufferNano.computeStringSize(5, author);
            }
            if ((bitField0 & 0x20) != 0) {
                size += CodedOutputByteBufferNano.computeStringSize(6, summary);
            }
            if ((bitField0 & 0x40) != 0) {
                size += CodedOutputByteBufferNano.computeStringSize(7, url);
            }
            // Mirrors the writeTo loop: null elements add nothing, and each present Item adds its
            // tag, length prefix and encoded body.
            if (items != null && items.length > 0) {
                for (int i = 0; i < items.length; i++) {
                    Item r = items[i];
                    if (r != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(8, r);
                    }
                }
            }
            if ((bitField0 & 0x80) != 0) {
                // this.size is the stored field; a bare size here would mean the running byte
                // total.
                size += CodedOutputByteBufferNano.computeInt64Size(9, this.size);
            }
            return size;
        }
        /**
         * Tags 10, 34, 42, 50 and 58 are length-delimited fields; 16, 24 and 72 are varints; 66
         * starts a run of repeated Items.
         */
        public Document readFrom(ProtoInputReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                tagCheck: {
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            if (!ProtoUtil.skipField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        case 10:
                            name = input.readString();
                            bitField0 |= 0x1;
                            break;
                        // Tag 16 = (2 << 3) | 0, the bool field read as a varint.
                        case 16:
                            published = input.readBool();
                            bitField0 |= 0x2;
                            break;
                        case 24:
                            updated = input.readInt64();
                            bitField0 |= 0x4;
                            break;
                        case 34:
                            data = input.readBytes();
                            bitField0 |= 0x8;
                            break;
                        case 42:
                            author = input.readString();
                            bitField0 |= 0x10;
                            break;
                        case 50:
                            summary = input.readString();
                            bitField0 |= 0x20;
                            break;
                        case 58:
                            url = input.readString();
                            bitField0 |= 0x40;
                            break;
                        // Reads a run of consecutive Item entries in one pass and appends them to
                        // whatever items already holds. A later, separate run of tag 66 appends
                        // again.
                        case 66: {
                            Item r;
                            // The returned count is used as the number of Item entries to read,
                            // with the tag already consumed counting as the first.
                            int size66 = ProtoUtil.repeatedFieldArrayLength(input, 66);
                            // Existing items are kept and the new entries go after them; a null
                            // array counts as length 0.
                            int offset66 = items == null ? 0 : items.length;
                            Item[] newArray66 = new Item[offset66 + size66];
                            if (offset66 != 0) {
                                // For example, with 2 existing items and a count of 3, the new
                                // array has length 5, slots 0 and 1 are copied, and slots 2 to 4
                                // are filled below.
                                System.arraycopy(items, 0, newArray66, 0, offset66);
                            }
                            // Fills every slot but the last. After each message the next tag is
                            // consumed here, since it belongs to the next element of the run.
                            for (; offset66 < newArray66.length - 1; offset66++) {
                                r = new Item();
                                newArray66[offset66] = r;
                                input.readMessage(r);
                                // The tag read here is dropped on purpose, because it is the
                                // tag-66 header of the element about to be read.
                                input.readTag();
                            }
                            // The last element is read without consuming a tag afterwards, so the
                            // outer loop's readTag sees whatever field follows the run.
                            r = new Item();
                            newArray66[offset66] = r;
                            input.readMessage(r);
                            // The new array is swapped in only after all elements are read. If a
                            // read throws, items keeps its old contents.
                            items = newArray66;
                            break;
                        }
                        // Tag 72 = (9 << 3) | 0, the int64 size field.
                        case 72:
                            size = input.readInt64();
                            bitField0 |= 0x80;
                            break;
                    }
                    break tagCheck;
                }
            }
        }
        /**
         * Parses a byte array into a fresh Document through the shared ProtoMessage.mergeFrom
         * helper, so no earlier state is merged in.
         */
        public static Document parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return ProtoMessage.mergeFrom(new Document(), data);
        }
    }

    /**
     * Message with a single int64 field 1 under presence bit 1.
     */
    public static final class Timestamp2 extends ProtoMessage {

        // internal field state bitmask.
        private int bitField0;

        private long time;

        @Override
        public ProtoMessage mergeFrom(ProtoInputReader input) throws IOException {
            return readFrom(input);
        }

        public long getTime() {
            return time;
        }
        /**
         * Marks presence even for 0, so an explicitly set zero time is written as field 1.
         */
        public Timestamp2 setTime(long time) {
            this.time = time;
            bitField0 |= 1;
            return this;
        }

        public Timestamp2() {
            clear();
        }
        public Timestamp2 clear() {
            bitField0 = 0;
            time = 0L;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if ((bitField0 & 0x1) != 0) {
                output.writeInt64(1, time);
            }
            super.writeTo(output);
        }
        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if ((bitField0 & 0x1) != 0) {
                size += CodedOutputByteBufferNano.computeInt64Size(1, time);
            }
            return size;
        }
        /**
         * Only tag 8 = (1 << 3) | 0 is recognised. Every other tag goes through skipField.
         */
        public Timestamp2 readFrom(ProtoInputReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                tagCheck: {
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            if (!ProtoUtil.skipField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        case 8:
                            time = input.readInt64();
                            bitField0 |= 0x1;
                            break;
                    }
                    break tagCheck;
                }
            }
        }
    }

    /**
     * Message with three strings on fields 1 to 3, tracked by bits 1, 2 and 4.
     */
    public static final class Pair2 extends ProtoMessage {

        // internal field state bitmask.
        private int bitField0;

        private String key;
        private String value;
        private String extra;

        @Override
        public ProtoMessage mergeFrom(ProtoInputReader input) throws IOException {
            return readFrom(input);
        }

        public String getKey() {
            return key;
        }
        public Pair2 setKey(String key) {
            if (key == null) {
                throw new NullPointerException();
            }
            this.key = key;
            bitField0 |= 1;
            return this;
        }

        public String getValue() {
            return value;
        }
        public Pair2 setValue(String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            this.value = value;
            bitField0 |= 2;
            return this;
        }

        public String getExtra() {
            return extra;
        }
        public Pair2 setExtra(String extra) {
            if (extra == null) {
                throw new NullPointerException();
            }
            this.extra = extra;
            bitField0 |= 4;
            return this;
        }

        public Pair2() {
            clear();
        }
        public Pair2 clear() {
            bitField0 = 0;
            key = "";
            value = "";
            extra = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if ((bitField0 & 0x1) != 0) {
                output.writeString(1, key);
            }
            if ((bitField0 & 0x2) != 0) {
                output.writeString(2, value);
            }
            if ((bitField0 & 0x4) != 0) {
                output.writeString(3, extra);
            }
            super.writeTo(output);
        }
        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if ((bitField0 & 0x1) != 0) {
                size += CodedOutputByteBufferNano.computeStringSize(1, key);
            }
            if ((bitField0 & 0x2) != 0) {
                size += CodedOutputByteBufferNano.computeStringSize(2, value);
            }
            if ((bitField0 & 0x4) != 0) {
                size += CodedOutputByteBufferNano.computeStringSize(3, extra);
            }
            return size;
        }
        /**
         * Tags 10, 18 and 26 are fields 1, 2 and 3, all length-delimited.
         */
        public Pair2 readFrom(ProtoInputReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                tagCheck: {
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            if (!ProtoUtil.skipField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        case 10:
                            key = input.readString();
                            bitField0 |= 0x1;
                            break;
                        case 18:
                            value = input.readString();
                            bitField0 |= 0x2;
                            break;
                        case 26:
                            extra = input.readString();
                            bitField0 |= 0x4;
                            break;
                    }
                    break tagCheck;
                }
            }
        }
    }

    /**
     * Message with four strings on fields 1 to 4. Only note has a presence query, hasNote.
     */
    public static final class Info extends ProtoMessage {

        // internal field state bitmask.
        private int bitField0;

        private String name;
        private String author;
        private String summary;
        private String note;

        @Override
        public ProtoMessage mergeFrom(ProtoInputReader input) throws IOException {
            return readFrom(input);
        }

        public String getName() {
            return name;
        }
        public Info setName(String name) {
            if (name == null) {
                throw new NullPointerException();
            }
            this.name = name;
            bitField0 |= 1;
            return this;
        }
        public String getAuthor() {
            return author;
        }
        public Info setAuthor(String author) {
            if (author == null) {
                throw new NullPointerException();
            }
            this.author = author;
            bitField0 |= 2;
            return this;
        }
        public String getSummary() {
            return summary;
        }
        public Info setSummary(String summary) {
            if (summary == null) {
                throw new NullPointerException();
            }
            this.summary = summary;
            bitField0 |= 4;
            return this;
        }
        public String getNote() {
            return note;
        }
        /**
         * Marks bit 8, which hasNote reads, so setNote("") still makes hasNote return true.
         */
        public Info setNote(String note) {
            if (note == null) {
                throw new NullPointerException();
            }
            this.note = note;
            bitField0 |= 8;
            return this;
        }
        /**
         * Reports whether note was set by setNote or read from input, independent of its content;
         * it is false again after clear.
         */
        public boolean hasNote() {
            return (bitField0 & 8) != 0;
        }

        public Info() {
            clear();
        }
        public Info clear() {
            bitField0 = 0;
            name = "";
            author = "";
            summary = "";
            note = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if ((bitField0 & 0x1) != 0) {
                output.writeString(1, name);
            }
            if ((bitField0 & 0x2) != 0) {
                output.writeString(2, author);
            }
            if ((bitField0 & 0x4) != 0) {
                output.writeString(3, summary);
            }
            if ((bitField0 & 0x8) != 0) {
                output.writeString(4, note);
            }
            super.writeTo(output);
        }
        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if ((bitField0 & 0x1) != 0) {
                size += CodedOutputByteBufferNano.computeStringSize(1, name);
            }
            if ((bitField0 & 0x2) != 0) {
                size += CodedOutputByteBufferNano.computeStringSize(2, author);
            }
            if ((bitField0 & 0x4) != 0) {
                size += CodedOutputByteBufferNano.computeStringSize(3, summary);
            }
            if ((bitField0 & 0x8) != 0) {
                size += CodedOutputByteBufferNano.computeStringSize(4, note);
            }
            return size;
        }
        public Info readFrom(ProtoInputReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                tagCheck: {
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            if (!ProtoUtil.skipField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        case 10:
                            name = input.readString();
                            bitField0 |= 0x1;
                            break;
                        case 18:
                            author = input.readString();
                            bitField0 |= 0x2;
                            break;
                        case 26:
                            summary = input.readString();
                            bitField0 |= 0x4;
                            break;
                        // Tag 34 = (4 << 3) | 2 fills note and sets the same bit that hasNote
                        // tests.
                        case 34:
                            note = input.readString();
                            bitField0 |= 0x8;
                            break;
                    }
                    break tagCheck;
                }
            }
        }
    }

    /**
     * Message with a single string field 1.
     */
    public static final class Text extends ProtoMessage {

        // internal field state bitmask.
        private int bitField0;

        private String content;

        @Override
        public ProtoMessage mergeFrom(ProtoInputReader input) throws IOException {
            return readFrom(input);
        }

        public String getContent() {
            return content;
        }
        public Text setContent(String content) {
            if (content == null) {
                throw new NullPointerException();
            }
            this.content = content;
            bitField0 |= 1;
            return this;
        }

        public Text() {
            clear();
        }
        public Text clear() {
            bitField0 = 0;
            content = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if ((bitField0 & 0x1) != 0) {
                output.writeString(1, content);
            }
            super.writeTo(output);
        }
        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if ((bitField0 & 0x1) != 0) {
                size += CodedOutputByteBufferNano.computeStringSize(1, content);
            }
            return size;
        }
        /**
         * Only tag 10 is recognised; the loop ends on tag 0 or when skipField reports false.
         */
        public Text readFrom(ProtoInputReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                tagCheck: {
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            if (!ProtoUtil.skipField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        case 10:
                            content = input.readString();
                            bitField0 |= 0x1;
                            break;
                    }
                    break tagCheck;
                }
            }
        }
    }

    /**
     * Message with three strings on fields 1 to 3, tracked by bits 1, 2 and 4.
     */
    public static final class Label extends ProtoMessage {

        // internal field state bitmask.
        private int bitField0;

        private String title;
        private String subtitle;
        private String description;

        @Override
        public ProtoMessage mergeFrom(ProtoInputReader input) throws IOException {
            return readFrom(input);
        }

        public String getTitle() {
            return title;
        }
        public Label setTitle(String title) {
            if (title == null) {
                throw new NullPointerException();
            }
            this.title = title;
            bitField0 |= 1;
            return this;
        }
        public String getSubtitle() {
            return subtitle;
        }
        public Label setSubtitle(String subtitle) {
            if (subtitle == null) {
                throw new NullPointerException();
            }
            this.subtitle = subtitle;
            bitField0 |= 2;
            return this;
        }
        /**
         * Like the other setters, it rejects null and sets bit 4, so field 3 is written
         * afterwards.
         */
        public Label setDescription(String description) {
            if (description == null) {
                throw new NullPointerException();
            }
            this.description = description;
            bitField0 |= 4;
            return this;
        }

        public Label() {
            clear();
        }
        public Label clear() {
            bitField0 = 0;
            title = "";
            subtitle = "";
            description = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if ((bitField0 & 0x1) != 0) {
                output.writeString(1, title);
            }
            if ((bitField0 & 0x2) != 0) {
                output.writeString(2, subtitle);
            }
            if ((bitField0 & 0x4) != 0) {
                output.writeString(3, description);
            }
            super.writeTo(output);
        }
        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if ((bitField0 & 0x1) != 0) {
                size += CodedOutputByteBufferNano.computeStringSize(1, title);
            }
            if ((bitField0 & 0x2) != 0) {
                size += CodedOutputByteBufferNano.computeStringSize(2, subtitle);
            }
            if ((bitField0 & 0x4) != 0) {
                size += CodedOutputByteBufferNano.computeStringSize(3, description);
            }
            return size;
        }
        /**
         * Tags 10, 18 and 26 map to title, subtitle and description.
         */
        public Label readFrom(ProtoInputReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                tagCheck: {
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            if (!ProtoUtil.skipField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        case 10:
                            title = input.readString();
                            bitField0 |= 0x1;
                            break;
                        case 18:
                            subtitle = input.readString();
                            bitField0 |= 0x2;
                            break;
                        case 26:
                            description = input.readString();
                            bitField0 |= 0x4;
                            break;
                    }
                    break tagCheck;
                }
            }
        }
    }

    /**
     * Envelope message: an int kind on field 1 plus seven optional nested messages on fields 2 to
     * 8. Only kind uses a presence bit; each nested message is written exactly when its field is
     * non-null.
     */
    public static final class Record extends ProtoMessage {

        // internal field state bitmask.
        private int bitField0;

        /**
         * readFrom only stores values 0 to 7. setKind stores any int without checking.
         */
        private int kind;
        /**
         * Public nested-message fields with no setters: callers assign them directly, and
         * assigning null removes that field from the output.
         */
        public Page page;
        public Document document;
        public Timestamp2 timestamp;
        public Pair2 pair;
        public Info info;
        public Text text;
        public Label label;

        @Override
        public ProtoMessage mergeFrom(ProtoInputReader input) throws IOException {
            return readFrom(input);
        }

        /**
         * Setting kind 0 still sets bit 1, so field 1 is written with value 0.
         */
        public Record setKind(int kind) {
            this.kind = kind;
            bitField0 |= 1;
            return this;
        }

        public Record() {
            clear();
        }
        /**
         * Unlike the other messages, nested fields go back to null instead of empty instances, so
         * a cleared Record writes nothing beyond the base-class output.
         */
        public Record clear() {
            bitField0 = 0;
            kind = 0;
            page = null;
            document = null;
            timestamp = null;
            pair = null;
            info = null;
            text = null;
            label = null;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if ((bitField0 & 0x1) != 0) {
                output.writeInt32(1, kind);
            }
            // Each non-null nested message is written length-prefixed under its field number, even
            // if that message has no fields set itself.
            if (page != null) {
                output.writeMessage(2, page);
            }
            if (document != null) {
                output.writeMessage(3, document);
            }
            if (timestamp != null) {
                output.writeMessage(4, timestamp);
            }
            if (pair != null) {
                output.writeMessage(5, pair);
            }
            if (info != null) {
                output.writeMessage(6, info);
            }
            if (text != null) {
                output.writeMessage(7, text);
            }
            if (label != null) {
                output.writeMessage(8, label);
            }
            super.writeTo(output);
        }
        /**
         * Adds each non-null nested message through computeMessageSize, which counts its tag,
         * length prefix and body. The null checks must stay identical to writeTo's. This override
         * is public, while the other classes keep it protected.
         */
        @Override
        public int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if ((bitField0 & 0x1) != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(1, kind);
            }
            if (page != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(2, page);
            }
            if (document != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(3, document);
            }
            if (timestamp != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(4, timestamp);
            }
            if (pair != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(5, pair);
            }
            if (info != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(6, info);
            }
            if (text != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(7, text);
            }
            if (label != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(8, label);
            }
            return size;
        }
        /**
         * Tag 8 is the kind varint. Tags 18 to 66 in steps of 8 are the length-delimited nested
         * messages for fields 2 to 8.
         */
        public Record readFrom(ProtoInputReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                tagCheck: {
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            if (!ProtoUtil.skipField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        case 8: {
                            // The value is read before it is checked, so the input stays
                            // positioned correctly even when the value is then dropped.
                            int value8 = input.readInt32();
                            // Values outside 0 to 7 are discarded without error. kind and its bit
                            // keep their previous state; for example, reading 9 into a fresh
                            // Record leaves kind 0 and bit 1 clear.
                            switch (value8) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                    kind = value8;
                                    bitField0 |= 0x1;
                                    break;
                            }
                            break;
                        }
                        case 18: {
                            // An existing Page is reused, so a second tag-18 entry merges into the
                            // first: fields present in both take the later value.
                            if (page == null) {
                                page = new Page();
                            }
                            input.readMessage(page);
                            break;
                        }
                        case 26: {
                            // The same merge rule applies to Document, so repeated tag-26 entries
                            // also append their items to the earlier ones.
                            if (document == null) {
                                document = new Document();
                            }
                            input.readMessage(document);
                            break;
                        }
                        case 34: {
                            if (timestamp == null) {
                                timestamp = new Timestamp2();
                            }
                            input.readMessage(timestamp);
                            break;
                        }
                        case 42: {
                            if (pair == null) {
                                pair = new Pair2();
                            }
                            input.readMessage(pair);
                            break;
                        }
                        case 50: {
                            if (info == null) {
                                info = new Info();
                            }
                            input.readMessage(info);
                            break;
                        }
                        case 58: {
                            if (text == null) {
                                text = new Text();
                            }
                            input.readMessage(text);
                            break;
                        }
                        case 66: {
                            if (label == null) {
                                label = new Label();
                            }
                            input.readMessage(label);
                            break;
                        }
                    }
                    break tagCheck;
                }
            }
        }
        /**
         * Parses a byte array into a fresh Record through ProtoMessage.mergeFrom, so earlier state
         * is never merged in.
         */
        public static Record parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return ProtoMessage.mergeFrom(new Record(), data);
        }
    }

    /**
     * Standalone message with four int32 fields and one bytes field, tracked by bits 1, 2, 4, 8
     * and 16 for fields 1 to 5.
     */
    public static final class Settings2 extends ProtoMessage {

        // internal field state bitmask.
        private int bitField0;

        private int mode;
        private int level;
        private int count;
        /**
         * Defaults to the shared ProtoUtil.EMPTY_BYTES after clear. setPayload and readBytes
         * replace the reference rather than writing into it.
         */
        private byte[] payload;
        private int flags;

        @Override
        public ProtoMessage mergeFrom(ProtoInputReader input) throws IOException {
            return readFrom(input);
        }

        public int getMode() {
            return mode;
        }
        public Settings2 setMode(int mode) {
            this.mode = mode;
            bitField0 |= 1;
            return this;
        }
        public int getLevel() {
            return level;
        }
        public Settings2 setLevel(int level) {
            this.level = level;
            bitField0 |= 2;
            return this;
        }
        public int getCount() {
            return count;
        }
        public Settings2 setCount(int count) {
            this.count = count;
            bitField0 |= 4;
            return this;
        }
        public byte[] getPayload() {
            return payload;
        }
        /**
         * Stores the caller's array reference without copying, so later changes to it reach the
         * next writeTo.
         */
        public Settings2 setPayload(byte[] payload) {
            if (payload == null) {
                throw new NullPointerException();
            }
            this.payload = payload;
            bitField0 |= 8;
            return this;
        }
        public int getFlags() {
            return flags;
        }
        /**
         * Stores any int and sets bit 16, whereas readFrom keeps only 0 or 1 for this field.
         */
        public Settings2 setFlags(int flags) {
            this.flags = flags;
            bitField0 |= 16;
            return this;
        }

        public Settings2() {
            clear();
        }
        public Settings2 clear() {
            bitField0 = 0;
            mode = 0;
            level = 0;
            count = 0;
            payload = ProtoUtil.EMPTY_BYTES;
            flags = 0;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if ((bitField0 & 0x1) != 0) {
                output.writeInt32(1, mode);
            }
            if ((bitField0 & 0x2) != 0) {
                output.writeInt32(2, level);
            }
            if ((bitField0 & 0x4) != 0) {
                output.writeInt32(3, count);
            }
            if ((bitField0 & 0x8) != 0) {
                output.writeBytes(4, payload);
            }
            if ((bitField0 & 0x10) != 0) {
                output.writeInt32(5, flags);
            }
            super.writeTo(output);
        }
        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if ((bitField0 & 0x1) != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(1, mode);
            }
            if ((bitField0 & 0x2) != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(2, level);
            }
            if ((bitField0 & 0x4) != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(3, count);
            }
            if ((bitField0 & 0x8) != 0) {
                size += CodedOutputByteBufferNano.computeBytesSize(4, payload);
            }
            if ((bitField0 & 0x10) != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(5, flags);
            }
            return size;
        }
        /**
         * Tags 8, 16, 24 and 40 are varint fields 1, 2, 3 and 5; tag 34 is the length-delimited
         * payload, field 4.
         */
        public Settings2 readFrom(ProtoInputReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                tagCheck: {
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            if (!ProtoUtil.skipField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        case 8:
                            mode = input.readInt32();
                            bitField0 |= 0x1;
                            break;
                        case 16:
                            level = input.readInt32();
                            bitField0 |= 0x2;
                            break;
                        case 24:
                            count = input.readInt32();
                            bitField0 |= 0x4;
                            break;
                        case 34:
                            payload = input.readBytes();
                            bitField0 |= 0x8;
                            break;
                        // Tag 40 = (5 << 3) | 0. The value is read first so the input stays
                        // aligned, and only 0 or 1 are stored; a value of 2 leaves flags and bit
                        // 16 unchanged.
                        case 40: {
                            int value40 = input.readInt32();
                            switch (value40) {
                                case 0:
                                case 1:
                                    flags = value40;
                                    bitField0 |= 0x10;
                                    break;
                            }
                            break;
                        }
                    }
                    break tagCheck;
                }
            }
        }
        /**
         * Parses a byte array into a fresh Settings2 through ProtoMessage.mergeFrom.
         */
        public static Settings2 parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return ProtoMessage.mergeFrom(new Settings2(), data);
        }
    }
}
