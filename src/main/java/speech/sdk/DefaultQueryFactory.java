/*
 * Creates an OnlineDecoder only when OfflineModelManager holds a decoder for the token, and
 * returns null otherwise. Each result request gets a new OfflineResultProcessor.
 */
package speech.sdk;

public class DefaultQueryFactory implements QueryFactory
{	
	@Override
	public OnlineDecoder createQuery(final OnlineDecoder.DecoderListener listener, String token)
	{
		return OfflineModelManager.getInstance().hasDecoder(token) ? new OnlineDecoder(listener, OfflineModelManager.getInstance().getDecoder(token)) : null;
	}

	@Override
	public OfflineResultProcessor createResult()
	{
		return new OfflineResultProcessor();
	}
}
