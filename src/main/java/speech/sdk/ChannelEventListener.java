package speech.sdk;

import com.torsazo.android.node.Channel;

/**
 * Combines Channel.OnReadListener and Channel.OnStateChangeListener so one object can be passed wherever either is expected.
 */
public interface ChannelEventListener extends Channel.OnReadListener, Channel.OnStateChangeListener {
}
