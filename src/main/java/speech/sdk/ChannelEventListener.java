package speech.sdk;

import com.torsazo.android.node.Channel;

/**
 * Combines Channel.d and Channel.e so one object can be passed wherever either is expected.
 */
public interface ChannelEventListener extends Channel.d, Channel.e {
}
