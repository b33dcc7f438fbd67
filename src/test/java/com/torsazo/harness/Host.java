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
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as Android plays it, under Robolectric: starts activities and services by
 * intent, keeps the activity stack (started activities come on top, finished ones go, results go
 * back), and gives the user's hand: click, long click, type, back, options menu. It reads the top
 * screen back (activity, visible texts, dialog, toast, the app's notifications) and draws it to a PNG.
 */
public class Host {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<Integer> requestCodes = new ArrayDeque<>();
    /** The starts that went to other apps (a browser, Alipay...), in order. */
    public final List<Intent> outside = new ArrayList<>();
    private String lastToast;

    /** The app's started services, each with its last start's id (process-wide, as the system's). */
    private static final Map<Service, Integer> started = new IdentityHashMap<>();

    public Host() {
        // The services that App.onCreate started (the data layer's, the foreground notification's)
        // run at the first settle, as on Android. Robolectric's record of the starts begins empty,
        // so that a test reads the services its own steps start.
        while (shadowOf(app()).getNextStartedService() != null) {
        }
        ShadowSystemPackages.offAtStart(app()); // the manifest receivers that are off get no broadcasts
        WatchLink.dropStaleClient();
    }

    /**
     * A new app process (HostSetup): the last one's IntentServices end the work in hand (which may
     * reach for the API client), then its API client and services end. Each IntentService's thread
     * (a stopped service's too) ends: one still working after that wait (e.g. awaiting an answer
     * that its ended process will not give) is interrupted, as the process's end stops it.
     * CheckAwService's went on to bind the API client while the next test's App bound its services,
     * and the two binds deadlocked.
     */
    static void newProcess() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof android.os.HandlerThread && thread.getName().startsWith("IntentService[")) {
                ((android.os.HandlerThread) thread).quit();
                try {
                    thread.join(10_000);
                    for (int i = 0; i < 100 && thread.isAlive(); i++) {
                        thread.interrupt();
                        thread.join(100);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        try {
            WatchLink.uninstall();
        } catch (RuntimeException alreadyGone) {
        }
        started.clear();
        ShadowServiceStarts.requests.clear();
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

    /** Starts a service of this app, as startService would (settle runs it). */
    public void startService(Intent intent) {
        app().startService(intent);
        settle();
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
     * Lets millis pass as on a device: real time passes while the main looper runs and its clock
     * moves along; then, for up to 10 s more, until the app's background threads have ended the
     * work they were doing (and posted back what they post).
     */
    public void elapse(long millis) throws InterruptedException {
        long start = System.currentTimeMillis();
        long moved = 0;
        for (long passed = 0; moved < millis || passed < millis + 10_000 && backgroundBusy();
                moved = passed) {
            Thread.sleep(10);
            passed = System.currentTimeMillis() - start;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(passed - moved));
            settle();
        }
    }

    /**
     * Whether a thread other than this one is working in the app's code or its network libraries'
     * (running, or an AsyncTask waiting for a result): an idle thread waits outside them.
     */
    private static boolean backgroundBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            Thread.State state = thread.getKey().getState();
            boolean running = state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED;
            if (thread.getKey() == Thread.currentThread()
                    || !running && !thread.getKey().getName().startsWith("AsyncTask")) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (APP_CODE.matcher(frame.getClassName()).lookingAt()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The app's packages (not the stand-ins' or the host's) and its network clients. */
    private static final java.util.regex.Pattern APP_CODE = java.util.regex.Pattern.compile(
            "(com\\.torsazo\\.(?!stub|harness)|speech\\.|mms\\.|com\\.android\\.volley\\.|okhttp3\\."
                    + "|com\\.squareup\\.okhttp\\.|retrofit2\\.)");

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

    /**
     * Runs the main looper and the services' starts, stops and work, then brings started
     * activities on top and removes finished ones.
     */
    public void settle() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = runServices();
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

    /**
     * Runs what the app asked of its services, in order, as the system does: a start creates the
     * service when it is not running (one instance, which binds reach too) and calls
     * onStartCommand (an IntentService then works on its own thread); a JobIntentService's work
     * runs onHandleWork off the main thread. A service that stopped itself after its last start,
     * or that was stopped, is destroyed unless it is bound. Returns whether anything ran.
     */
    private boolean runServices() {
        boolean ran = false;
        for (Service service : new ArrayList<>(started.keySet())) {
            ShadowService shadow = shadowOf(service);
            int last = started.get(service);
            // an IntentService whose thread a crash ended is gone too (on Android with its process)
            boolean crashed = service instanceof android.app.IntentService && !ReflectionHelpers
                    .<Looper>getField(service, "mServiceLooper").getThread().isAlive();
            if (crashed || shadow.isStoppedBySelf() && (shadow.getStopSelfId() == last
                    || shadow.getStopSelfResultId() == last
                    || shadow.getStopSelfId() == 0 && shadow.getStopSelfResultId() == 0)) {
                started.remove(service);
                WatchLink.destroyIfUnbound(service);
                ran = true;
            }
        }
        ShadowServiceStarts.Request request;
        for (; (request = ShadowServiceStarts.requests.poll()) != null; ran = true) {
            ResolveInfo info = app().getPackageManager().resolveService(request.intent, 0);
            if (info == null || !info.serviceInfo.packageName.equals(app().getPackageName())) {
                System.out.println("service outside the app: " + request.intent);
                continue;
            }
            String name = info.serviceInfo.name;
            if (request.kind.equals("stop")) {
                for (Service service : new ArrayList<>(started.keySet())) {
                    if (service.getClass().getName().equals(name)) {
                        started.remove(service);
                        WatchLink.destroyIfUnbound(service);
                    }
                }
                continue;
            }
            Service service = WatchLink.service(name, request.intent.setClassName(app(), name));
            if (service == null) {
                continue;
            }
            int id = started.merge(service, 1, Integer::sum);
            ReflectionHelpers.setField(shadowOf(service), "selfStopped", false);
            if (request.kind.equals("start")) {
                service.onStartCommand(request.intent, 0, id);
            } else {
                Intent work = request.intent;
                AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                    synchronized (service) { // one work at a time, as the service's queue takes them
                        ReflectionHelpers.callInstanceMethod(service, "onHandleWork",
                                ReflectionHelpers.ClassParameter.from(Intent.class, work));
                    }
                    service.stopSelf(id);
                });
            }
        }
        return ran;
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

    /** The latest showing dialog of the top activity (or of no activity: a window over all). */
    public Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Activity owner = activity(dialogs.get(i).getContext());
            if (dialogs.get(i).isShowing() && (owner == null || owner == top())) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private static Activity activity(android.content.Context context) {
        while (!(context instanceof Activity) && context instanceof android.content.ContextWrapper) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The showing popup (a popup menu, a drop-down) of the top activity, or null. */
    public PopupWindow popup() {
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        return popup != null && popup.isShowing() && popup.getContentView() != null
                && activity(popup.getContentView().getContext()) == top() ? popup : null;
    }

    /** The window that takes the user's hand: the showing popup or dialog, else the top activity. */
    private View window() {
        Dialog dialog = dialog();
        if (popup() != null) {
            return popup().getContentView().getRootView();
        }
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** A shown view by id name ("add_qm_btn") or by its text. */
    public View find(String target) {
        View found = lookup(target);
        if (found == null) {
            throw new IllegalArgumentException("no view '" + target + "' on " + describe());
        }
        return found;
    }

    /** The shown view by id name or text, else null. */
    private View lookup(String target) {
        View root = window();
        int id = app().getResources().getIdentifier(target, "id", app().getPackageName());
        if (id == 0) {
            id = app().getResources().getIdentifier(target, "id", "android");
        }
        View found = id != 0 ? findId(root, id) : null;
        if (found == null) {
            found = findText(root, target);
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
        // the page's item, as the pager keeps it (a reused page keeps its old layout parameters)
        Object item = ReflectionHelpers.callInstanceMethod(group, "infoForChild",
                ReflectionHelpers.ClassParameter.from(View.class, child));
        return item != null && ReflectionHelpers.<Integer>getField(item, "position")
                == ((android.support.v4.view.ViewPager) group).getCurrentItem();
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
        int hash = target.lastIndexOf('#');
        if (hash > 0 && target.substring(hash + 1).matches("\\d+")
                && app().getResources().getIdentifier(target.substring(0, hash), "id", app().getPackageName()) != 0) {
            clickCell((AdapterView<?>) find(target.substring(0, hash)), Integer.parseInt(target.substring(hash + 1)));
            return;
        }
        View view = find(target);
        View item = view;
        while (item.getParent() instanceof View && !(item.getParent() instanceof AdapterView)) {
            item = (View) item.getParent();
        }
        // a row of a list that has no item listener answers with its own (the recorder's rows)
        if (item.getParent() instanceof AdapterView
                && ((AdapterView<?>) item.getParent()).getOnItemClickListener() != null) {
            AdapterView<?> list = (AdapterView<?>) item.getParent();
            int position = list.getPositionForView(item);
            list.performItemClick(item, position, list.getItemIdAtPosition(position));
        } else {
            while (!view.isClickable() && view.getParent() instanceof View) {
                if (view.getParent() instanceof android.support.v7.widget.RecyclerView) {
                    // a list row that only a button answers (the row of "Add a city"): its first
                    // button; a row of a list that reads touches, not clicks (the sleep list): a tap
                    View button = clickable(view);
                    if (button == null) {
                        tap(view);
                        settle();
                        return;
                    }
                    view = button;
                    break;
                }
                view = (View) view.getParent();
            }
            view.performClick();
        }
        settle();
    }

    /** A tap on the cell at position of a list or grid (a cell with no id or text: a picture). */
    private void clickCell(AdapterView<?> list, int position) {
        View cell = list.getChildAt(position - list.getFirstVisiblePosition());
        if (cell == null) {
            throw new IllegalArgumentException("no cell " + position + " shown of " + list.getCount());
        }
        list.performItemClick(cell, position, list.getItemIdAtPosition(position));
        settle();
    }

    /** A swipe across the pager target: left turns it to the next page, right to the one before. */
    public void swipe(String target, String direction) {
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) find(target);
        int width = pager.getWidth();
        pager.beginFakeDrag();
        for (int i = 1; i <= 10; i++) { // a finger's move over most of the page
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.fakeDragBy((direction.equals("left") ? -0.06f : 0.06f) * width);
        }
        pager.endFakeDrag();
        idle(1000);
    }

    /**
     * Scrolls the view of target into sight: the scrolling views on screen scroll down, a screen
     * at a time, until it shows (a list's row shows once the list binds it), then it asks for its
     * place on screen.
     */
    public void scroll(String target) {
        for (int i = 0; i < 50; i++) {
            View view = lookup(target);
            if (view != null) {
                view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
                settle();
                return;
            }
            if (!scrollDown(window())) {
                break;
            }
            settle();
        }
        throw new IllegalArgumentException("no view '" + target + "' on " + describe());
    }

    /** Scrolls every scrolling view on screen down by its height; whether one moved. */
    private static boolean scrollDown(View view) {
        if (!view.isShown()) {
            return false;
        }
        boolean moved = false;
        if (view.canScrollVertically(1)) {
            // a list moves its rows (binding the next ones), not its own scroll position
            if (view instanceof android.widget.AbsListView) {
                ((android.widget.AbsListView) view).scrollListBy(view.getHeight());
            } else {
                view.scrollBy(0, view.getHeight());
            }
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (onScreen(group, group.getChildAt(i))) {
                    moved |= scrollDown(group.getChildAt(i));
                }
            }
        }
        return moved;
    }

    /** A finger's tap on a list row, as the list's touch listeners see it. */
    private static void tap(View row) {
        View list = (View) row.getParent();
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, row.getLeft() + 1, row.getTop() + 1, 0));
        }
    }

    private static View clickable(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.isClickable()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickable(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void longClick(String target) {
        View view = find(target);
        while (!view.isLongClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performLongClick();
        settle();
    }

    /** Types into a text field; on a number picker, turns its wheel to the value shown as TEXT. */
    public void type(String target, String text) {
        View view = find(target);
        if (view instanceof NumberPicker) {
            NumberPicker picker = (NumberPicker) view;
            String[] names = picker.getDisplayedValues();
            int value = names == null ? Integer.parseInt(text)
                    : picker.getMinValue() + Arrays.asList(names).indexOf(text);
            if (value < picker.getMinValue() || value > picker.getMaxValue()) {
                throw new IllegalArgumentException("no value '" + text + "' on the picker " + target);
            }
            ReflectionHelpers.callInstanceMethod(NumberPicker.class, picker, "setValueInternal",
                    ReflectionHelpers.ClassParameter.from(int.class, value),
                    ReflectionHelpers.ClassParameter.from(boolean.class, true)); // as a scroll does
        } else {
            ((TextView) view).setText(text);
        }
        settle();
    }

    public void back() {
        Dialog dialog = dialog();
        if (popup() != null) {
            popup().dismiss();
        } else if (dialog != null) {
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
        if (popup() != null) {
            out.append("popup: ").append(texts(popup().getContentView().getRootView())).append('\n');
        }
        String toast = newToast();
        if (toast != null) {
            out.append("toast: ").append(toast).append('\n');
        }
        for (String notification : ShadowSystemNotifications.told()) {
            out.append(notification).append('\n');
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
