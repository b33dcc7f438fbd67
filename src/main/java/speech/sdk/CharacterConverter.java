/*
 * Stores a Character as a one-letter string; reading keeps only the first char, and an empty
 * string throws.
 */
package speech.sdk;

public class CharacterConverter extends TypeConverter<String, Character> {
    @Override
    public String getDBValue(Character model) {
        return model == null ? null : new String(new char[]{model});
    }

    @Override
    public Character getModelValue(String data) {
        return data == null ? null : data.charAt(0);
    }
}
