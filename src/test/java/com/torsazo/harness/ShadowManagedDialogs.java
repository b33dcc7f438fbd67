/*
 * Makes Activity.showDialog under Robolectric create each id's dialog once, through the activity's
 * onCreateDialog, and keep it in the parent shadow's map. It then runs onPrepareDialog before
 * every show. Reflection reaches both the shadow's private map and the activity's protected
 * callbacks.
 */
package com.torsazo.harness;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Activity.showDialog as Android does it: Robolectric's shadow calls onPrepareDialog only when it
 * creates the dialog, Android calls it before every showing (screens reset or load their dialog's
 * fields there).
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
    @RealObject private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        try {
            // The cache is ShadowActivity's own private dialogForId map, so dialogs made here land
            // where the parent shadow keeps them.
            Field field = ShadowActivity.class.getDeclaredField("dialogForId");
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<Integer, Dialog> dialogs = (Map<Integer, Dialog>) field.get(this);
            Dialog dialog = dialogs.get(id);
            if (dialog == null) {
                Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class,
                        Bundle.class);
                create.setAccessible(true);
                dialog = (Dialog) create.invoke(activity, id, args);
                // If onCreateDialog has no dialog for this id, it returns null. Then false is
                // returned and nothing is cached, so a later call tries creating it again.
                if (dialog == null) {
                    return false;
                }
                dialogs.put(id, dialog);
            }
            Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class,
                    Dialog.class, Bundle.class);
            prepare.setAccessible(true);
            // This runs on every call, cached dialog included. For example, a second showDialog(1,
            // args) reuses the dialog but still prepares it with the new args.
            prepare.invoke(activity, id, dialog, args);
            dialog.show();
            return true;
        } catch (ReflectiveOperationException e) {
            // A missing field or method, or an exception thrown inside a callback (wrapped as
            // InvocationTargetException), surfaces as an unchecked failure.
            throw new IllegalStateException(e);
        }
    }
}
