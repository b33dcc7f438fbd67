package speech.sdk;

/**
 * Factory for online decoders and offline result processors.
 *
 */
public interface QueryFactory
{
	/**
	 * May return null, and callers must check for it.
	 */
	OnlineDecoder createQuery(OnlineDecoder.DecoderListener listener, String token);
	OfflineResultProcessor createResult();
}
