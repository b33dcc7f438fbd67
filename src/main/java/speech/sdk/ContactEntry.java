package speech.sdk;

/**
 * One phone number of a contact, as ContactManager reads it from the contacts provider, with the
 * pinyin of the name for voice search.
 */
public class ContactEntry {
    public String name;
    public String number;
    public int type;
    public int id;
    public String initials;
    public String pinyin;
}
