package speech.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

/** A plain dialog around the recorder's own view (the delete confirmation). */
public class RecordDialog extends AlertDialog {

    public RecordDialog(Context context, View view) {
        super(context);
        setView(view);
    }
}
