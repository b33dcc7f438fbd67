package speech.sdk;

import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Wire helpers of the protos. The protos name the same two operations in several ways: skipping
 * an unknown field (false at the end of the message) and counting a run of a repeated field.
 */
public final class ProtoUtil {
    public static final byte[] EMPTY_BYTES = WireFormatNano.EMPTY_BYTES;
    public static final String[] EMPTY_STRING_ARRAY = WireFormatNano.EMPTY_STRING_ARRAY;

    private ProtoUtil() {
    }

    public static boolean parseUnknownField(ProtoInputReader input, int tag) throws IOException {
        return WireFormatNano.parseUnknownField(input.input, tag);
    }

    public static boolean skipField(ProtoInputReader input, int tag) throws IOException {
        return parseUnknownField(input, tag);
    }

    public static boolean skipUnknownField(ProtoInputReader input, int tag) throws IOException {
        return parseUnknownField(input, tag);
    }

    /**
     * How many consecutive entries of the repeated field with this tag follow, the current one
     * included; the input stays at the current entry.
     */
    public static int getRepeatedFieldArrayLength(ProtoInputReader input, int tag) throws IOException {
        return WireFormatNano.getRepeatedFieldArrayLength(input.input, tag);
    }

    public static int getRepeatedFieldCount(ProtoInputReader input, int tag) throws IOException {
        return getRepeatedFieldArrayLength(input, tag);
    }

    public static int repeatedFieldArrayLength(ProtoInputReader input, int tag) throws IOException {
        return getRepeatedFieldArrayLength(input, tag);
    }

    public static int repeatedFieldLength(ProtoInputReader input, int tag) throws IOException {
        return getRepeatedFieldArrayLength(input, tag);
    }
}
