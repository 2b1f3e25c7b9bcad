/*
 * Checks the home screen and the shop screens against the service data: home's shop name, version
 * and logo, the change-shop list and its subscription rule, and setting the default shop.
 * subscribe() arranges the data and changeShop() opens the list from the home field, so each test
 * sets home through home() before using them.
 */
package com.taltevik.stockmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltevik.stockmanager.activity.HomeActivity;
import com.taltevik.stockmanager.activity.SettingActivity;
import com.taltevik.stockmanager.activity.item.ScanItemActivity;
import com.taltevik.stockmanager.activity.item.SearchItemActivity;
import com.taltevik.stockmanager.activity.note.NoteActivity;
import com.taltevik.stockmanager.activity.order.OrderActivity;
import com.taltevik.stockmanager.activity.purchaseorder.PurchaseOrderActivity;
import com.taltevik.stockmanager.activity.shop.ChangeShopActivity;
import com.taltevik.stockmanager.activity.shop.ShopActivity;
import com.taltevik.stockmanager.activity.stockrequest.StockRequestActivity;
import com.taltevik.stockmanager.activity.user.UserActivity;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ShopTest extends AppTest {
    private HomeActivity home;

    /**
     * The date fromToday days away in yyyy-MM-dd form; Locale.US keeps the digits the same
     * whatever the device locale.
     */
    private static String day(int fromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, fromToday);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
    }

    /**
     * Gives the shop a subscription with only the enterprise expiry and enterprise trial expiry
     * set; a null argument leaves that key out, since JSONObject.put with null removes the
     * mapping. The subscription id is "9" followed by the shop id.
     */
    private void subscribe(String shopId, String enterpriseExpiry, String enterpriseTrialExpiry) throws Exception {
        synchronized (service.data()) {
            record("shops", "shop_id", shopId, false).put("subscription", new JSONObject().put("shop_subscription_id", "9" + shopId)
                    .put("shop_id", shopId).put("site_expiry", JSONObject.NULL).put("trial_expiry", JSONObject.NULL)
                    .put("enterprise_expiry", enterpriseExpiry).put("enterprise_trial_expiry", enterpriseTrialExpiry));
        }
    }

    /**
     * Opens the change-shop screen from home and waits for three child views, one per shop; child
     * views are counted because the tests click them through getChildAt.
     */
    private ListView changeShop() {
        clickText(home, R.string.activity_home_change_shop);
        ChangeShopActivity screen = start(ChangeShopActivity.class, nextStarted(home));
        ListView list = screen.findViewById(R.id.changeShopListView);
        waitFor(() -> list.getChildCount() == 3);
        return list;
    }

    /** Home shows the shop's name, the app version and the downloaded logo; each of the ten buttons opens its screen. */
    @Test
    public void homeShowsShopAndOpensItsScreens() throws Exception {
        home = home();
        assertEquals("Taltevik Central Store", text(home, R.id.homeShopNameText));
        assertEquals(home.getString(R.string.home_app_version) + " v1.6", text(home, R.id.homeVersionText));
        BitmapDrawable logo = (BitmapDrawable) ((ImageView) home.findViewById(R.id.homeShopLogoImageView)).getDrawable();
        // A PNG starts with an 8-byte signature and the IHDR chunk's length and type, so skipping
        // 16 bytes reaches the width and height the decoded logo must match.
        try (DataInputStream png = new DataInputStream(new FileInputStream("stubs/images/shop_101.png"))) {
            png.skipBytes(16);
            assertEquals(png.readInt(), logo.getBitmap().getWidth());
            assertEquals(png.readInt(), logo.getBitmap().getHeight());
        }
        // Each entry pairs a home button's label with the screen it must start.
        Object[][] buttons = {{R.string.activity_home_user, UserActivity.class},
                {R.string.activity_home_settings, SettingActivity.class},
                {R.string.activity_home_change_shop, ChangeShopActivity.class},
                {R.string.activity_home_search_items, SearchItemActivity.class},
                {R.string.activity_home_scan_item, ScanItemActivity.class},
                {R.string.activity_home_shop, ShopActivity.class},
                {R.string.activity_home_orders, OrderActivity.class},
                {R.string.activity_home_stock_requests, StockRequestActivity.class},
                {R.string.activity_home_purchase_orders, PurchaseOrderActivity.class},
                {R.string.activity_home_notes, NoteActivity.class}};
        for (Object[] button : buttons) {
            clickText(home, (Integer) button[0]);
            // getNextStartedActivity takes the intent off the queue, so each round sees the intent
            // of its own click.
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(((Class<?>) button[1]).getName(), next.getComponent().getClassName());
            // resolveActivity returns null for an activity the manifest does not declare, so this
            // checks each screen can really be started.
            assertNotNull(home.getPackageManager().resolveActivity(next, 0));
        }
    }

    /** Shops without a valid enterprise subscription or trial are refused; an expiry after today or a trial alone lets the change through. */
    @Test
    public void changeShopNeedsEnterpriseSubscriptionOrTrial() throws Exception {
        home = home();
        ListView list = changeShop();
        assertEquals("Taltevik Harbour Branch", ((TextView) list.getChildAt(1).findViewById(R.id.shopCellNameText)).getText().toString());
        // Row 0 is the current shop, ticked and marked as the default.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.shopCellTickImageView).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.shopCellTickImageView).getVisibility());
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.shopCellCodeText)).getText().toString()
                .endsWith("(" + home.getString(R.string.change_shop_default_shop) + ")"));
        // No shop has a subscription yet, so every row is refused with the same toast; resetting
        // the toasts first makes sure the toast read came from that click.
        for (int i = 0; i < 3; i++) {
            ShadowToast.reset();
            list.getChildAt(i).performClick();
            assertEquals(home.getString(R.string.change_shop_has_no_valid_subscription), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(((Activity) list.getContext()).isFinishing());
        // The first shop's enterprise expiry is the last second of today, the second's the start
        // of tomorrow, and the third has only a trial until tomorrow.
        subscribe("101", day(0) + " 23:59:59", null);
        subscribe("102", day(1) + " 00:00:00", null);
        subscribe("103", null, day(1) + " 00:00:00");
        list = changeShop();
        // An expiry on today's date, even its last second, is refused, so the screen stays open.
        list.getChildAt(0).performClick();
        assertFalse(((Activity) list.getContext()).isFinishing());
        // A trial alone is enough to change shop.
        list.getChildAt(2).performClick();
        assertTrue(((Activity) list.getContext()).isFinishing());
        // A fresh list is opened because the last screen finished.
        list = changeShop();
        list.getChildAt(1).performClick();
        Activity screen = (Activity) list.getContext();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        ImageView logo = home.findViewById(R.id.homeShopLogoImageView);
        Drawable before = logo.getDrawable();
        // Hands the OK result to home as the change-shop screen would, which reloads the shop: its
        // name, a new logo drawable and the new shop's decimal point.
        shadowOf(home).receiveResult(new Intent(home, ChangeShopActivity.class), Activity.RESULT_OK, null);
        assertEquals("Taltevik Harbour Branch", text(home, R.id.homeShopNameText));
        waitFor(() -> logo.getDrawable() != before);
        // The same "," decimal point is what shop 102 uses in StockTest's weight checks.
        assertEquals(",", AppGlobal.getInstance().getDecimalPoint());
    }

    /** ServiceAdapter's ERROR path: with the service down the shop list says it failed to load. */
    @Test
    public void changeShopReportsServiceDown() {
        home = home();
        // Stopping the service before the screen opens makes its load fail.
        service.stop();
        clickText(home, R.string.activity_home_change_shop);
        ChangeShopActivity screen = start(ChangeShopActivity.class, nextStarted(home));
        assertMessage(screen, R.string.failed_to_load);
        assertEquals(0, ((ListView) screen.findViewById(R.id.changeShopListView)).getChildCount());
    }

    /** The shop screen shows the shop and, from its menu, makes it the default shop in the service. */
    @Test
    public void shopInfoSetsDefaultShop() throws Exception {
        synchronized (service.data()) {
            // A default shop id that matches no shop makes this shop show "no" as default.
            record("users", "user_id", "1", false).put("default_shop_id", "0");
        }
        home = home();
        clickText(home, R.string.activity_home_shop);
        ShopActivity shop = start(ShopActivity.class, nextStarted(home));
        assertEquals("Taltevik Central Store", text(shop, R.id.shopNameText));
        assertEquals(shop.getString(R.string.store_stock_control_place_order), text(shop, R.id.shopStockText));
        assertEquals(shop.getString(R.string.no), text(shop, R.id.shopDefaultShopText));
        // The clickable row is the parent of the default-shop text.
        View defaultRow = (View) shop.findViewById(R.id.shopDefaultShopText).getParent();
        defaultRow.performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        // This menu is a framework AlertDialog, so getListView gives its items.
        ListView items = ((android.app.AlertDialog) menu).getListView();
        assertEquals(shop.getString(R.string.store_set_as_default_shop), items.getAdapter().getItem(0).toString());
        clickRow(items, 0);
        assertEquals(shop.getString(R.string.store_default_shop_yes), text(shop, R.id.shopDefaultShopText));
        // The record is read only after the back button shows again, giving the save time to reach
        // the service.
        waitFor(() -> shop.findViewById(R.id.shopBackButton).getVisibility() == View.VISIBLE);
        assertEquals("101", record("users", "user_id", "1", false).getString("default_shop_id"));
        defaultRow.performClick();
        // Once the shop is the default, a click opens no new dialog, so the latest dialog is still
        // the menu.
        assertSame(menu, ShadowDialog.getLatestDialog());
    }
}
