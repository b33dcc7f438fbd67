package speech.sdk;

/**
 * A page of the companion app (the payment cards...): its views are reported to the "companion"
 * module under the name registered for its class.
 */
public class CompanionBaseFragment extends BaseFragment {

    @Override
    public String getModule() {
        return "companion";
    }
}
