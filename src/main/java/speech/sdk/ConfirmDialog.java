/*
 * Shows a two-button confirmation dialog whose parts sit in one layout and are hidden or shown by
 * the setters. Text setters hide the title or message when it is empty, and the content and picker
 * setters reveal their areas. Any button text or listener reveals the button row. Most other
 * methods are alternate names that forward to setTitleAndMessage, setView, setButtons,
 * setSubmitText, setSingleButton or setListener. Clicks reach the ConfirmDeleteListener stored by
 * setListener, and show(Listener) adapts the simpler Listener onto it.
 */
package speech.sdk;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.torsazo.companion.R;

/**
 * The app's two-button dialog: a title, a message or a custom view (or a number picker), a cancel
 * and a submit button, shown once a caller sets buttons, a button text or a listener; a dialog
 * given only a message (or title) is a plain loading dialog. Callers name the same calls in
 * several forms (setButtons, setButtonTexts, setButtonLabels; setTitleAndMessage,
 * setTitleAndContent; setListener, setOnDialogListener...): each form is here.
 */
public class ConfirmDialog extends Dialog {

    /**
     * Receives the clicks: cancel calls onCancel after the dialog is dismissed, while submit
     * leaves dismissing to onSubmit.
     */
    public interface ConfirmDeleteListener {
        void onSubmit();

        void onCancel();
    }

    public interface Listener {
        void onConfirm();

        void onCancel();
    }

    private final TextView titleView;
    private final TextView messageView;
    private final FrameLayout contentView;
    private final NumberPicker picker;
    private final Button cancelButton;
    private final Button submitButton;
    private final View buttons;
    /**
     * Null until setListener; with none set, submit just dismisses and cancel only dismisses.
     */
    private ConfirmDeleteListener listener;

    public ConfirmDialog(Context context) {
        this(context, false);
    }

    /** With cancelOnTouchOutside true, a tap outside the dialog closes it. */
    public ConfirmDialog(Context context, boolean cancelOnTouchOutside) {
        super(context);
        // The title feature is removed before setContentView, because Android requires window
        // features to be requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        setCanceledOnTouchOutside(cancelOnTouchOutside);
        titleView = (TextView) findViewById(R.id.confirm_title);
        messageView = (TextView) findViewById(R.id.confirm_message);
        contentView = (FrameLayout) findViewById(R.id.confirm_content);
        picker = (NumberPicker) findViewById(R.id.confirm_picker);
        cancelButton = (Button) findViewById(R.id.confirm_cancel);
        submitButton = (Button) findViewById(R.id.confirm_submit);
        buttons = findViewById(R.id.confirm_buttons);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, so the dialog is already closed when onCancel runs.
                dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener the dialog stays open; onSubmit must dismiss it, which
                // show(Listener) does.
                if (listener != null) {
                    listener.onSubmit();
                } else {
                    dismiss();
                }
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        setTitleText(title);
    }

    @Override
    public void setTitle(int titleId) {
        setTitleText(getContext().getText(titleId));
    }

    /**
     * Both setTitle overrides end here instead of at the window's title, which the constructor
     * turned off.
     */
    public void setTitleText(CharSequence title) {
        titleView.setText(title);
        // Null or empty text hides the title so no blank line takes space.
        titleView.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
        messageView.setVisibility(message == null || message.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public void setMessage(int messageId) {
        setMessage(getContext().getText(messageId));
    }

    public void setTitleAndMessage(CharSequence title, CharSequence message) {
        setTitleText(title);
        setMessage(message);
    }

    public void setTitleAndMessage(int titleId, int messageId) {
        setTitleAndMessage(getContext().getText(titleId), getContext().getText(messageId));
    }

    public void setTitleAndContent(CharSequence title, CharSequence content) {
        setTitleAndMessage(title, content);
    }

    public void setTitleAndContent(int titleId, int contentId) {
        setTitleAndMessage(titleId, contentId);
    }

    public void setTitleAndDesc(int titleId, int descId) {
        setTitleAndMessage(titleId, descId);
    }

    public void setContent(CharSequence title, CharSequence content) {
        setTitleAndMessage(title, content);
    }

    public void setContentRes(int titleId, int contentId) {
        setTitleAndMessage(titleId, contentId);
    }

    public void setView(View view) {
        // Replaces any earlier custom view; the new view fills the width and wraps its height.
        contentView.removeAllViews();
        contentView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView.setVisibility(View.VISIBLE);
    }

    public void setCustomView(View view) {
        setView(view);
    }

    /** Shows a number picker from min to max, starting at value; getValue reads it back. */
    public void setRange(int min, int max, int value) {
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        // The picker becomes visible here, and nothing in the dialog hides it again.
        picker.setVisibility(View.VISIBLE);
    }

    public int getValue() {
        return picker.getValue();
    }

    /**
     * Sets the cancel text first, then the submit text; both reveal the button row.
     */
    public void setButtons(String cancelText, String submitText) {
        setCancelText(cancelText);
        setSubmitText(submitText);
    }

    public void setButtonTexts(String cancelText, String submitText) {
        setButtons(cancelText, submitText);
    }

    public void setButtonLabels(String cancelText, String submitText) {
        setButtons(cancelText, submitText);
    }

    public void setButtonText(String cancelText, String submitText) {
        setButtons(cancelText, submitText);
    }

    public void setCancelText(String text) {
        cancelButton.setText(text);
        // Makes the cancel button visible again, undoing an earlier setSingleButton.
        cancelButton.setVisibility(View.VISIBLE);
        buttons.setVisibility(View.VISIBLE);
    }

    public void setSubmitText(String text) {
        submitButton.setText(text);
        // Only the button row is shown; the submit button's own visibility is left as the layout
        // set it.
        buttons.setVisibility(View.VISIBLE);
    }

    public void setConfirmText(String text) {
        setSubmitText(text);
    }

    public void setPositiveText(String text) {
        setSubmitText(text);
    }

    /** One button only: the submit button, with this text. */
    public void setSingleButton(String text) {
        // Hides cancel before setting the text; a later setCancelText or setButtons brings it
        // back.
        cancelButton.setVisibility(View.GONE);
        setSubmitText(text);
    }

    public void setButton(String text) {
        setSingleButton(text);
    }

    public void setListener(ConfirmDeleteListener listener) {
        this.listener = listener;
        // Setting a listener also reveals the buttons, even if no button text was set.
        buttons.setVisibility(View.VISIBLE);
    }

    public void setConfirmDeleteListener(ConfirmDeleteListener listener) {
        setListener(listener);
    }

    public void setConfirmListener(ConfirmDeleteListener listener) {
        setListener(listener);
    }

    public void setOnDialogListener(ConfirmDeleteListener listener) {
        setListener(listener);
    }

    public void setDeleteListener(ConfirmDeleteListener listener) {
        setListener(listener);
    }

    /** Shows the dialog; either button closes it, then submit calls onConfirm, cancel onCancel. */
    public void show(final Listener callback) {
        // Replaces any listener set earlier. The wrapper dismisses before onConfirm, and the
        // cancel button's own handler has already dismissed before onCancel.
        setListener(new ConfirmDeleteListener() {
            @Override
            public void onSubmit() {
                dismiss();
                callback.onConfirm();
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }
        });
        show();
    }
}
