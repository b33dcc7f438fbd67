package com.torsazo.harness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as Android plays it, under Robolectric: starts activities and services by
 * intent, keeps the activity stack (started activities come on top, finished ones go, results go
 * back), and gives the user's hand: click, long click, type, back, options menu. It reads the top
 * screen back (activity, visible texts, dialog, toast) and draws it to a PNG.
 */
public class Host {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<Integer> requestCodes = new ArrayDeque<>();
    /** The starts that went to other apps (a browser, Alipay...), in order. */
    public final List<Intent> outside = new ArrayList<>();
    private String lastToast;

    public Host() {
        // The services that App.onCreate starts (the data layer's, the foreground notification's)
        // are brought up by the tests that need them (WatchLink binds the data layer): the queue of
        // started services begins empty, so that a test reads the services its own steps start.
        while (shadowOf(app()).getNextStartedService() != null) {
        }
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Starts an activity of this app, as startActivity would. */
    public Activity start(Intent intent) {
        launch(intent, -1);
        settle();
        return top();
    }

    public Service startService(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(
                intent.getComponent().getClassName());
        Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        settle();
        return service;
    }

    public void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        settle();
    }

    public void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /**
     * Runs the main looper and lets real time pass (up to 30 s) until condition holds, checked
     * under lock when there is one (a stand-in's state).
     */
    public void waitFor(Object lock, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !holds(lock, condition); i++) {
            settle();
            Thread.sleep(10);
        }
        if (!holds(lock, condition)) {
            throw new AssertionError("not reached on " + screenTexts());
        }
    }

    private static boolean holds(Object lock, BooleanSupplier condition) {
        if (lock == null) {
            return condition.getAsBoolean();
        }
        synchronized (lock) {
            return condition.getAsBoolean();
        }
    }

    /** Runs the main looper, then brings started activities on top and removes finished ones. */
    public void settle() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            Activity top = top();
            ShadowActivity.IntentForResult next = top == null ? null
                    : shadowOf(top).getNextStartedActivityForResult();
            // Every start is recorded in both lists: take it from both, so that it runs once.
            Intent appNext = shadowOf(app()).getNextStartedActivity();
            if (next != null || appNext != null) {
                Intent intent = next != null ? next.intent : appNext;
                if (resolve(intent) != null) {
                    if (top != null) {
                        stack.peek().pause().stop();
                    }
                    launch(intent, next != null ? next.requestCode : -1);
                    if (top == null) {
                        // a start with no activity on top is in the activities' list too
                        shadowOf(top()).getNextStartedActivityForResult();
                    }
                } else {
                    System.out.println("started outside the app: " + intent);
                    outside.add(intent);
                }
                changed = true;
            } else if (top != null && top.isFinishing()) {
                ActivityController<? extends Activity> done = stack.pop();
                int requestCode = requestCodes.pop();
                ShadowActivity finished = shadowOf(done.get());
                done.pause().stop().destroy();
                if (!stack.isEmpty()) {
                    if (requestCode >= 0) {
                        shadowOf(top()).receiveResult(done.getIntent(), finished.getResultCode(),
                                finished.getResultIntent());
                    }
                    stack.peek().restart().resume();
                }
                changed = true;
            }
            if (!changed) {
                return;
            }
        }
    }

    private ComponentName resolve(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent().getPackageName().equals(app().getPackageName())
                    ? intent.getComponent() : null;
        }
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        if (info == null || !info.activityInfo.packageName.equals(app().getPackageName())) {
            return null;
        }
        return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
    }

    private void launch(Intent intent, int requestCode) {
        try {
            ComponentName component = resolve(intent);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
                    component.getClassName());
            intent.setComponent(component);
            stack.push(Robolectric.buildActivity(cls, intent).setup());
            requestCodes.push(requestCode);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no class for " + intent, e);
        }
    }

    public Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** The window that takes the user's hand: the showing dialog, else the top activity. */
    private View window() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** A shown view by id name ("add_qm_btn") or by its text. */
    public View find(String target) {
        View root = window();
        int id = app().getResources().getIdentifier(target, "id", app().getPackageName());
        if (id == 0) {
            id = app().getResources().getIdentifier(target, "id", "android");
        }
        View found = id != 0 ? findId(root, id) : null;
        if (found == null) {
            found = findText(root, target);
        }
        if (found == null) {
            throw new IllegalArgumentException("no view '" + target + "' on " + describe());
        }
        return found;
    }

    /** The view of id on screen (a pager's current page), else the first one in the window. */
    private static View findId(View root, int id) {
        View found = findOnScreen(root, id);
        return found != null ? found : root.findViewById(id);
    }

    private static View findOnScreen(View view, int id) {
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = onScreen(group, group.getChildAt(i)) ? findOnScreen(group.getChildAt(i), id) : null;
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether child of group can be on screen: a pager shows its current page only. */
    private static boolean onScreen(ViewGroup group, View child) {
        if (!(group instanceof android.support.v4.view.ViewPager)
                || ((android.support.v4.view.ViewPager.LayoutParams) child.getLayoutParams()).isDecor) {
            return true;
        }
        // the page's position, which the pager keeps in the page's layout parameters
        int position = org.robolectric.util.ReflectionHelpers.getField(child.getLayoutParams(), "position");
        return position == ((android.support.v4.view.ViewPager) group).getCurrentItem();
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = onScreen(group, group.getChildAt(i)) ? findText(group.getChildAt(i), text) : null;
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void click(String target) {
        View view = find(target);
        View item = view;
        while (item.getParent() instanceof View && !(item.getParent() instanceof AdapterView)) {
            item = (View) item.getParent();
        }
        if (item.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) item.getParent();
            int position = list.getPositionForView(item);
            list.performItemClick(item, position, list.getItemIdAtPosition(position));
        } else {
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            view.performClick();
        }
        settle();
    }

    public void longClick(String target) {
        View view = find(target);
        while (!view.isLongClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performLongClick();
        settle();
    }

    public void type(String target, String text) {
        ((TextView) find(target)).setText(text);
        settle();
    }

    public void back() {
        Dialog dialog = dialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else {
            top().onBackPressed();
        }
        settle();
    }

    /** Picks an options-menu item (of the toolbar, or of the window) by id name or title. */
    public void menu(String target) {
        Activity activity = top();
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        android.support.v7.widget.Toolbar toolbar = toolbar(activity.getWindow().getDecorView());
        if (toolbar != null && toolbar.getMenu().size() > 0) {
            menu = toolbar.getMenu();
        }
        int id = app().getResources().getIdentifier(target, "id", app().getPackageName());
        for (int i = 0; menu != null && i < menu.size(); i++) {
            android.view.MenuItem item = menu.getItem(i);
            if (item.getItemId() == id || target.contentEquals(String.valueOf(item.getTitle()))) {
                menu.performIdentifierAction(item.getItemId(), 0);
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("no menu item '" + target + "' on " + describe());
    }

    private static android.support.v7.widget.Toolbar toolbar(View view) {
        if (view instanceof android.support.v7.widget.Toolbar && view.isShown()) {
            return (android.support.v7.widget.Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.support.v7.widget.Toolbar found = toolbar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The visible texts of a window, in tree order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (onScreen(group, group.getChildAt(i))) {
                    collect(group.getChildAt(i), out);
                }
            }
        }
    }

    public List<String> screenTexts() {
        return top() == null ? new ArrayList<String>() : texts(top().getWindow().getDecorView());
    }

    /** The latest toast, once: null when none was shown since the last call. */
    public String newToast() {
        String toast = ShadowToast.getTextOfLatestToast();
        if (ShadowToast.getLatestToast() == null || toast == null || toast.equals(lastToast)
                && ShadowToast.shownToastCount() == 0) {
            return null;
        }
        ShadowToast.reset();
        lastToast = toast;
        return toast;
    }

    public String describe() {
        StringBuilder out = new StringBuilder();
        out.append("activity: ").append(top() == null ? "none" : top().getClass().getName())
                .append('\n').append("texts: ").append(screenTexts()).append('\n');
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("dialog: ").append(texts(dialog.getWindow().getDecorView())).append('\n');
        }
        String toast = newToast();
        if (toast != null) {
            out.append("toast: ").append(toast).append('\n');
        }
        return out.toString();
    }

    /** Draws the top activity, and the dialog over it, into a PNG. */
    public void screenshot(File file) throws IOException {
        View root = top().getWindow().getDecorView();
        int width = Math.max(1, root.getWidth());
        int height = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View decor = dialog.getWindow().getDecorView();
            canvas.drawColor(0x88000000);
            canvas.save();
            canvas.translate(Math.max(0, (width - decor.getWidth()) / 2f),
                    Math.max(0, (height - decor.getHeight()) / 2f));
            decor.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
