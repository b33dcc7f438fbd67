package speech.sdk;

import android.text.TextUtils;

import com.torsazo.wear.common.base.TicwatchModels;

/**
 * Tells the vendor's own watches from the partners' watches that run its system.
 */
public class ModelChecker {
    /** A known model that is not a Ticwatch. */
    public static boolean isPartnerModel(String model) {
        return !TextUtils.isEmpty(model) && !TicwatchModels.isTicwatch(model);
    }
}
