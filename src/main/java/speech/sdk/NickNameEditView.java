package speech.sdk;

import android.content.Context;
import android.text.InputFilter;
import android.widget.EditText;

/** The nickname field of the profile's rename dialog, holding the current nickname. */
public class NickNameEditView extends EditText {
    /** The longest nickname, as the personal centre allows. */
    private static final int MAX_LENGTH = 32;

    public NickNameEditView(Context context) {
        super(context);
        setSingleLine();
        setFilters(new InputFilter[] {new InputFilter.LengthFilter(MAX_LENGTH)});
        setText(AccountPrefsStore.getNickName());
    }

    public String getNickName() {
        return getText().toString().trim();
    }
}
