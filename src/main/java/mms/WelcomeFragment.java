/*
 * Shows the login and sign-up buttons and passes a click on either to the hosting activity as a
 * navigation key.
 */
package mms;

import android.os.Bundle;
import android.view.View;

import com.torsazo.companion.R;

import speech.sdk.BaseFragment;

/** The account screen's first page: log in or sign up. */
public class WelcomeFragment extends BaseFragment implements View.OnClickListener {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_welcome;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.go_login_btn).setOnClickListener(this);
        view.findViewById(R.id.go_sign_up_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The host activity must implement FragmentNavigator, or this cast fails on the first
        // click.
        FragmentNavigator navigator = (FragmentNavigator) getActivity();
        if (v.getId() == R.id.go_login_btn) {
            // The keys "key_login" and "key_sign_up" select the page; neither navigation passes an
            // argument.
            navigator.navigateTo("key_login", null);
        } else if (v.getId() == R.id.go_sign_up_btn) {
            navigator.navigateTo("key_sign_up", null);
        }
    }
}
