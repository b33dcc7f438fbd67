package speech.sdk;

/**
 * The payment centre's transit-card page, named in PageNameRegistry for its page name. The
 * transit-card chain it belongs to stays out of the build (see README), and nothing shows it.
 */
public class BusCardFragment extends CompanionBaseFragment {
}
