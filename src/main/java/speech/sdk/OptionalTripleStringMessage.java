package speech.sdk;

import com.google.protobuf.nano.CodedOutputByteBufferNano;

import java.io.IOException;

/**
 * Same fields and tags as TripleStringMessage, but empty strings are not written, so they read
 * back as the "" set by reset().
 */
public final class OptionalTripleStringMessage extends bwe{
    public String name;
    public String value;
    public String extra;

    @Override
    public bwe mergeFrom(bwc proto) throws IOException {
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
        // Every condition here must match the one in computeSerializedSize, or the size and the
        // bytes written disagree.
        if (!this.name.equals("")){
            output.a(1, name);
        }
        if (!this.value.equals("")){
            output.a(2, value);
        }
        if (!this.extra.equals("")){
            output.a(3, extra);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize(){
        // Empty fields add nothing, so an all-empty message adds no bytes of its own.
        int size = super.computeSerializedSize();
        if (!this.name.equals("")){
            size += CodedOutputByteBufferNano.b(1, name);
        }
        if (!this.value.equals("")){
            size += CodedOutputByteBufferNano.b(2, value);
        }
        if (!this.extra.equals("")){
            size += CodedOutputByteBufferNano.b(3, extra);
        }
        return size;
    }

    public OptionalTripleStringMessage readFrom(bwc proto) throws IOException{
        while (true) {
            // Tags 10, 18 and 26 are fields 1 to 3 as length-delimited values. A missing field
            // keeps its "" default.
            final int tag = proto.a();
            switch (tag) {
                case 0:
                    return this;
                case 10:
                    name = proto.i();
                    break;
                case 18:
                    value = proto.i();
                    break;
                case 26:
                    extra = proto.i();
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
