/*
 * Protobuf message of three strings, name, value and extra, as fields 1 to 3, with empty strings
 * left out of the encoding. writeTo and computeSerializedSize apply the same emptiness checks, so
 * the size matches the bytes written; readFrom fills fields by tag.
 */
package speech.sdk;

import com.google.protobuf.nano.CodedOutputByteBufferNano;

import java.io.IOException;

public final class OptionalTripleStringMessage extends ProtoMessage{
    public String name;
    public String value;
    public String extra;

    @Override
    public ProtoMessage mergeFrom(ProtoInputReader proto) throws IOException {
        return readFrom(proto);
    }

    public OptionalTripleStringMessage(){
        reset();
    }

    public OptionalTripleStringMessage reset(){
        name = "";
        value = "";
        extra = "";
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Empty strings are skipped, so a message with all three empty writes only what the
        // superclass adds.
        if (!this.name.equals("")){
            output.writeString(1, name);
        }
        if (!this.value.equals("")){
            output.writeString(2, value);
        }
        if (!this.extra.equals("")){
            output.writeString(3, extra);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize(){
        int size = super.computeSerializedSize();
        // These checks mirror writeTo; changing one without the other makes the computed size
        // disagree with the output.
        if (!this.name.equals("")){
            size += CodedOutputByteBufferNano.computeStringSize(1, name);
        }
        if (!this.value.equals("")){
            size += CodedOutputByteBufferNano.computeStringSize(2, value);
        }
        if (!this.extra.equals("")){
            size += CodedOutputByteBufferNano.computeStringSize(3, extra);
        }
        return size;
    }

    /**
     * A field missing from the input keeps its current value, which on a fresh object is the empty
     * string set by reset.
     */
    public OptionalTripleStringMessage readFrom(ProtoInputReader proto) throws IOException{
        while (true) {
            final int tag = proto.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tags 10, 18 and 26 are fields 1, 2 and 3 with wire type 2 (field × 8 + 2).
                case 10:
                    name = proto.readString();
                    break;
                case 18:
                    value = proto.readString();
                    break;
                case 26:
                    extra = proto.readString();
                    break;
                default:
                    // When skipField returns false, parsing stops and the fields read so far are kept.
                    if (!ProtoUtil.skipField(proto, tag)) {
                        return this;
                    }
            }
        }
    }
}
