package speech.sdk;

import com.google.protobuf.nano.CodedOutputByteBufferNano;

import java.io.IOException;

/**
 * Three string fields numbered 1 to 3, always written even when empty.
 */
public final class TripleStringMessage extends bwe{
    public String name;
    public String value;
    public String extra;

    @Override
    public bwe mergeFrom(bwc proto) throws IOException {
        return readFrom(proto);
    }

    public TripleStringMessage(){
        reset();
    }

    public TripleStringMessage reset(){
        name = "";
        value = "";
        extra = "";
        // -1 stops a size computed before reset from being reused.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        output.a(1, name);
        output.a(2, value);
        output.a(3, extra);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize(){
        // Must count exactly the fields writeTo emits, in the same numbering.
        int size = super.computeSerializedSize();
        size += CodedOutputByteBufferNano.b(1, name);
        size += CodedOutputByteBufferNano.b(2, value);
        size += CodedOutputByteBufferNano.b(3, extra);
        return size;
    }

    public TripleStringMessage readFrom(bwc proto) throws IOException{
        while (true) {
            // Protobuf tags are field << 3 | wire type: 10 = field 1, 18 = field 2, 26 = field 3,
            // all length-delimited. Tag 0 ends the input.
            final int tag = proto.a();
            switch (tag) {
                case 0:
                    return this;
                case 10:
                    String parsed = proto.i();
                    name = parsed;
                    break;
                case 18:
                    value = proto.i();
                    break;
                case 26:
                    extra = proto.i();
                    break;
                default:{
                    // When bwg.a returns false, parsing stops and the fields read so far are kept.
                    if (!bwg.a(proto, tag)) {
                        return this;
                    }
                }
            }
        }
    }
}
