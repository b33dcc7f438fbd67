/*
 * Receives a connection's move from its old state to its new one, so a pool can track and hand out
 * connections.
 */
package speech.sdk;

import speech.sdk.WebSocketConnection.State;

interface WebSocketStateListener
{

	void onStateChanged(WebSocketConnection connection, State oldState, State newState);

}
