/*
 * Non-cancelable dialog with a close button and a text line. The part of the text matching the
 * faq_click_here string is coloured and underlined. Taps on the button or anywhere on the text
 * line go to Callback; the dialog never dismisses itself, so the host closes it from the
 * callbacks.
 */
package com.torsazo.wear.companion.setup.qr;

import android.app.Dialog;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.torsazo.companion.R;

public class PairFaqDialog extends Dialog implements View.OnClickListener {
    private Callback mCallback;

    public PairFaqDialog(Context context) {
        super(context, R.style.TorsazoDialogStyle);
        init();
    }

    private void init() {
        // requestFeature must come before setContentView, which is why window features are set
        // first.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().getAttributes().windowAnimations = R.style.TorsazoDialogAnimation;
        View rootView = this.getLayoutInflater().inflate(R.layout.dialog_pair_faq, null);
        // Back and outside touches do not close the dialog.
        this.setCancelable(false);
        this.setContentView(rootView);
        rootView.findViewById(R.id.btn_close).setOnClickListener(this);
        TextView pairTv = (TextView) rootView.findViewById(R.id.pair_tv);
        pairTv.setOnClickListener(this);
        setTextStyle(pairTv);
    }

    /**
     * Only the first occurrence is styled. For example, with a 10-character match starting at
     * index 4, the spans cover indices 4 to 14. With no match, the text is set back unstyled.
     */
    private void setTextStyle(TextView textView) {
        String faqText = textView.getText().toString();
        String clickStr = getContext().getString(R.string.faq_click_here);
        if (TextUtils.isEmpty(faqText) || clickStr == null) {
            return;
        }
        int startIndex = faqText.indexOf(clickStr);
        SpannableString spannableString = new SpannableString(faqText);
        if (startIndex != -1) {
            spannableString.setSpan(
                        new ForegroundColorSpan(getContext().getResources().getColor(R.color.blue_text_color)),
                        startIndex, clickStr.length() + startIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(
                    new UnderlineSpan(), startIndex, clickStr.length() + startIndex,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(spannableString);
    }

    /**
     * Passing null clears the callback; taps then do nothing.
     */
    public void setCallback(Callback mCallback) {
        this.mCallback = mCallback;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                if (mCallback != null) {
                    mCallback.onClose();
                }
                break;
            // The whole text line is the tap target, not just the styled part.
            case R.id.pair_tv:
                if (mCallback != null) {
                    mCallback.onPair();
                }
                break;
            default:
                break;
        }
    }

    public interface Callback {
        void onClose();
        void onPair();
    }
}
