package speech.sdk;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

/**
 * Base of the project's protobuf messages: a nano message that reads itself from a
 * ProtoInputReader. Writing, sizes and toByteArray/mergeFrom come from MessageNano.
 */
public abstract class ProtoMessage extends MessageNano {

    public abstract ProtoMessage mergeFrom(ProtoInputReader input) throws IOException;

    @Override
    public MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
        return mergeFrom(new ProtoInputReader(input));
    }
}
