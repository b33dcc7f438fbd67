package speech.sdk;

import android.content.Context;

/** The avatar's circle crop under the name ProfileFragment gives it. */
public class CircleTransformation extends AvatarTransformation {

    public CircleTransformation(Context context) {
        super(context);
    }
}
