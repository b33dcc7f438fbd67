package speech.sdk;

import com.google.protobuf.nano.CodedOutputByteBufferNano;

import java.io.IOException;

/**
 * A single string field 1, written even when empty.
 */
public final class NameMessage extends bwe{
    public String name;

    @Override
    public bwe mergeFrom(bwc proto) throws IOException {
        return readFrom(proto);
    }

    public NameMessage(){
        reset();
    }

    public NameMessage reset(){
        name = "";
        // -1 stops a size computed before reset from being reused.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        output.a(1, name);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize(){
        int size = super.computeSerializedSize();
        size += CodedOutputByteBufferNano.b(1, name);
        return size;
    }

    public NameMessage readFrom(bwc proto) throws IOException{
        while (true) {
            final int tag = proto.a();
            switch (tag) {
                case 0:
                    return this;
                // 10 = field 1 << 3 | wire type 2, a length-delimited string. Tag 0 ends the
                // input.
                case 10:
                    String parsed = proto.i();
                    this.name = parsed;
                    break;
                default:
                    if (!bwg.a(proto, tag)) {
                        return this;
                    }
            }
        }
    }
}
