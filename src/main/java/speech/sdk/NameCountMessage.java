package speech.sdk;

import com.google.protobuf.nano.CodedOutputByteBufferNano;

import java.io.IOException;

/**
 * A string field 1 and an int field 2, both always written.
 */
public final class NameCountMessage extends bwe{
    public String name;
    public int count;

    @Override
    public bwe mergeFrom(bwc proto) throws IOException {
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
        output.a(1, name);
        output.a(2, count);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize(){
        int size = super.computeSerializedSize();
        size += CodedOutputByteBufferNano.b(1, name);
        // The count is sized with the integer encoder, matching how writeTo emits field 2.
        size += CodedOutputByteBufferNano.c(2, count);
        return size;
    }

    public NameCountMessage readFrom(bwc proto) throws IOException{
        while (true) {
            final int tag = proto.a();
            switch (tag) {
                case 0:
                    return this;
                case 10:
                    String parsed = proto.i();
                    this.name = parsed;
                    break;
                // 16 = field 2 << 3 | wire type 0, the varint form the count is written in.
                case 16:
                    this.count = proto.g();
                    break;
                default:
                    // When bwg.a returns false, parsing stops and the fields read so far are kept.
                    if (!bwg.a(proto, tag)) {
                        return this;
                    }
            }
        }
    }
}
