package speech.sdk;

/**
 * A screen under the app's toolbar, whose title is the activity title and whose up arrow closes
 * the screen (see BaseActivity). Pages with a header of their own call hideToolBar.
 */
public class ToolBarActivity extends BaseActivity {
}
