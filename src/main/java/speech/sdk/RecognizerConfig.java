/*
 * Protobuf message carrying recognizer settings in fields 1 to 19. User name, region, engine type,
 * result count and threshold have non-empty defaults. reset sets every default. writeTo and
 * computeSerializedSize skip any field equal to its default, using identical checks so the size
 * matches the bytes written. mergeFields overwrites scalars from the stream and merges nested
 * messages. The string fields must be non-null before writing or sizing, because each check calls
 * equals on the field.
 */
package speech.sdk;

import com.google.protobuf.nano.CodedOutputByteBufferNano;

import java.io.IOException;

public final class RecognizerConfig extends ProtoMessage
{
  public String userName;
  public String sessionId;
  public OptionalTripleStringMessage audioConfig;
  public String language;
  public String scene;
  public String product;
  public String deviceId;
  public String region;
  public String extra;
  public String engineType;
  public boolean enableEndpoint;
  public boolean enableCache;
  public int maxResults;
  public RecognitionContext context;
  public int mode;
  public String grammarText;
  public String customWords;
  public String vocabulary;
  public float threshold;

  public RecognizerConfig()
  {
    reset();
  }

  @Override
  public ProtoMessage mergeFrom(ProtoInputReader input)
    throws IOException
  {
    return mergeFields(input);
  }

  public final RecognizerConfig reset()
  {
    // writeTo and computeSerializedSize compare against these values. If one is changed here but
    // not in both comparisons, that field is sent even when left at its default.
    this.userName = "anonyme";
    this.sessionId = "";
    this.audioConfig = null;
    this.language = "";
    this.scene = "";
    this.product = "";
    this.deviceId = "";
    this.region = "global";
    this.extra = "";
    this.engineType = "kNnet3";
    this.enableEndpoint = false;
    this.enableCache = false;
    this.maxResults = 50;
    this.context = null;
    this.mode = 0;
    this.grammarText = "";
    this.customWords = "";
    this.vocabulary = "";
    this.threshold = 0.2F;
    this.cachedSize = -1;
    return this;
  }

  public final void writeTo(CodedOutputByteBufferNano output)
    throws IOException
  {
    // A field set back to its default is left out, so a reader that resets before merging ends up
    // with the same value.
    if (!this.userName.equals("anonyme"))
      output.writeString(1, this.userName);
    if (!this.sessionId.equals(""))
      output.writeString(2, this.sessionId);
    if (this.audioConfig != null)
      output.writeMessage(3, this.audioConfig);
    if (!this.language.equals(""))
      output.writeString(4, this.language);
    if (!this.scene.equals(""))
      output.writeString(5, this.scene);
    if (!this.product.equals(""))
      output.writeString(6, this.product);
    if (!this.deviceId.equals(""))
      output.writeString(7, this.deviceId);
    if (!this.region.equals("global"))
      output.writeString(8, this.region);
    if (!this.extra.equals(""))
      output.writeString(9, this.extra);
    if (!this.engineType.equals("kNnet3"))
      output.writeString(10, this.engineType);
    // Booleans default to false and are written only when true.
    if (this.enableEndpoint)
      output.writeBool(11, this.enableEndpoint);
    if (this.enableCache)
      output.writeBool(12, this.enableCache);
    if (this.maxResults != 50)
      output.writeInt32(13, this.maxResults);
    if (this.context != null)
      output.writeMessage(14, this.context);
    if (this.mode != 0)
      output.writeInt32(15, this.mode);
    if (!this.grammarText.equals(""))
      output.writeString(16, this.grammarText);
    if (!this.customWords.equals(""))
      output.writeString(17, this.customWords);
    if (!this.vocabulary.equals(""))
      output.writeString(18, this.vocabulary);
    // The check compares raw bits, so a NaN threshold, which is never == to anything, still counts
    // as non-default and is written, while exactly 0.2F is skipped.
    if (Float.floatToIntBits(this.threshold) != Float.floatToIntBits(0.2F))
      output.writeFloat(19, this.threshold);
    super.writeTo(output);
  }

