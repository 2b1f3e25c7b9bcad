/*
 * Shared waits and checks for the shop's list screens, built on AppTest's screen helpers;
 * addCopies grows a service table so that a list needs more than one page.
 */
package com.taltevik.stockmanager;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Helpers for the shop's list screens: paged lists, confirmations, images, copies of service records. */
public abstract class ShopFlowTest extends AppTest {

    /**
     * Waits until the list holds count data rows, headers and footers not counted, and returns it
     * for row reads.
     */
    protected static ListView rows(Activity activity, int listId, int count) {
        ListView list = activity.findViewById(listId);
        waitFor(() -> dataRows(list) == count);
        return list;
    }

    /**
     * E.g. a first page of 20 orders under one paging footer gives getCount() 21 and 20 here.
     */
    protected static int dataRows(ListView list) {
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Scrolls to the end of the list, which brings the footer into view, until it holds the given number of rows. */
    protected static void scrollTo(ListView list, int count) {
        // Selecting the last position, the paging footer, asks for the next page.
        list.setSelection(list.getCount() - 1);
        waitFor(() -> dataRows(list) == count);
    }

    /**
     * Waits for the latest dialog to be a showing appcompat AlertDialog, checks its message text
     * and presses the positive button to close it.
     */
    protected static void confirm(Activity activity, int messageRes) {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(messageRes), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    protected static void waitForImage(Activity activity, int id) {
        ImageView image = activity.findViewById(id);
        // Both checks are needed, since the view can be shown before its drawable has arrived.
        waitFor(() -> image.isShown() && image.getDrawable() != null);
    }

    protected static void assertShown(boolean shown, Activity activity, int id) {
        assertEquals(shown, activity.findViewById(id).isShown());
    }

    /**
     * Reads a string in another locale through a context built from a copy of the configuration,
     * so the app's own configuration is left unchanged.
     */
    protected static String string(Locale locale, int resId) {
        Context app = RuntimeEnvironment.getApplication();
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.setLocale(locale);
        return app.createConfigurationContext(config).getString(resId);
    }

    /**
     * Each copy is a deep copy of row 0 made by a JSON text round trip, so setting its id and time
     * leaves the original alone; copy i gets id 90000 + i and a time whose day is i, zero padded.
     * The table needs a row 0, or getJSONObject throws.
     */
    protected void addCopies(String table, String idKey, String timeKey, int copies) throws Exception {
        synchronized (service.data()) {
            JSONArray rows = service.data().getJSONArray(table);
            for (int i = 1; i <= copies; i++) {
                rows.put(new JSONObject(rows.getJSONObject(0).toString()).put(idKey, String.valueOf(90000 + i))
                        .put(timeKey, String.format("2023-01-%02d 00:00:00", i)));
            }
        }
    }
}
