/*
 * Stand-in for the Android device that hosts the app: Robolectric runs it here. AppHost launches
 * the manifest's launcher activity the way Android does, follows the screens the app starts,
 * taps views by their id name, types into them and hands back results (a scanned code), and
 * prints what a person would see: the screen's name, its texts and an open dialog.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;
import stubs.gnc.GncServer;

public class AppHost {

    private static BackendServer backend;
    private static GncServer gnc;
    private Activity current;
    private final java.util.Deque<Activity> backStack = new java.util.ArrayDeque<>();
    private Intent lastIntent;

    /**
     * The backend stand-in, started once on the port of the app's server setting, with the GNC
     * (notification) stand-in on the port of gnc.address (what LOGIN tells the app) as its notifier.
     */
    public static synchronized BackendServer backend() {
        if (backend == null) try {
            URI server = URI.create(System.getProperty("gpay.server", "http://127.0.0.1:8086"));
            backend = BackendServer.start(server.getPort());
            URI gncAddress = URI.create("wss://" + System.getProperty("gnc.address", "127.0.0.1:8443"));
            gnc = GncServer.start(gncAddress.getPort());
            backend.setNotifier(gnc);
        } catch (Exception e) {
            throw new IllegalStateException("the stand-ins did not start", e);
        }
        return backend;
    }

    /** The GNC stand-in that backend() started. */
    public static synchronized GncServer gnc() {
        backend();
        return gnc;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-ins, the launcher activity that the manifest names, then the screens it opens. */
    public Activity launch() {
        backend();
        Context context = context();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return start(intent);
    }

    /** Launches the app and logs in through the login form; returns the screen login opens. */
    public Activity login(String user, String password) {
        launch();
        type("UNText", user).type("PassText", password).click("LoginBtn");
        return awaitScreen();
    }

    /**
     * Unlike Android, the screen underneath is never paused or stopped when a new one starts, and
     * intent flags and launch modes are ignored: every started intent builds a fresh activity on
     * top of backStack.
     */
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            current = controller.setup().get();
            backStack.push(current);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        idle();
        return follow();
    }

    /** Opens each screen that the current one started, as Android would. */
    public Activity follow() {
        Intent next;
        while ((next = shadowOf(current).getNextStartedActivity()) != null) {
            lastIntent = next;
            if (next.getComponent() == null
                    || !next.getComponent().getClassName().startsWith(current.getPackageName())) {
                return current; // a device's or another app's screen: the dialer, the scanner
            }
            start(next);
        }
        // A screen that closed itself uncovers the open screen below it, as on a device.
        while (current.isFinishing() && backStack.size() > 1) {
            backStack.pop();
            current = backStack.peek();
        }
        return current;
    }

    public Activity current() {
        return current;
    }

    /** The last intent an activity started, opened or not. */
    public Intent lastIntent() {
        return lastIntent;
    }

    public View view(String idName) {
        int id = current.getResources().getIdentifier(idName, "id", current.getPackageName());
        View view = id == 0 ? null : current.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException(current.getClass().getSimpleName() + " has no view " + idName);
        }
        return view;
    }

    public AppHost type(String idName, String text) {
        ((EditText) view(idName)).setText(text);
        return this;
    }

    public Activity click(String idName) {
        view(idName).performClick();
        idle();
        return follow();
    }

    /** Taps the shown view whose android:onClick names this handler (for views with no id). */
    public Activity tap(String handler) {
        View view = withHandler(current.getWindow().getDecorView(), handler);
        if (view == null) {
            throw new IllegalArgumentException(current.getClass().getSimpleName() + " shows no view for " + handler);
        }
        view.performClick();
        idle();
        return follow();
    }

    private static View withHandler(View view, String handler) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        Object info = ReflectionHelpers.getField(view, "mListenerInfo");
        Object listener = info == null ? null : ReflectionHelpers.getField(info, "mOnClickListener");
        if (listener != null && listener.getClass().getSimpleName().equals("DeclaredOnClickListener")
                && handler.equals(ReflectionHelpers.getField(listener, "mMethodName"))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withHandler(((ViewGroup) view).getChildAt(i), handler);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog on screen, either kind. */
    public Activity pressDialog(int which) {
        int button = which == DialogInterface.BUTTON_POSITIVE ? android.R.id.button1
                : which == DialogInterface.BUTTON_NEGATIVE ? android.R.id.button2 : android.R.id.button3;
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
        return follow();
    }

    /** The texts of a list's row (or footer) at a position, as it shows when scrolled to. */
    public String row(String listIdName, int position) {
        ListView list = (ListView) view(listIdName);
        return texts(list.getAdapter().getView(position, null, list));
    }

    /** Scrolls a list to a row, as a person would, and returns the row's view on screen. */
    public View scrollTo(String listIdName, int position) {
        ListView list = (ListView) view(listIdName);
        list.setSelection(position);
        await(() -> list.getFirstVisiblePosition() <= position && list.getLastVisiblePosition() >= position);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Pulls a view (a SwipeRefreshLayout) down with one finger and lets go, as pull-to-refresh. */
    public Activity pull(String idName) {
        View view = view(idName);
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, step = view.getResources().getDisplayMetrics().density * 20;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, 1 + i * step, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 21 * 16, MotionEvent.ACTION_UP, x, 1 + 20 * step, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the spinner's animation
        // Robolectric runs a view's animation without drawing it, so the spinner never hears that its
        // animation ended (a device's drawing tells it, and it then calls the app's refresh listener).
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            if (child.getClass().getSimpleName().equals("CircleImageView")) {
                ReflectionHelpers.callInstanceMethod(child, "onAnimationEnd");
            }
        }
        idle();
        return follow();
    }

    /** Taps a list's row (its own click listener, as the app's adapters set them). */
    public Activity clickRow(String listIdName, int position) {
        scrollTo(listIdName, position).performClick();
        idle();
        return follow();
    }

    /** Hands a result back to the current screen, as the scanner app would. */
    public Activity result(int resultCode, Intent data) {
        shadowOf(current).receiveResult(shadowOf(current).getNextStartedActivityForResult().intent,
                resultCode, data);
        idle();
        return follow();
    }

    /** Runs the main thread until the condition holds or ten seconds pass. */
    public boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            follow();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Waits until the app opens another screen; returns it. */
    public Activity awaitScreen() {
        Activity before = current;
        Intent opened = lastIntent;
        await(() -> current != before || lastIntent != opened);
        return current;
    }

    /** Waits until the screen shown is of this type (it may be already); returns the screen shown. */
    public Activity awaitScreen(Class<? extends Activity> type) {
        await(() -> type.isInstance(follow()));
        return current;
    }

    /** Waits until a dialog other than a progress spinner shows; returns its texts. */
    public String awaitDialog() {
        await(() -> dialogText() != null);
        return dialogText();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing()) {
            return null;
        }
        String text = texts(dialog.getWindow().getDecorView());
        return text.isEmpty() ? null : text;
    }

    /** The screen's visible texts, one per line. */
    public String describe() {
        StringBuilder out = new StringBuilder("== " + current.getClass().getSimpleName() + "\n");
        out.append(texts(current.getWindow().getDecorView()));
        String dialog = dialogText();
        if (dialog != null) {
            out.append("-- dialog\n").append(dialog);
        }
        return out.toString();
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() == null ? "" : "[" + text.getHint() + "]";
            if (!shown.trim().isEmpty()) {
                out.append(shown.trim()).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(texts(group.getChildAt(i)));
            }
        }
        return out.toString();
    }
}
