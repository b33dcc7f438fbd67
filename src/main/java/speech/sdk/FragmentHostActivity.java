/*
 * Reads the fragment class name, its argument bundle and an optional color resource from the
 * intent, and adds the fragment to the container only when none is there yet.
 */
package speech.sdk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.torsazo.companion.R;

/**
 * Shows the fragment that InputValidator.startFragment names, with its own toolbar; the status
 * bar takes the color the caller gave.
 */
public class FragmentHostActivity extends BaseActivity {
    static final String EXTRA_FRAGMENT = "extra_fragment";
    static final String EXTRA_COLOR = "extra_color";
    static final String EXTRA_ARGS = "extra_args";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_single_fragment);
        hideToolBar();
        // 0 means no color was given, so the status bar keeps the theme's color; any other value
        // is resolved as a color resource id.
        int color = getIntent().getIntExtra(EXTRA_COLOR, 0);
        if (color != 0) {
            getWindow().setStatusBarColor(getResources().getColor(color));
        }
        FragmentManager manager = getSupportFragmentManager();
        // After a configuration change the manager restores the existing fragment, so this check
        // prevents adding a second copy.
        if (manager.findFragmentById(R.id.ui_fragment_container) == null) {
            // EXTRA_FRAGMENT must name a Fragment class with a public no-argument constructor, or
            // Fragment.instantiate throws.
            Fragment fragment = Fragment.instantiate(this,
                    getIntent().getStringExtra(EXTRA_FRAGMENT),
                    getIntent().getBundleExtra(EXTRA_ARGS));
            manager.beginTransaction().add(R.id.ui_fragment_container, fragment).commit();
        }
    }
}
