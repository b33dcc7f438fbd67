/*
 * Protobuf message of three strings, name, value and extra, as fields 1 to 3, all written every
 * time. Unlike the optional variant, empty strings are still encoded, so computeSerializedSize
 * counts all three fields, matching writeTo.
 */
package speech.sdk;

import com.google.protobuf.nano.CodedOutputByteBufferNano;

import java.io.IOException;

public final class TripleStringMessage extends ProtoMessage{
    public String name;
    public String value;
    public String extra;

    @Override
    public ProtoMessage mergeFrom(ProtoInputReader proto) throws IOException {
        return readFrom(proto);
    }

    public TripleStringMessage(){
        reset();
    }

    public TripleStringMessage reset(){
        name = "";
        value = "";
        extra = "";
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Each field is written even when empty, which costs two bytes per empty string: one tag
        // byte and a zero length.
        output.writeString(1, name);
        output.writeString(2, value);
        output.writeString(3, extra);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize(){
        int size = super.computeSerializedSize();
        size += CodedOutputByteBufferNano.computeStringSize(1, name);
        size += CodedOutputByteBufferNano.computeStringSize(2, value);
        size += CodedOutputByteBufferNano.computeStringSize(3, extra);
        return size;
    }

    /**
     * Reads until tag 0 or an unskippable field; fields absent from the input keep their values.
     */
    public TripleStringMessage readFrom(ProtoInputReader proto) throws IOException{
        while (true) {
            final int tag = proto.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 10 is field 1 × 8 plus wire type 2; tags 18 and 26 follow the same rule for
                // fields 2 and 3.
                case 10:
                    String parsed = proto.readString();
                    name = parsed;
                    break;
                case 18:
                    value = proto.readString();
                    break;
                case 26:
                    extra = proto.readString();
                    break;
                default:{
                    // When skipField returns false, parsing stops and the fields read so far are kept.
                    if (!ProtoUtil.skipField(proto, tag)) {
                        return this;
                    }
                }
            }
        }
    }
}
