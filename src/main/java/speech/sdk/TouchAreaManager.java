package speech.sdk;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A TouchDelegate for a view that holds several: a touch goes to the delegates in the order they
 * were added, and the first that takes it handles it.
 */
public class TouchAreaManager extends TouchDelegate {
    private final List<TouchDelegate> delegates = new ArrayList<>();

    public TouchAreaManager(View view) {
        super(new Rect(), view);
    }

    public void addDelegate(TouchDelegate delegate) {
        delegates.add(delegate);
    }

    public void clearDelegates() {
        delegates.clear();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (TouchDelegate delegate : delegates) {
            if (delegate.onTouchEvent(event)) {
                return true;
            }
        }
        return false;
    }
}
