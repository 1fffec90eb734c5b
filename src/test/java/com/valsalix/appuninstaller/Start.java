package com.valsalix.appuninstaller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start: Robolectric is the phone here, and this class does the phone's part and no more. It
 * installs a few apps and one system app, gives internal storage 8 GB free of 32 GB, opens the
 * activity that the manifest's launcher entry names, waits for its list to load, then does the
 * user's steps from -Dsteps (separated by commas) and prints the screen after each:
 * <ul>
 * <li>{@code tap <text>}: taps the button, row or checkbox showing that text (or an image button
 * described by it), or else the options-menu item with that title;</li>
 * <li>{@code hold <text>}: long-presses the list row showing that text;</li>
 * <li>{@code back}: closes the top dialog or screen; on a system uninstall screen it cancels;</li>
 * <li>{@code ok}: confirms the top system uninstall screen, which removes that package.</li>
 * </ul>
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    final Application app = RuntimeEnvironment.getApplication();
    /** The screens from bottom to top: this app's activities, or the intents of other apps' screens. */
    final Deque<Object> screens = new ArrayDeque<>();
    private int toastsSeen = 0;

    @Test
    public void start() {
        launch();
        System.out.println(screen());
        for (String step : System.getProperty("steps", "").split(",")) {
            if (step.isBlank() || screens.isEmpty())
                continue;
            step(step.trim());
            System.out.println("> " + step.trim() + "\n" + screen());
        }
    }

    void launch() {
        startLoading();
        awaitList();
    }

    /** Installs the apps and opens the activity that the launcher entry names, which starts loading its list. */
    void startLoading() {
        install("com.example.chessclock", "Chess Clock", 0, true);
        install("com.example.notes", "Notes", 0, true);
        install("com.example.weather", "Weather", 0, false);
        install("com.example.phoneservices", "Phone Services", ApplicationInfo.FLAG_SYSTEM, true);
        // 32 GB in all, 8 GB of it free, in blocks of ShadowStatFs.BLOCK_SIZE (4096 bytes).
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 8 << 20, 2 << 20, 2 << 20);

        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(main);
    }

    void awaitList() {
        Activity home = activity();
        for (int i = 0; i < 500 && home.findViewById(R.id.pbCircular).getVisibility() == View.VISIBLE; i++) {
            sleep();
            idle();
        }
    }

    private void install(String packageName, String label, int flags, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).installPackage(info);
        if (launchable) {
            ComponentName component = new ComponentName(packageName, packageName + ".Main");
            shadowOf(pm).addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(pm).addIntentFilterForActivity(component, filter);
        }
    }

    /** Does one user step, then lets the app run until it waits again. */
    void step(String step) {
        String verb = step.split(" ")[0];
        String text = step.substring(verb.length()).trim();
        Dialog dialog = dialog();
        switch (verb) {
            case "tap":
                View view = find(root(), text);
                View row = view == null ? null : row(view);
                if (row != null) {
                    AdapterView<?> list = (AdapterView<?>) row.getParent();
                    int position = list.getPositionForView(row);
                    list.performItemClick(row, position, list.getItemIdAtPosition(position));
                } else if (view != null) {
                    while (!view.isClickable())
                        view = (View) view.getParent();
                    view.performClick();
                } else if (dialog == null && screens.peekLast() instanceof ActivityController) {
                    RoboMenu menu = new RoboMenu(activity());
                    activity().onCreateOptionsMenu(menu);
                    for (int i = 0; i < menu.size(); i++) {
                        MenuItem item = menu.getItem(i);
                        if (text.equalsIgnoreCase(String.valueOf(item.getTitle())))
                            shadowOf(activity()).clickMenuItem(item.getItemId());
                    }
                }
                break;
            case "hold":
                View held = find(root(), text);
                View heldRow = held == null ? null : row(held);
                if (heldRow != null) {
                    // A finger down on the row, kept there past the long-press timeout, then lifted.
                    View list = (View) heldRow.getParent();
                    float x = heldRow.getLeft() + heldRow.getWidth() / 2f, y = heldRow.getTop() + heldRow.getHeight() / 2f;
                    long down = SystemClock.uptimeMillis();
                    list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * ViewConfiguration.getLongPressTimeout()));
                    list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
                }
                break;
            case "back":
                if (dialog != null)
                    dialog.onBackPressed();
                else if (screens.peekLast() instanceof ActivityController)
                    activity().onBackPressed();
                else
                    close();
                break;
            case "ok":
                if (screens.peekLast() instanceof Intent) {
                    Intent uninstall = (Intent) screens.peekLast();
                    if (Intent.ACTION_DELETE.equals(uninstall.getAction()))
                        shadowOf(app.getPackageManager()).removePackage(uninstall.getData().getSchemeSpecificPart());
                    close();
                }
                break;
        }
        idle();
    }

    /** Runs the main thread's work, opens what the app started and closes finished activities. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric hands the started intents back newest first; the newest screen is on top.
        Deque<Intent> started = new ArrayDeque<>();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
            started.push(next);
        for (Intent next : started)
            open(next);
        if (screens.peekLast() instanceof ActivityController && activity().isFinishing())
            close();
    }

    private void open(Intent intent) {
        if (screens.peekLast() instanceof ActivityController)
            ((ActivityController<?>) screens.peekLast()).pause().stop();
        ComponentName component = intent.getComponent();
        if (component != null && component.getPackageName().equals(app.getPackageName())) {
            try {
                Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
                screens.add(Robolectric.buildActivity(type, intent).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        } else
            screens.add(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void close() {
        Object top = screens.removeLast();
        if (top instanceof ActivityController)
            ((ActivityController<?>) top).pause().stop().destroy();
        if (screens.peekLast() instanceof ActivityController)
            ((ActivityController<?>) screens.peekLast()).restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    Activity activity() {
        return (Activity) ((ActivityController<?>) screens.peekLast()).get();
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View root() {
        Dialog dialog = dialog();
        if (dialog != null)
            return dialog.getWindow().getDecorView();
        return screens.peekLast() instanceof ActivityController ? activity().getWindow().getDecorView() : null;
    }

    /** What the user sees: the top dialog or screen, one line per text, one line per list row. */
    String screen() {
        StringBuilder out = new StringBuilder();
        if (screens.isEmpty())
            out.append("(the app is closed)\n");
        else if (root() == null) {
            Intent intent = (Intent) screens.peekLast();
            out.append("[other app's screen] ").append(intent.getAction()).append(' ')
                    .append(intent.getData() != null ? intent.getData() : intent.getComponent().flattenToShortString())
                    .append('\n');
        } else
            describe(root(), out);
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            out.append("(toast) ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        boolean row = row(view) == view;
        if (view instanceof ViewGroup && !row) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describe(((ViewGroup) view).getChildAt(i), out);
            return;
        }
        StringBuilder line = new StringBuilder();
        words(view, line);
        if (line.length() > 0)
            out.append(row ? "  | " : "").append(line.toString().trim()).append('\n');
    }

    private void words(View view, StringBuilder line) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                words(((ViewGroup) view).getChildAt(i), line);
        } else if (view instanceof CompoundButton)
            line.append(((CompoundButton) view).isChecked() ? "[x] " : "[ ] ").append(((TextView) view).getText()).append(' ');
        else if (view instanceof TextView)
            line.append(((TextView) view).getText()).append(' ');
        else if (view instanceof ImageButton)
            line.append('[').append(view.getContentDescription()).append("] ");
        else if (view instanceof ProgressBar)
            line.append(((ProgressBar) view).isIndeterminate() ? "(loading)" : "[bar " + ((ProgressBar) view).getProgress() + "%]").append(' ');
    }

    /** The list row that holds the view, or null when it is not in a list. */
    private static View row(View view) {
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent())
            if (v.getParent() instanceof AdapterView)
                return v;
        return null;
    }

    private static View find(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())
                || text.equalsIgnoreCase(String.valueOf(view.getContentDescription())))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
