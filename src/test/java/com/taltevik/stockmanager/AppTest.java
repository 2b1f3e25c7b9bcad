package com.taltevik.stockmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltevik.stockmanager.activity.HomeActivity;
import com.taltevik.stockmanager.activity.MainActivity;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StockWebService;

/** Runs the app under Robolectric against the stand-in web service, started afresh for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StockWebService service;

    @Before
    public void startService() {
        // Port 0 gives each test a free port, so the endpoint property is set anew every time.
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
            // Running the queued main-thread work first lets a posted answer count in this round's
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                // The short sleep gives the service and the app's background threads time to
                // progress.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets pending answers arrive when nothing visible is expected to change. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 300;
        // The wait is 300 ms of idling, used where the test must show that nothing happens.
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
        // Peeking only waits. The get below takes the intent off the queue, so each start is seen
        // once.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts, from a parcelled copy of its intent as Android does, the activity the given one started last. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = nextStarted(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, parcelled(intent));
    }

    /** Taps the view showing the string and starts the activity that tap started. */
    protected static <T extends Activity> T open(Activity from, int resId, Class<T> type) {
        clickText(from, resId);
        return next(from, type);
    }

    /** A copy of the intent that went through a Parcel, as one passed between activities does. */
    protected static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            // The parcel has to be rewound to the start before it is read back.
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            // The test's class loader lets extras holding app classes unmarshal.
            copy.setExtrasClassLoader(AppTest.class.getClassLoader());
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    /** Hands the result of the child, once it finishes, back to the parent that started it; answers the result code. */
    protected static int returnResult(Activity parent, Activity child) {
        waitFor(child::isFinishing);
        Intent result = shadowOf(child).getResultIntent();
        int resultCode = shadowOf(child).getResultCode();
        // The child's own intent stands for the request, and the result goes back through a parcel
        // like a real one.
        shadowOf(parent).receiveResult(child.getIntent(), resultCode, result == null ? null : parcelled(result));
        return resultCode;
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

    /** The first visible view below the given one whose text or content description is the given text. */
    private static View viewShowing(View view, String text) {
        // Hidden views and everything below them never match, so a hidden button with the same
        // label is skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) || text.equals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        View found = null;
        // The search is depth first, and the first match ends it.
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = viewShowing(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    protected static boolean shows(Activity activity, String text) {
        return viewShowing(activity.getWindow().getDecorView(), text) != null;
    }

    /** Taps the view that shows the string, as a user finds a button by its label. */
    protected static void clickText(Activity activity, int resId) {
        View view = viewShowing(activity.getWindow().getDecorView(), activity.getString(resId));
        assertNotNull("nothing shows " + activity.getString(resId), view);
        view.performClick();
    }

    protected static View row(ListView list, int position) {
        // Every call builds the row afresh from the adapter, never reusing a view.
        return list.getAdapter().getView(position, null, list);
    }

    /** The text of the row's view with the given id, or null when that view is not shown. */
    protected static String rowText(ListView list, int position, int id) {
        TextView view = row(list, position).findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Scrolls to the end of the list while every call fails, as on a network error, and waits for the failure's toast. */
    protected static void scrollFailing(ListView list) {
        String endpoint = System.getProperty("stockmanager.endpoint");
        // Every request then fails because of the extra path. The endpoint is restored only once
        // the failure toast has shown.
        System.setProperty("stockmanager.endpoint", endpoint + "/offline");
        // Selecting the last row asks the list to load more.
        list.setSelection(list.getCount() - 1);
        waitFor(() -> list.getContext().getString(R.string.failed_to_load).equals(ShadowToast.getTextOfLatestToast()));
        System.setProperty("stockmanager.endpoint", endpoint);
    }

    protected static void clickRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    }

    /** Picks the entry with the given title in the context menu (an item dialog) open last. */
    protected static void pickMenuItem(String title) {
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (title.equals(String.valueOf(menu.getItemAtPosition(i)))) {
                clickRow(menu, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Waits for the string to be shown as a toast. */
    protected static void assertToast(Activity activity, int resId) {
        waitFor(() -> activity.getString(resId).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The message of the screen's loading indicator. */
    protected static String loadingMessage(Activity activity) {
        return text(activity, R.id.loadingIndicatorTitleText);
    }

    /** Waits for the string to be shown as the screen's loading-indicator message. */
    protected static void assertMessage(Activity activity, int resId) {
        waitFor(() -> activity.getString(resId).equals(loadingMessage(activity)));
    }

    /** Fills in the login form and taps Login, as a user does. */
    protected static MainActivity submitSignInForm(String username, String password) {
        MainActivity main = start(MainActivity.class);
        type(main, R.id.mainUsernameEdit, username);
        type(main, R.id.mainPasswordEdit, password);
        click(main, R.id.mainLoginButton);
        return main;
    }

    /** Signs in through the login form as a user does; answers the intent MainActivity starts next. */
    protected static Intent signIn(String username, String password) {
        return nextStarted(submitSignInForm(username, password));
    }

    protected static Intent signIn() {
        return signIn("demo", "demo123");
    }

    /** Opens Home with the given intent and waits for the shop's logo to arrive. */
    protected static HomeActivity home(Intent intent) {
        HomeActivity home = start(HomeActivity.class, intent);
        waitFor(() -> ((ImageView) home.findViewById(R.id.homeShopLogoImageView)).getDrawable() != null);
        return home;
    }

    /** Signs in and opens Home, waiting for the shop's logo. */
    protected static HomeActivity home() {
        return home(signIn());
    }

    /** The service's record in the table whose key has the value (null if none), removing it and its namesakes when asked. */
    protected JSONObject record(String table, String key, String value, boolean remove) {
        JSONObject found = null;
        synchronized (service.data()) {
            JSONArray rows = service.data().optJSONArray(table);
            // The walk goes backwards so that a removal never shifts rows not yet seen. With
            // namesakes, found ends as the one nearest the start.
            for (int i = rows.length() - 1; i >= 0; i--) {
                if (rows.optJSONObject(i).optString(key).equals(value)) {
                    found = remove ? (JSONObject) rows.remove(i) : rows.optJSONObject(i);
                }
            }
        }
        return found;
    }
}
