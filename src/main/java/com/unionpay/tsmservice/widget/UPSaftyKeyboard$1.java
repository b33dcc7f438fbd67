/*
 * Routes messages from an Android Handler to the owning keyboard's show, hide and editor-changed
 * listeners, chosen by the message code. Each listener is read from the keyboard at dispatch time,
 * and the edited value is written back to it.
 */
package com.unionpay.tsmservice.widget;

import android.os.Handler;
import android.os.Message;

final class UPSaftyKeyboard$1 implements Handler.Callback {
    final /* synthetic */ UPSaftyKeyboard this$0;

    UPSaftyKeyboard$1(UPSaftyKeyboard keyboard) {
        this.this$0 = keyboard;
    }

    // 0: keyboard shown, 1: keyboard hidden, 2: edited content changed (arg1 carries the new value)
    @Override
    public final boolean handleMessage(Message message) {
        switch(message.what) {
        case 0:
            if(this.this$0.showListener != null) {
                this.this$0.showListener.onShow();
            }
            break;
        case 1:
            if(this.this$0.hideListener != null) {
                this.this$0.hideListener.onHide();
            }

            // This runs after the hide listener, and also when no hide listener is set.
            UPSaftyKeyboard.access$9000(this.this$0);
            break;
        case 2:
            if(this.this$0.editorChangedListener != null) {
                // The stored value changes only when a listener is registered; otherwise arg1 is
                // dropped.
                this.this$0.editorValue = message.arg1;
                this.this$0.editorChangedListener.onEditorChanged(this.this$0.editorValue);
            }
            break;
        default:
            // Returning false lets the Handler fall back to its own handleMessage for unknown
            // codes.
            return false;
        }

        return true;
    }
}
