/*
 * Protobuf message holding one string name as field 1, written with a matching computed size and
 * read back by tag.
 */
package speech.sdk;

import com.google.protobuf.nano.CodedOutputByteBufferNano;

import java.io.IOException;

public final class NameMessage extends ProtoMessage{
    public String name;

    @Override
    public ProtoMessage mergeFrom(ProtoInputReader proto) throws IOException {
        return readFrom(proto);
    }

    public NameMessage(){
        reset();
    }

    public NameMessage reset(){
        name = "";
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Written even when name is empty.
        output.writeString(1, name);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize(){
        int size = super.computeSerializedSize();
        size += CodedOutputByteBufferNano.computeStringSize(1, name);
        return size;
    }

    /**
     * A name absent from the input leaves the current value in place.
     */
    public NameMessage readFrom(ProtoInputReader proto) throws IOException{
        while (true) {
            final int tag = proto.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 10 is field 1 (1 × 8) plus length-delimited wire type 2.
                case 10:
                    String parsed = proto.readString();
                    this.name = parsed;
                    break;
                default:
                    // Unknown tags are skipped; if skipping fails, parsing stops with what was
                    // read so far.
                    if (!ProtoUtil.skipField(proto, tag)) {
                        return this;
                    }
            }
        }
    }
}
