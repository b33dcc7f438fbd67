package speech.sdk;

/**
 * The base of the settings screens: a list of settings under the toolbar, titled with setTitle,
 * whose up arrow closes the screen.
 */
public class BaseSettingsActivity extends BaseActivity {
}
