/*
 * Protobuf message holding a repeated string list in field 1 and four optional nested messages in
 * fields 2 to 5. A nested message that is absent stays null and is neither written nor counted.
 * writeTo and computeSerializedSize use the same field order and the same null checks, so the
 * computed size matches the bytes written. mergeFields appends parsed words to the existing array.
 * When a nested field repeats, it is merged into a single instance that is created the first time
 * the field appears.
 */
package speech.sdk;

import com.google.protobuf.nano.CodedOutputByteBufferNano;

import java.io.IOException;

public final class RecognitionContext extends ProtoMessage
{
  public String[] words;
  public TripleStringMessage hints;
  public NameMessage rules;
  public NameCountMessage lexicon;
  public ContextPhrase phrases;

  public RecognitionContext()
  {
    reset();
  }

  @Override
  public ProtoMessage mergeFrom(ProtoInputReader input)
    throws IOException
  {
    return mergeFields(input);
  }

  public final RecognitionContext reset()
  {
    // reset uses the shared empty array rather than null, so merging and writing see length 0.
    this.words = ProtoUtil.EMPTY_STRING_ARRAY;
    this.hints = null;
    this.rules = null;
    this.lexicon = null;
    this.phrases = null;
    this.cachedSize = -1;
    return this;
  }

  public final void writeTo(CodedOutputByteBufferNano output)
    throws IOException
  {
    if ((this.words != null) && (this.words.length > 0))
      for (int i = 0; i < this.words.length; i++)
      {
        String str = this.words[i];
        // Null entries are skipped here and in computeSerializedSize, which keeps the two in step.
        if (str != null)
          output.writeString(1, str);
      }
    if (this.hints != null)
      output.writeMessage(2, this.hints);
    if (this.rules != null)
      output.writeMessage(3, this.rules);
    if (this.lexicon != null)
      output.writeMessage(4, this.lexicon);
    if (this.phrases != null)
      output.writeMessage(5, this.phrases);
    super.writeTo(output);
  }

  protected final int computeSerializedSize()
  {
    int size = super.computeSerializedSize();
    if ((this.words != null) && (this.words.length > 0))
    {
      int dataSize = 0;
      int count = 0;
      for (int i = 0; i < this.words.length; i++)
      {
        String str = this.words[i];
        if (str != null)
        {
          count++;
          dataSize += CodedOutputByteBufferNano.computeStringSizeNoTag(str);
        }
      }
      // one tag byte per non-null entry
      size = size + dataSize + count * 1;
    }
    if (this.hints != null)
      size += CodedOutputByteBufferNano.computeMessageSize(2, this.hints);
    if (this.rules != null)
      size += CodedOutputByteBufferNano.computeMessageSize(3, this.rules);
    if (this.lexicon != null)
      size += CodedOutputByteBufferNano.computeMessageSize(4, this.lexicon);
    if (this.phrases != null)
      size += CodedOutputByteBufferNano.computeMessageSize(5, this.phrases);
    return size;
  }

  public final RecognitionContext mergeFields(ProtoInputReader input)
    throws IOException
  {
    while (true)
    {
      int tag = input.readTag();
      switch (tag)
      {
      case 0:
        return this;
      case 10:
      {
        // append the run of consecutive entries of field 1 to the existing words
        int length = ProtoUtil.getRepeatedFieldArrayLength(input, 10);
        int index;
        if (this.words == null)
          index = 0;
        else
          index = this.words.length;
        // Existing words are copied first and the new ones appended after them. With 2 words held
        // and a run of 3 entries, length is 3 and the array has 5 slots, with the new strings at
        // indices 2 to 4.
        String[] newWords = new String[length + index];
        if (index != 0)
          System.arraycopy(this.words, 0, newWords, 0, index);
        // After each entry except the last, the loop reads the next tag, which the run length
        // guarantees is 10. The last entry leaves the following tag for the outer loop to read.
        while (index < newWords.length - 1)
        {
          newWords[index] = input.readString();
          input.readTag();
          index++;
        }
        newWords[index] = input.readString();
        this.words = newWords;
        break;
      }
      case 18:
        // When a message field repeats in the stream, it merges into the same instance instead of
        // replacing it.
        if (this.hints == null)
          this.hints = new TripleStringMessage();
        input.readMessage(this.hints);
        break;
      case 26:
        if (this.rules == null)
          this.rules = new NameMessage();
        input.readMessage(this.rules);
        break;
      case 34:
        if (this.lexicon == null)
          this.lexicon = new NameCountMessage();
        input.readMessage(this.lexicon);
        break;
      case 42:
        if (this.phrases == null)
          this.phrases = new ContextPhrase();
        input.readMessage(this.phrases);
        break;
      default:
        // If skipField returns false, parsing ends with the fields read so far kept.
        if (!ProtoUtil.skipField(input, tag))
          return this;
        break;
      }
    }
  }
}
