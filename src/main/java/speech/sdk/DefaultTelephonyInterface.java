package speech.sdk;

import android.content.Context;

/**
 * A telephony interface which can't answer calls.
 */
public class DefaultTelephonyInterface extends TelephonyInterface {

    public DefaultTelephonyInterface(Context context) {
        super(context);
    }

    @Override
    public void answerCall() {
        // It's not supported.
    }
}
