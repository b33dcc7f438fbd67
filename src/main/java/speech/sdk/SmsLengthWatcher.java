/*
 * Keeps an SMS length indicator current as the user types. Each text change recomputes how many
 * messages the text splits into and how much room is left. The indicator stays hidden for short
 * text and appears once the text nears or passes the end of one message.
 */
package speech.sdk;

import android.content.Context;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SmsLengthWatcher implements TextWatcher {
    private TextView textView;
    private Button sendButton;

    public SmsLengthWatcher(Context context, TextView textView) {
        this.textView = textView;
        sendButton = null;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateSmsCounter(s, textView, sendButton);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Shared counter logic that can also be called without a watcher. sendButton may be null, in
     * which case only the indicator changes; otherwise the button is enabled exactly when the text
     * is non-empty.
     */
    public static void updateSmsCounter(CharSequence s, TextView textView, Button sendButton) {
        if (sendButton != null) {
            if (s.length() > 0) {
                sendButton.setEnabled(true);
            } else {
                sendButton.setEnabled(false);
            }
        }
        // Under 50 characters the split is not computed at all.
        if (s.length() < 50) {
            textView.setVisibility(View.GONE);
            return;
        }
        // calculateLength returns the message count at index 0 and the code units left in the
        // current message at index 2. For 140 plain characters that is 1 message with 20 left, so
        // the view shows "20 / 1". For 60 characters, 100 are left and the view stays hidden.
        int[] params = SmsMessage.calculateLength(s, false);
        int messagesCount = params[0];
        int remainingInCurrentMessage = params[2];
        if (messagesCount <= 1 && remainingInCurrentMessage > 30) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(remainingInCurrentMessage + " / " + messagesCount);
            textView.setVisibility(View.VISIBLE);
        }
    }
}
