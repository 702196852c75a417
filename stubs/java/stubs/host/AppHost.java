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
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;

public class AppHost {

    private static BackendServer backend;
    private Activity current;
    private Intent lastIntent;

    /** The backend stand-in, started once on the port of the app's server setting. */
    public static synchronized BackendServer backend() throws Exception {
        if (backend == null) {
            URI server = URI.create(System.getProperty("gpay.server", "http://127.0.0.1:8086"));
            backend = BackendServer.start(server.getPort());
        }
        return backend;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity that the manifest names, then the screens it opens. */
    public Activity launch() {
        Context context = context();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return start(intent);
    }

    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            current = controller.setup().get();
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
            if (condition.getAsBoolean()) {
                follow();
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
        await(() -> shadowOf(before).peekNextStartedActivity() != null || current != before);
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
