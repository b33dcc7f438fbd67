package speech.sdk;

import android.view.View;

/**
 * The base of full-screen pages that draw their own header (the main screen): the content fills
 * the window and the toolbar of BaseActivity stays hidden.
 */
public class AppBaseActivity extends BaseActivity {

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        hideToolBar();
    }
}
