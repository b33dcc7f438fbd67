package speech.sdk;

import android.widget.Toast;

/**
 * A screen under the app's toolbar, whose title is the activity title and whose up arrow closes
 * the screen (see BaseActivity). Pages with a header of their own call hideToolBar.
 */
public class ToolBarActivity extends BaseActivity {
    /** Tells the user something briefly. */
    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
