package speech.sdk;

public class StringCleaner
{
	/**
	 * Flags combine by bitwise OR and are applied as trim, strip letters, then truncate, so
	 * truncation counts what remains. For example flags 0x06 on "ab1234567890123" give
	 * "1234567890". Null in gives null.
	 */
	public static String cleanText(String in, int flags)
	{
		if (in == null)
			return null;

		String out = in;

		if ((flags & FLAG_TRIM) == FLAG_TRIM)
		{
			out = out.trim();
		}

		if ((flags & FLAG_ALPHA) == FLAG_ALPHA)
		{
			out = out.replaceAll("[a-zA-Z]", "");
		}

		if ((flags & FLAG_MAXLEN) == FLAG_MAXLEN && out.length() > 10)
		{
			out = out.substring(0, 10);
		}

		return out;
	}
	
	private static final int FLAG_TRIM     = 0x01;  // if non-zero, remove space before AND after the whole text, including tabs and other control characters
	private static final int FLAG_ALPHA    = 0x02;  // if non-zero, remove all Alphabet
	private static final int FLAG_MAXLEN   = 0x04;  // if non-zero, take the leading 10 characters
}
