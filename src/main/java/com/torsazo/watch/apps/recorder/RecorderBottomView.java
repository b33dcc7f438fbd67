/*
 * Shows a bar of rename, delete and share actions, enables them by how many recordings are
 * selected, and reports clicks to one ActionCallback as integer action ids. The layout is inflated
 * into this view when its own inflation finishes, and that is also when the three buttons get this
 * view as their click listener. setSelectedCallback must be called before any button is clicked,
 * because a click with no callback throws.
 */
package com.torsazo.watch.apps.recorder;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.torsazo.companion.R;

import speech.sdk.Logger2;

public class RecorderBottomView extends FrameLayout implements View.OnClickListener {
    /**
     * Set only through setSelectedCallback; onClick requires it to be non-null.
     */
    private ActionCallback callback;

    public RecorderBottomView(@NonNull Context context) {
        super(context);
    }

    public RecorderBottomView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RecorderBottomView(@NonNull Context context, @Nullable AttributeSet attrs,
                              int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // With attachToRoot true, the layout's views become children of this FrameLayout and
        // inflate returns this view, so the lookups in bindClickListeners search those new
        // children.
        bindClickListeners(LayoutInflater.from(getContext())
                .inflate(R.layout.recorder_bottom_view, this, true));
    }

    private void bindClickListeners(View view) {
        view.findViewById(R.id.record_rename).setOnClickListener(this);
        view.findViewById(R.id.record_delete).setOnClickListener(this);
        view.findViewById(R.id.record_share).setOnClickListener(this);
    }

    public void setSelectedCallback(ActionCallback callback) {
        this.callback = callback;
    }

    /**
     * Zero selected disables all three actions, one enables all three, and more than one enables
     * delete and share but not rename; for example 3 takes the default branch and disables only
     * rename. A negative count matches no branch and leaves every enabled state as it was.
     */
    public void updateSelection(int selectedNum) {
        Logger2.debug("RecorderBottomView", "selectSum is: " + selectedNum);
        switch (selectedNum) {
            case 0:
                setDeleteEnabled(false);
                setRenameEnabled(false);
                setShareEnabled(false);
                break;
            case 1:
                setDeleteEnabled(true);
                setRenameEnabled(true);
                setShareEnabled(true);
                break;
            default:
                if (1 < selectedNum) {
                    setRenameEnabled(false);
                    setDeleteEnabled(true);
                    setShareEnabled(true);
                }
                break;
        }
    }


    /**
     * Each setter looks up both the icon and its text label from the root of the view hierarchy
     * rather than from this view, and gives both the same state.
     */
    private void setDeleteEnabled(boolean enabled) {
        getRootView().findViewById(R.id.record_delete).setEnabled(enabled);
        getRootView().findViewById(R.id.record_delete_text).setEnabled(enabled);
    }


    private void setRenameEnabled(boolean enabled) {
        getRootView().findViewById(R.id.record_rename).setEnabled(enabled);
        getRootView().findViewById(R.id.record_rename_text).setEnabled(enabled);
    }

    private void setShareEnabled(boolean enabled) {
        getRootView().findViewById(R.id.record_share).setEnabled(enabled);
        getRootView().findViewById(R.id.record_share_text).setEnabled(enabled);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (null == callback) {
            throw new IllegalStateException("the mCallback can not be null");
        } else {
            // Action ids: 0 = rename, 1 = delete, 2 = share
            if (id == R.id.record_delete) {
                callback.onActionSelected(1);
            } else if (id == R.id.record_rename) {
                callback.onActionSelected(0);
            } else if (id == R.id.record_share) {
                callback.onActionSelected(2);
            }
        }
    }

    public interface ActionCallback {
        void onActionSelected(int actionId);
    }
}
