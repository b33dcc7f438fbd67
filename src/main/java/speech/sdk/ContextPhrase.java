/*
 * Holds one text value as a protobuf message, sent as field 1 with wire type 2, which makes its
 * tag 10. reset restores the empty text and marks the cached size unknown with -1. writeTo and
 * computeSerializedSize both add the base class output after the field, and mergeFields reads tags
 * until the input ends.
 */
package speech.sdk;

import com.google.protobuf.nano.CodedOutputByteBufferNano;

import java.io.IOException;

public final class ContextPhrase extends ProtoMessage
{
  public String text;

  public ContextPhrase()
  {
    reset();
  }

  @Override
  public ProtoMessage mergeFrom(ProtoInputReader input)
    throws IOException
  {
    return mergeFields(input);
  }

  public final ContextPhrase reset()
  {
    this.text = "";
    this.cachedSize = -1;
    return this;
  }

  public final void writeTo(CodedOutputByteBufferNano output)
    throws IOException
  {
    // The string is written even when it is empty, so an empty text still costs one tag byte and
    // one zero length byte.
    output.writeString(1, this.text);
    super.writeTo(output);
  }

  protected final int computeSerializedSize()
  {
    return super.computeSerializedSize() + CodedOutputByteBufferNano.computeStringSize(1, this.text);
  }

  public final ContextPhrase mergeFields(ProtoInputReader input)
    throws IOException
  {
    while (true)
    {
      int tag = input.readTag();
      switch (tag)
      {
      // A zero tag marks the end of the input.
      case 0:
        return this;
      // When the stream repeats field 1, the later value overwrites the earlier text.
      case 10:
        this.text = input.readString();
        break;
      default:
        // Unknown tags are skipped; if skipField returns false the merge stops, and the fields
        // read so far keep their values.
        if (!ProtoUtil.skipField(input, tag))
          return this;
        break;
      }
    }
  }
}
