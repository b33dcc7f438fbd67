/*
 * Shows a centered confirm/cancel dialog with a title and a caller-supplied content view. The
 * title comes from the arguments under "alert_dialog_title". The content view and the confirm
 * listener are plain fields, so callers set arguments, call setContentView and setConfirmListener,
 * and only then call show. The confirm button runs the listener and then dismisses the dialog. The
 * cancel button, a touch outside or back only dismisses it.
 */
package speech.sdk;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torsazo.companion.R;

public class AlertDialogFragment extends BaseDialogFragment {

    private TextView titleView;
    private FrameLayout contentContainer;
    private String title;
    private OnConfirmListener confirmListener;
    private View contentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
    }

    /**
     * A null listener is ignored, so an earlier listener stays in place.
     */
    public void setConfirmListener(OnConfirmListener listener) {
        if (listener != null) {
            confirmListener = listener;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Together with setCancelable(true), this lets a touch outside or back close the dialog
        // without calling the listener.
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(Gravity.CENTER);
        setCancelable(true);
        return dialog;
    }

    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            // With no arguments the title stays null, and setText(null) then shows empty text.
            title = args.getString("alert_dialog_title");
        }
    }

    @Override
    protected int[] getDialogSize() {
        return new int[]{ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT};
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With attachToRoot true, inflate returns the container when one is given, so the lookups
        // below search its whole subtree.
        View view = inflater.inflate(R.layout.dialog_alert_fragment, container, true);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        titleView = (TextView) view.findViewById(R.id.title);
        contentContainer = (FrameLayout) view.findViewById(R.id.alert_dialog_content);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The content view must already be set here, since binding happens when the dialog's view
        // is created. It spans the full width of the frame.
        contentContainer.addView(contentView, params);
        View cancelBtn = view.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Allowing state loss lets the dialog close even after the host has saved its
                // state.
                dismissAllowingStateLoss();
            }
        });
        View confirmBtn = view.findViewById(R.id.confirm_btn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener runs before the dialog is dismissed, so it can still read values
                // from the content view.
                if (confirmListener != null) {
                    confirmListener.onConfirmClick();
                }
                dismissAllowingStateLoss();
            }
        });
        titleView.setText(title);
    }

    public void show(android.support.v4.app.FragmentActivity activity, String tag) {
        show(activity.getSupportFragmentManager(), tag);
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    public interface OnConfirmListener {
        void onConfirmClick();
    }
}
