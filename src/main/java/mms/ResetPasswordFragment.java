package mms;

import com.torsazo.companion.R;

/** The forgotten-password pages: as sign-up, with the captcha of a reset. */
public class ResetPasswordFragment extends SignUpFragment {

    @Override
    protected String getRestType() {
        return "rest_reset_pwd";
    }

    @Override
    protected int getTitleRes() {
        return R.string.reset_pwd_title;
    }

    @Override
    public String getModule() {
        return "findpassword";
    }
}
