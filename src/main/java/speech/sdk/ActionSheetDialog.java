package speech.sdk;

import android.content.Context;

import mms.ListSelectDialog;

/** The list of choices under the name ProfileFragment gives it; a tap reports the position. */
public class ActionSheetDialog extends ListSelectDialog {

    public interface ActionSheetListener {
        void onItemClick(int position);
    }

    public ActionSheetDialog(Context context) {
        super(context);
    }

    public void setOnItemClickListener(final ActionSheetListener listener) {
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClickListener(int index) {
                listener.onItemClick(index);
            }
        });
    }
}