  protected final int computeSerializedSize()
  {
    int size = super.computeSerializedSize();
    if (!this.userName.equals("anonyme"))
      size += CodedOutputByteBufferNano.computeStringSize(1, this.userName);
    if (!this.sessionId.equals(""))
      size += CodedOutputByteBufferNano.computeStringSize(2, this.sessionId);
    if (this.audioConfig != null)
      size += CodedOutputByteBufferNano.computeMessageSize(3, this.audioConfig);
    if (!this.language.equals(""))
      size += CodedOutputByteBufferNano.computeStringSize(4, this.language);
    if (!this.scene.equals(""))
      size += CodedOutputByteBufferNano.computeStringSize(5, this.scene);
    if (!this.product.equals(""))
      size += CodedOutputByteBufferNano.computeStringSize(6, this.product);
    if (!this.deviceId.equals(""))
      size += CodedOutputByteBufferNano.computeStringSize(7, this.deviceId);
    if (!this.region.equals("global"))
      size += CodedOutputByteBufferNano.computeStringSize(8, this.region);
    if (!this.extra.equals(""))
      size += CodedOutputByteBufferNano.computeStringSize(9, this.extra);
    if (!this.engineType.equals("kNnet3"))
      size += CodedOutputByteBufferNano.computeStringSize(10, this.engineType);
    if (this.enableEndpoint)
      size += CodedOutputByteBufferNano.computeBoolSize(11, this.enableEndpoint);
    if (this.enableCache)
      size += CodedOutputByteBufferNano.computeBoolSize(12, this.enableCache);
    if (this.maxResults != 50)
      size += CodedOutputByteBufferNano.computeInt32Size(13, this.maxResults);
    if (this.context != null)
      size += CodedOutputByteBufferNano.computeMessageSize(14, this.context);
    if (this.mode != 0)
      size += CodedOutputByteBufferNano.computeInt32Size(15, this.mode);
    if (!this.grammarText.equals(""))
      size += CodedOutputByteBufferNano.computeStringSize(16, this.grammarText);
    if (!this.customWords.equals(""))
      size += CodedOutputByteBufferNano.computeStringSize(17, this.customWords);
    if (!this.vocabulary.equals(""))
      size += CodedOutputByteBufferNano.computeStringSize(18, this.vocabulary);
    if (Float.floatToIntBits(this.threshold) != Float.floatToIntBits(0.2F))
      size += CodedOutputByteBufferNano.computeFloatSize(19, this.threshold);
    return size;
  }

  /**
   * Fields absent from the stream keep their current values; only reset restores the defaults.
   */
  public final RecognizerConfig mergeFields(ProtoInputReader input)
    throws IOException
  {
    while (true)
    {
      int tag = input.readTag();
      switch (tag)
      {
      case 0:
        return this;
      // Each tag is the field number times 8 plus the wire type. Field 1 as a string is 1*8+2 =
      // 10, field 11 as a bool is 11*8+0 = 88, and field 19 as a float is 19*8+5 = 157.
      case 10:
        this.userName = input.readString();
        break;
      case 18:
        this.sessionId = input.readString();
        break;
      case 26:
        if (this.audioConfig == null)
          this.audioConfig = new OptionalTripleStringMessage();
        input.readMessage(this.audioConfig);
        break;
      case 34:
        this.language = input.readString();
        break;
      case 42:
        this.scene = input.readString();
        break;
      case 50:
        this.product = input.readString();
        break;
      case 58:
        this.deviceId = input.readString();
        break;
      case 66:
        this.region = input.readString();
        break;
      case 74:
        this.extra = input.readString();
        break;
      case 82:
        this.engineType = input.readString();
        break;
      case 88:
        this.enableEndpoint = input.readBool();
        break;
      case 96:
        this.enableCache = input.readBool();
        break;
      case 104:
        this.maxResults = input.readInt32();
        break;
      case 114:
        if (this.context == null)
          this.context = new RecognitionContext();
        input.readMessage(this.context);
        break;
      case 120:
      {
        // The value is always read first, so the stream stays aligned even when the value is
        // rejected; mode then keeps whatever it held before.
        int value = input.readInt32();
        // unknown mode values are ignored
        switch (value)
        {
        case 0:
        case 1:
          this.mode = value;
          break;
        default:
          break;
        }
        break;
      }
      // Fields 16 and above need two-byte tags; for example, 16*8+2 = 130.
      case 130:
        this.grammarText = input.readString();
        break;
      case 138:
        this.customWords = input.readString();
        break;
      case 146:
        this.vocabulary = input.readString();
        break;
      // Wire type 5 is a fixed 32-bit value, which is read here as a float.
      case 157:
        this.threshold = input.readFloat();
        break;
      default:
        // If skipField returns false, the merge stops and fields already read stay set.
        if (!ProtoUtil.skipField(input, tag))
          return this;
        break;
      }
    }
  }
}
