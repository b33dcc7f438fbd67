/*
 * A protobuf message with a string name as field 1 and an int count as field 2, serialized through
 * CodedOutputByteBufferNano and parsed tag by tag from a ProtoInputReader. writeTo and
 * computeSerializedSize list the same fields, so the computed size matches the bytes written.
 */
package speech.sdk;

import com.google.protobuf.nano.CodedOutputByteBufferNano;

import java.io.IOException;

public final class NameCountMessage extends ProtoMessage{
    public String name;
    public int count;

    @Override
    public ProtoMessage mergeFrom(ProtoInputReader proto) throws IOException {
        return readFrom(proto);
    }

    public NameCountMessage(){
        reset();
    }

    public NameCountMessage reset(){
        name = "";
        count = 0;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        output.writeString(1, name);
        // Both fields are written even when empty or zero.
        output.writeInt32(2, count);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize(){
        int size = super.computeSerializedSize();
        size += CodedOutputByteBufferNano.computeStringSize(1, name);
        size += CodedOutputByteBufferNano.computeInt32Size(2, count);
        return size;
    }

    /**
     * Fields absent from the input keep their current values, so reading merges into this object.
     */
    public NameCountMessage readFrom(ProtoInputReader proto) throws IOException{
        while (true) {
            final int tag = proto.readTag();
            switch (tag) {
                // Tag 0 marks the end of input.
                case 0:
                    return this;
                // Tags are the field number times 8 plus the wire type: 10 is field 1
                // length-delimited, 16 is field 2 varint.
                case 10:
                    String parsed = proto.readString();
                    this.name = parsed;
                    break;
                case 16:
                    this.count = proto.readInt32();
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
