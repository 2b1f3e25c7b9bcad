package com.taltevik.stockmanager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.taltevik.stockmanager.activity.MainActivity;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StockWebService;

/** Runs the app under Robolectric against the stand-in web service, started afresh for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StockWebService service;

    @Before
    public void startService() {
        service = StockWebService.start(0, "stubs/seed.json");
        System.setProperty("stockmanager.endpoint", "http://127.0.0.1:" + service.port());
    }

    @After
    public void stopService() {
        service.stop();
    }

    /** Lets the main looper run until the condition holds: the service answers on a background thread. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets pending answers arrive when nothing visible is expected to change. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /** The next activity the given one started, waiting for it. */
    protected static Intent nextStarted(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Signs in through the login form as a user does; answers the intent MainActivity starts next. */
    protected static Intent signIn(String username, String password) {
        MainActivity main = start(MainActivity.class);
        type(main, R.id.mainUsernameEdit, username);
        type(main, R.id.mainPasswordEdit, password);
        click(main, R.id.mainLoginButton);
        return nextStarted(main);
    }

    protected static Intent signIn() {
        return signIn("demo", "demo123");
    }
}
