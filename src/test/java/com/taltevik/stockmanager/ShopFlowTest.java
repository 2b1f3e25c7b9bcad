package com.taltevik.stockmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltevik.stockmanager.activity.HomeActivity;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives the screens as a user does: taps shown texts, scrolls lists, taps rows, picks context-menu items. */
public abstract class ShopFlowTest extends AppTest {

    /** Lets image downloads still on their way finish: ImageManager outlives the test and would keep waiting for them. */
    @After
    public void letDownloadsFinish() {
        settle();
    }

    protected static HomeActivity home() {
        return start(HomeActivity.class, signIn());
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) || text.equals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        View found = null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    protected static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    protected static void clickText(Activity activity, int resId) {
        View view = find(activity.getWindow().getDecorView(), activity.getString(resId));
        assertNotNull("nothing shows " + activity.getString(resId), view);
        view.performClick();
    }

    /** Starts, from a parcelled copy of its intent as Android does, the activity the given one started last. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = nextStarted(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, parcelled(intent));
    }

    protected static <T extends Activity> T open(Activity from, int resId, Class<T> type) {
        clickText(from, resId);
        return next(from, type);
    }

    protected static void returnResult(Activity parent, Activity child) {
        waitFor(child::isFinishing);
        Intent result = shadowOf(child).getResultIntent();
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), result == null ? null : parcelled(result));
    }

    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        copy.setExtrasClassLoader(ShopFlowTest.class.getClassLoader());
        return copy;
    }

    protected static ListView rows(Activity activity, int listId, int count) {
        ListView list = activity.findViewById(listId);
        waitFor(() -> dataRows(list) == count);
        return list;
    }

    protected static int dataRows(ListView list) {
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Scrolls to the end of the list, which brings the footer into view, until it holds the given number of rows. */
    protected static void scrollTo(ListView list, int count) {
        list.setSelection(list.getCount() - 1);
        waitFor(() -> dataRows(list) == count);
    }

    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    protected static String rowText(ListView list, int position, int id) {
        TextView view = row(list, position).findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    protected static void clickRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    }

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

    protected static void confirm(Activity activity, int messageRes) {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(messageRes), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    protected static void waitForImage(Activity activity, int id) {
        ImageView image = activity.findViewById(id);
        waitFor(() -> image.isShown() && image.getDrawable() != null);
    }

    protected static void assertToast(Activity activity, int resId) {
        waitFor(() -> activity.getString(resId).equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static void assertMessage(Activity activity, int resId) {
        waitFor(() -> activity.getString(resId).equals(text(activity, R.id.loadingIndicatorTitleText)));
    }

    protected static void assertShown(boolean shown, Activity activity, int id) {
        assertEquals(shown, activity.findViewById(id).isShown());
    }

    protected static String string(Locale locale, int resId) {
        Context app = RuntimeEnvironment.getApplication();
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.setLocale(locale);
        return app.createConfigurationContext(config).getString(resId);
    }

    protected void addCopies(String table, String idKey, String timeKey, int copies) throws Exception {
        synchronized (service.data()) {
            JSONArray rows = service.data().getJSONArray(table);
            for (int i = 1; i <= copies; i++) {
                rows.put(new JSONObject(rows.getJSONObject(0).toString()).put(idKey, String.valueOf(90000 + i))
                        .put(timeKey, String.format("2023-01-%02d 00:00:00", i)));
            }
        }
    }

    /** The service's record whose key has the value, removing it (and its namesakes) when asked. */
    protected JSONObject record(String table, String key, String value, boolean remove) throws Exception {
        JSONObject found = null;
        synchronized (service.data()) {
            JSONArray rows = service.data().getJSONArray(table);
            for (int i = rows.length() - 1; i >= 0; i--) {
                if (rows.getJSONObject(i).optString(key).equals(value)) {
                    found = remove ? (JSONObject) rows.remove(i) : rows.getJSONObject(i);
                }
            }
        }
        return found;
    }
}
