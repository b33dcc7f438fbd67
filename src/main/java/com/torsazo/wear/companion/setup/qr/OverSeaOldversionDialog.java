/*
 * Dialog with five description lines, each with its first two characters recoloured. It has an
 * underlined info line that opens an intro page through ACTION_VIEW, and a confirm button that
 * opens a download page and then dismisses. The host can set a dismiss callback, which runs once.
 */
package com.torsazo.wear.companion.setup.qr;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsazo.companion.R;

public class OverSeaOldversionDialog extends BaseDialogFragment {
    private static final String INTRO_URL = "https://watch.example/pages/intro";
    private static final String OVERSEA_OLD_DOWNLOAD_URL = "https://watch.example/pages/download";
    private View mRootView;
    private OnDissMissCallback mDissMissCallabck;

    @Override
    protected View getLayoutView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_dialog_oversea_version_failed, container, true);
        initView();
        return mRootView;
    }

    private void initView() {
        ((TextView) mRootView.findViewById(R.id.desc1)).setText(getColorStr(R.string.tips_oversea_old_version_dialog_desc1));
        ((TextView) mRootView.findViewById(R.id.desc2)).setText(getColorStr(R.string.tips_oversea_old_version_dialog_desc2));
        ((TextView) mRootView.findViewById(R.id.desc3)).setText(getColorStr(R.string.tips_oversea_old_version_dialog_desc3));
        ((TextView) mRootView.findViewById(R.id.desc4)).setText(getColorStr(R.string.tips_oversea_old_version_dialog_desc4));
        ((TextView) mRootView.findViewById(R.id.desc5)).setText(getColorStr(R.string.tips_oversea_old_version_dialog_desc5));
        TextView infoLink = (TextView) mRootView.findViewById(R.id.info_link);
        // LinkMovementMethod and the underline paint flag only style the text; the click listener
        // below is what opens the page.
        infoLink.setMovementMethod(LinkMovementMethod.getInstance());
        infoLink.setText(R.string.tips_oversea_old_version_dialog_info_link);
        infoLink.getPaint().setFlags(infoLink.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        infoLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(INTRO_URL);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        mRootView.findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(OVERSEA_OLD_DOWNLOAD_URL);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                // Dismissal goes through BaseDialogFragment's guarded path after the page is
                // launched.
                dissMissDialog();
            }
        });
    }

    private SpannableString getColorStr(@StringRes int resId) {
        SpannableString spannableString = new SpannableString(mContext.getString(resId));
        // The span covers characters 0 to 2, end exclusive, so each of these strings needs at
        // least two characters or setSpan throws.
        spannableString.setSpan(new ForegroundColorSpan(getResources()
                .getColor(R.color.oversea_dialog_num_color)), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Fires only while still added, then clears itself, so each set callback runs at most
        // once.
        if (mDissMissCallabck != null && isAdded()) {
            mDissMissCallabck.onDisMiss();
            mDissMissCallabck = null;
        }
    }

    public interface OnDissMissCallback {
        void onDisMiss();
    }

    public void setCallabck(OnDissMissCallback callabck) {
        // A null argument is ignored, so an existing callback cannot be cleared this way.
        if (callabck != null) {
            mDissMissCallabck = callabck;
        }
    }
}
