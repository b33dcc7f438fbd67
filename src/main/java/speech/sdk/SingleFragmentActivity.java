package speech.sdk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.torsazo.companion.R;

/**
 * A screen that shows one fragment under the toolbar, titled getTitleRes. The fragment gets the
 * intent's extras as its arguments unless createFragment gave it some.
 */
public abstract class SingleFragmentActivity extends BaseActivity {

    public abstract Fragment createFragment();

    public abstract int getTitleRes();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_single_fragment);
        setTitle(getTitleRes());
        FragmentManager manager = getSupportFragmentManager();
        // After a re-creation the fragment manager has restored the fragment already.
        if (manager.findFragmentById(R.id.ui_fragment_container) == null) {
            Fragment fragment = createFragment();
            if (fragment.getArguments() == null) {
                fragment.setArguments(getIntent().getExtras());
            }
            manager.beginTransaction().add(R.id.ui_fragment_container, fragment).commit();
        }
    }
}
