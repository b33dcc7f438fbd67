package speech.sdk;

import cn.com.fmsh.FM_Exception;
import cn.com.fmsh.communication.message.enumerate.ETagType;
import cn.com.fmsh.communication.message.exception.FMCommunicationMessageException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TlvElement implements TlvNode {

  private ProtocolRegistry table;
  private byte tag;
  /**
   * Value bytes without header; for type C, toBytes rebuilds it from the children.
   */
  private byte[] data;
  private ETagType type;

  private Logger3 logger = LoggerFactory.getInstance().getLogger();
  private final String logTag = MessageSession.class.getName();

  private List<TlvNode> children = new ArrayList<>();
  private TagDefinition definition;
  /**
   * Set by parse and parseRaw; once true, every setter and addChild throws.
   */
  private boolean loaded = false;

  /**
   * Leaves tag and definition unset until parse or parseRaw runs.
   */
  TlvElement(ProtocolRegistry aTable) {
    table = aTable;
  }

  /**
   * Looks up the definition at once so setters and addChild can check the type; an unknown tag
   * leaves it null and they then throw.
   */
  TlvElement(ProtocolRegistry aTable, byte aTag) {
    table = aTable;
    tag = aTag;
    definition = table.getDefinition(aTag);
  }

  @Override
  public byte getTag() {
    return tag;
  }

  /**
   * Decodes an already split-out value for aTag, returning 0 on success or -2 when the tag is
   * unknown or the value exceeds a nonzero maximum length. The element is marked loaded even when
   * -2 is returned.
   */
  public int parse(byte aTag, byte[] someBytes) throws FMCommunicationMessageException {
    this.tag = aTag;
    loaded = true;
    definition = table.getDefinition(aTag);
    if( definition == null ) {
      if( logger != null )
        logger.d(logTag, String.format(ErrorText.decode("",1,95), aTag));
      return -2;
    }
    type = definition.getType();

    int nlength = someBytes.length;

    if( (definition.getMaxLength() != 0) && (nlength > definition.getMaxLength()) ) {
      if( logger != null )
        logger.d(logTag, String.format(ErrorTextB.decode("",3), aTag));
      return -2;
    }

    this.data = someBytes;

    // A constructed value holds its children's encodings back to back; each entry becomes a child,
    // and children failing isValid are dropped.
    if( ETagType.C == type ) {
      TlvParser parser = TlvParser.getInstance();
      List<TlvParser.TlvEntry> entries = parser.parse(this.data, 1);

      for( TlvParser.TlvEntry tagEntry : entries ) {
        TlvElement aChild = new TlvElement(table);
        aChild.parse( tagEntry.getTag()[0], tagEntry.getValue() );
        if( aChild.isValid() )
          children.add(aChild);
      }
    }

    return 0;
  }

  /**
   * Encodes the string with the TagCodec registered for this tag's type; throws if the element was
   * loaded, has no definition, or no codec exists.
   */
  @Override
  public int setValue(String aValue) throws FMCommunicationMessageException {
    if( loaded )
      throw new FMCommunicationMessageException(String.format(ErrorTextB.decode("",4), tag));
    else if( definition == null )
      throw new FMCommunicationMessageException(String.format(ByteUtils.decode("",226,79), tag));

    type = definition.getType();

    TagCodecRegistry codecRegistry = TagCodecRegistry.getInstance();
    TagCodec codec = codecRegistry.getCodec(type);

    if( codec == null )
      throw new FMCommunicationMessageException( String.format(FM_Exception.insert(210,53,""), tag));

    this.data = codec.encode(aValue);

    return 0;
  }

  /**
   * Accepts a child only on an unloaded type C element and only if its tag is among the
   * definition's child tags. Nothing checks for duplicates, and children keep insertion order,
   * which toBytes follows.
   */
  @Override
  public int addChild(TlvNode aTag) throws FMCommunicationMessageException {
    if( aTag == null )
      throw new FMCommunicationMessageException(String.format(FM_Exception.insert(5,102,""), tag));
    else if( loaded )
      throw new FMCommunicationMessageException(String.format(ExceptionFormatter.decode("",218,27), tag));
    else if( definition == null )
      throw new FMCommunicationMessageException(String.format(ErrorText.decode("",4,51), tag));

    byte theTag = aTag.getTag();

    type = definition.getType();
    if( type != ETagType.C )
      throw new FMCommunicationMessageException(  String.format(ErrorTextB.decode("",352), tag));

    // only tags declared for this constructed tag may be added
    boolean validChild = false;
    for(TagSpec validTag : definition.getChildTags()) {
      if( validTag.getTag() == theTag ) {
        validChild = true;
        break;
      }
    }

    if( !validChild )
      throw new FMCommunicationMessageException(String.format(ErrorTextC.decode(288,""), theTag));

    children.add(aTag);

    return 0;
  }

  /**
   * Stores raw bytes for a type B tag; a maximum length of 0 allows any size.
   */
  @Override
  public int setBytes(byte[] someBytes) throws FMCommunicationMessageException {
    if( loaded )
      throw new FMCommunicationMessageException(String.format(ExceptionFormatter.decode("",4,19), tag));
    else if( definition == null )
      throw new FMCommunicationMessageException(String.format(ErrorTextE.decode(154,87,""), tag));

    type = definition.getType();
    if( type != ETagType.B )
      throw new FMCommunicationMessageException( String.format(FM_Exception.insert(178,43,""), tag));

    if( (definition.getMaxLength() != 0) && (someBytes.length > definition.getMaxLength()) )
      throw new FMCommunicationMessageException(String.format(ErrorTextE.decode(200,110,""), tag));

    this.data = someBytes;
    return 0;
  }

  /**
   * Children are indexed in parse or insertion order; indexes outside 0 to size-1 throw.
   */
  @Override
  public TlvNode getChild(int anIndex) throws FMCommunicationMessageException {
    if( (anIndex < 0) || (anIndex >= children.size()) )
      throw new FMCommunicationMessageException(String.format(ExceptionFormatter.decode("",5,121), tag));

    return children.get(anIndex);
  }

  @Override
  public int setInt(int aValue) throws FMCommunicationMessageException {
    if( loaded )
      throw new FMCommunicationMessageException(String.format(ErrorTextE.decode(3,97,""), tag));
    else if( definition == null )
      throw new FMCommunicationMessageException(String.format(ExceptionFormatter.decode("",2,77), tag));

    type = definition.getType();
    if( type != ETagType.I )
      throw new FMCommunicationMessageException(String.format(MessageText.decode(2,""), tag));

    this.data = ByteUtils.intToBytes(aValue, definition.getMaxLength());

    return 0;
  }

  /**
   * Decodes one whole element, header included, from the start of someBytes. Returns 0 on success,
   * -1 for null, under 2 bytes or a truncated value, -2 for an unknown tag or over-long value;
   * trailing bytes are ignored.
   */
  public int parseRaw(byte[] someBytes) {
    int rc = -1;

    loaded = true;

    if( (someBytes != null) && (someBytes.length >= 2) ) {
      tag = someBytes[0];
      definition = table.getDefinition(tag);
      if( definition == null ) {
        return -2;
      }

      type = definition.getType();

      // Masking reads the length as 0 to 255. Example: 0x10 0x03 a b c gives length 3 with the
      // value at pos 2, so at least 5 bytes are required.
      int length = someBytes[1] & 0xff;
      int pos = 2;

      // a length byte of 0xFF means a two-byte length follows
      if( length == 255 ) {
        if( someBytes.length < 4 ) {
          return -1;
        }
        byte[] brep = new byte[] { someBytes[2], someBytes[3] };
        length = ByteUtils.bytesToInt(brep);
        pos = 4;
      }

      int nlength = someBytes.length;
      if( nlength < (pos + length) ) {
        return -1;
      }
      else {
        if( (definition.getMaxLength() != 0) && (length > definition.getMaxLength()) )
          return -2;

        if( pos + length <= someBytes.length ) {
          this.data = Arrays.copyOfRange(someBytes, pos, pos + length);
          rc = 0;
        }
        else {
          if( logger != null ) {
            StringBuilder sb = new StringBuilder("");
            sb.append( ErrorTextB.decode("",6)).append(someBytes.length)
            .append(ByteUtils.decode("",4,125)).append(String.format(ErrorTextE.decode(2,123,""), length))
            .append(ErrorTextC.decode(2,"")).append(someBytes.length).append(FM_Exception.insert(188,11,""));
            logger.d(logTag, sb.toString());
          }
          rc = -3;
        }
      }
    }

    return rc;
  }

  /**
   * Serializes as tag, length, value, throwing if isValid fails or the value is null; for type C
   * the value is first rebuilt from each child's toBytes, so a child's exception propagates.
   */
  @Override
  public byte[] toBytes() throws FMCommunicationMessageException {
    if( !isValid() ) {
      if( logger != null )
        logger.d(logTag,String.format(ExceptionFormatter.decode("",3,74), tag));
      throw new FMCommunicationMessageException(String.format(MessageText.decode(4,""), tag) );
    }

    if( ETagType.C == type ) {
      this.data = new byte[0];
      for(TlvNode tag : children) {
        byte[] bs = tag.toBytes();
        this.data = ByteUtils.concat(this.data, bs);
      }
    }

    if( this.data == null ) {
      if( logger != null )
        logger.d(logTag, String.format(ErrorTextB.decode("",4), tag));
      throw new FMCommunicationMessageException(String.format(ErrorTextB.decode("",5), tag) );
    }

    int nlength = this.data.length;
    int pos = 2;

    // header: tag, length byte, and two extra length bytes for long values
    byte[] hdr = new byte[4];
    hdr[0] = this.tag;

    // Because 0xFF in the length byte marks the long form, a 255-byte value must use it too.
    // Example: 10 bytes gives a 2-byte header, 12 total; 300 bytes gives 0xFF plus two length
    // bytes, 304 total.
    if( nlength >= 255 ) {
      hdr[1] = (byte)0xff;
      byte[] theLengthAsBytes = ByteUtils.intToBytes(nlength, 2);
      hdr[2] = theLengthAsBytes[0];
      hdr[3] = theLengthAsBytes[1];
      pos = 4;
    }
    else {
      hdr[1] = (byte)nlength;
    }

    byte[] ret = new byte[pos + nlength];

    for(int i = 0; i < pos; ) {
      ret[i] = hdr[ i++];
    }

    for(int i = 0; i < nlength; ) {
      ret[i + pos] = this.data[i++];
    }

    return ret;
  }

  @Override
  public int getInt() throws FMCommunicationMessageException {
    if( ETagType.I == type )
      return ByteUtils.bytesToInt(this.data);

    return -1;
  }

  /**
   * Decodes through the TagCodec for the current type, or returns null when none is registered.
   */
  @Override
  public String getString() throws FMCommunicationMessageException {
    TagCodecRegistry codecRegistry = TagCodecRegistry.getInstance();
    TagCodec codec = codecRegistry.getCodec(type);

    if( codec != null ) {
      String s = codec.decode(this.data);
      return s;
    }

    return null;
  }

  /**
   * Returns the stored array itself for type B and null for other types.
   */
  @Override
  public byte[] getBytes() throws FMCommunicationMessageException {
    if( ETagType.B == type )
      return this.data;

    return null;
  }

  /**
   * Equality checks only the tag byte, so elements with different values or children but the same
   * tag compare equal.
   */
  @Override
  public boolean equals(Object other) {
    if( other == null )
      return false;

    if( other instanceof TlvElement ) {
      TlvElement t = (TlvElement)other;

      if( this.tag == t.tag )
        return true;
    }

    return false;
  }

  @Override
  public int getChildCount() throws FMCommunicationMessageException {
    return children.size();
  }

  @Override
  public TlvNode[] getChildren() throws FMCommunicationMessageException {
    TlvNode[] blah = new TlvNode[0];
    return children.toArray(blah);
  }

  /**
   * Valid requires a definition and, when its maximum length is nonzero, a non-empty value within
   * that maximum; a maximum of 0 skips the value checks, so even a null value passes.
   */
  @Override
  public boolean isValid() {

    if( definition == null ) {
      if( logger != null )
        logger.d(logTag, String.format(ErrorText.decode("",176,87), tag));

      return false;
    }

    if( definition.getMaxLength() != 0 ) {
      if( (data == null) || (data.length < 1) ) {
        if( logger != null )
          logger.d(logTag, String.format(ErrorTextC.decode(1,""), tag));
        return false;
      }

      if( data.length > definition.getMaxLength() ) {
        if( logger != null )
          logger.d(logTag, String.format(MessageText.decode(234,""), tag));
        return false;
      }
    }

    return true;
  }
}
