/*
 * Checks the stock and SKU editing screens reached from an item, along with its stock log and
 * outstanding order quantities. Each edit is made with press() and a handler name, saved with
 * save(), and then checked three ways: in the service data through held() and stockHeld(), in the
 * stock log through lastLogs(), and on the screen that gets the edit screen's result through
 * returnResult(). Item screens come from ItemScreenTest's openItem() and showItem().
 */
package com.taltevik.stockmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.ListView;

import com.taltevik.stockmanager.activity.item.ItemActivity;
import com.taltevik.stockmanager.activity.item.ItemOrderItemsActivity;
import com.taltevik.stockmanager.activity.item.SKUActivity;
import com.taltevik.stockmanager.activity.item.StockActivity;
import com.taltevik.stockmanager.activity.item.StockLogActivity;
import com.taltevik.stockmanager.activity.item.VariationSKUActivity;
import com.taltevik.stockmanager.activity.item.VariationStockActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StockTest extends ItemScreenTest {
    /**
     * Presses save and waits until the screen finishes; tests that expect a refusal call press()
     * directly, since a refused screen stays open.
     */
    private static void save(Activity screen) {
        press(screen, "saveButtonPress");
        waitFor(screen::isFinishing);
    }

    /**
     * optJSONArray gives the stored array itself, so lengths taken before and after a save can be
     * compared.
     */
    private JSONArray logs() {
        return service.data().optJSONArray("stock_logs");
    }

    /**
     * Formats the last count log entries, oldest first, as "item variation change stock type;"
     * each; an entry without variation leaves that field empty, e.g. "1001  -1.0 23.0
     * MANUAL_UPDATE;" with two spaces. The lock is held for the whole loop so no entry is added
     * between reads.
     */
    private String lastLogs(int count) {
        synchronized (service.data()) {
            StringBuilder s = new StringBuilder();
            for (int i = logs().length() - count; i < logs().length(); i++) {
                JSONObject log = logs().optJSONObject(i);
                s.append(log.optString("item_id")).append(' ').append(log.optString("item_variation")).append(' ')
                        .append(log.optDouble("stock_change")).append(' ').append(log.optDouble("stock")).append(' ')
                        .append(log.optString("type")).append(';');
            }
            return s.toString();
        }
    }

    /**
     * A negative variation reads the key from the item itself, otherwise from that index of
     * item_variations, e.g. held("1014", 1, "stock") is variation M's stock; optString gives ""
     * for a missing key.
     */
    private String held(String itemId, int variation, String key) {
        synchronized (service.data()) {
            JSONObject item = record("items", "item_id", itemId, false);
            return (variation < 0 ? item : item.optJSONArray("item_variations").optJSONObject(variation)).optString(key);
        }
    }

    /**
     * A missing stock gives "", which parseDouble rejects with a NumberFormatException.
     */
    private double stockHeld(String itemId, int variation) {
        return Double.parseDouble(held(itemId, variation, "stock"));
    }

    /** An item's stock set with the +/- buttons is saved, logged and shown on the item. */
    @Test
    public void itemStockWithPlusMinus() {
        ItemActivity item = openItem("1001");
        StockActivity stock = open(item, "stockButtonPress", StockActivity.class);
        assertEquals(stock.getString(R.string.stock_update_stock_value), text(stock, R.id.stockTitleText));
        assertEquals("24", text(stock, R.id.stockEdit));
        // 24 plus one is 25, then two decreases give 23, so the saved change is 23 - 24 = -1.
        press(stock, "increaseButtonPress");
        assertEquals("25", text(stock, R.id.stockEdit));
        press(stock, "decreaseButtonPress");
        press(stock, "decreaseButtonPress");
        int before = logs().length();
        save(stock);
        assertEquals(23, stockHeld("1001", -1), 0);
        // One save adds exactly one log entry.
        assertEquals(before + 1, logs().length());
        assertEquals("1001  -1.0 23.0 MANUAL_UPDATE;", lastLogs(1));
        // The code the stock screen finished with is delivered to the item screen, which then
        // shows the new stock.
        assertEquals(Activity.RESULT_OK, returnResult(item, stock));
        assertEquals("23", text(item, R.id.itemStockText));
    }

    /** Whole numbers only unless sold by weight, weights with the shop's decimal point; a refused save stays. */
    @Test
    public void integerAndWeightInputChecks() throws Exception {
        // Shop 102 uses "," as its decimal point; signing in after the change makes it the working
        // shop.
        synchronized (service.data()) {
            service.data().optJSONArray("users").optJSONObject(0).put("default_shop_id", "102");
        }
        signIn();
        StockActivity whole = open(showItem("2001"), "stockButtonPress", StockActivity.class);
        // Item 2001 takes whole numbers only, so "2,5" is refused with the stock value message.
        type(whole, R.id.stockEdit, "2,5");
        press(whole, "saveButtonPress");
        assertEquals(whole.getString(R.string.stock_please_enter_valid_stock_value), ShadowToast.getTextOfLatestToast());

        StockActivity weight = open(showItem("2003"), "stockButtonPress", StockActivity.class);
        assertEquals(weight.getString(R.string.stock_update_stock_weight), text(weight, R.id.stockTitleText));
        // Item 2003 is sold by weight and shows 3.5 with the shop's ","; plus one gives "4,5".
        assertEquals("3,5", text(weight, R.id.stockEdit));
        press(weight, "increaseButtonPress");
        assertEquals("4,5", text(weight, R.id.stockEdit));
        // "." is not this shop's decimal point, so "2.75" is refused with the weight message.
        type(weight, R.id.stockEdit, "2.75");
        press(weight, "saveButtonPress");
        assertEquals(weight.getString(R.string.stock_please_enter_valid_stock_weight), ShadowToast.getTextOfLatestToast());
        // Neither refused screen finishes and the service keeps 6 and 3.5, the unsaved +1 on the
        // weight included.
        settle();
        assertFalse(whole.isFinishing() || weight.isFinishing());
        assertEquals(6, stockHeld("2001", -1), 0);
        assertEquals(3.5, stockHeld("2003", -1), 0);

        type(weight, R.id.stockEdit, "2,75");
        save(weight);
        assertEquals(2.75, stockHeld("2003", -1), 0);
        // The change is taken from the held 3.5, not from the unsaved "4,5": 2.75 - 3.5 = -0.75.
        assertEquals("2003  -0.75 2.75 MANUAL_UPDATE;", lastLogs(1));

        synchronized (service.data()) {
            // Moving item 2001 to another shop makes the service refuse the save, shown as
            // failed_to_save while the screen stays open.
            record("items", "item_id", "2001", false).put("shop_id", "999");
        }
        type(whole, R.id.stockEdit, "5");
        press(whole, "saveButtonPress");
        assertToast(whole, R.string.failed_to_save);
        assertFalse(whole.isFinishing());
    }

    /** One variation's stock, chosen in VariationStockActivity, is saved, logged and shown. */
    @Test
    public void variationStock() {
        // Item 1014 has variations, so its stock button opens the variation list instead of a
        // single stock screen.
        ItemActivity item = openItem("1014");
        VariationStockActivity variations = open(item, "stockButtonPress", VariationStockActivity.class);
        ListView list = variations.findViewById(R.id.variationStockListView);
        // This list has no header: position 1 is variation M with 12 and position 0 is S with 8.
        assertEquals("12", rowText(list, 1, R.id.itemVariationCellDetailText));
        clickRow(list, 1);
        StockActivity stock = next(variations, StockActivity.class);
        assertEquals("12", text(stock, R.id.stockEdit));
        type(stock, R.id.stockEdit, "15");
        // M goes from 12 to 15, a change of +3, and S keeps 8.
        save(stock);
        assertEquals(15, stockHeld("1014", 1), 0);
        assertEquals(8, stockHeld("1014", 0), 0);
        assertEquals("1014 M 3.0 15.0 MANUAL_UPDATE;", lastLogs(1));
        assertEquals(Activity.RESULT_OK, returnResult(variations, stock));
        assertEquals("15", rowText(list, 1, R.id.itemVariationCellDetailText));
        assertEquals("8", rowText(list, 0, R.id.itemVariationCellDetailText));
        press(variations, "backButtonPress");
        assertEquals(Activity.RESULT_OK, returnResult(item, variations));
        // The item shows its lowest and highest variation stock: S 8, M 15, L 10 and XL 3 give
        // "3-15".
        assertEquals("3-15", text(item, R.id.itemStockText));
    }

    /** The bulk update sets every variation's stock and logs each. */
    @Test
    public void bulkVariationStock() {
        ItemActivity item = openItem("1014");
        VariationStockActivity variations = open(item, "stockButtonPress", VariationStockActivity.class);
        // The bulk screen starts at 1 rather than at any variation's stock.
        StockActivity stock = open(variations, "bulkUpdateButtonPress", StockActivity.class);
        assertEquals(stock.getString(R.string.stock_bulk_update_stock_value), text(stock, R.id.stockTitleText));
        assertEquals("1", text(stock, R.id.stockEdit));
        type(stock, R.id.stockEdit, "7");
        save(stock);
        for (int i = 0; i < 4; i++) {
            assertEquals(7, stockHeld("1014", i), 0);
        }
        // Each variation gets its own entry in list order, with 7 minus its old stock as change: S
        // 8 gives -1, M 12 gives -5, L 10 gives -3, XL 3 gives 4.
        assertEquals("1014 S -1.0 7.0 MANUAL_UPDATE;1014 M -5.0 7.0 MANUAL_UPDATE;1014 L -3.0 7.0 MANUAL_UPDATE;"
                + "1014 XL 4.0 7.0 MANUAL_UPDATE;", lastLogs(4));
        assertEquals(Activity.RESULT_OK, returnResult(variations, stock));
        ListView list = variations.findViewById(R.id.variationStockListView);
        for (int i = 0; i < 4; i++) {
            assertEquals("7", rowText(list, i, R.id.itemVariationCellDetailText));
        }
    }

    /** An item's SKU typed in SKUActivity is saved and shown on the item. */
    @Test
    public void itemSkuTyped() {
        ItemActivity item = openItem("1001");
        SKUActivity sku = open(item, "skuButtonPress", SKUActivity.class);
        // The screen opens with the item's current SKU.
        assertEquals("6901234500011", text(sku, R.id.skuEdit));
        type(sku, R.id.skuEdit, "NEW-1001");
        save(sku);
        assertEquals("NEW-1001", held("1001", -1, "sku"));
        assertEquals(Activity.RESULT_OK, returnResult(item, sku));
        assertEquals("NEW-1001", text(item, R.id.itemSKUText));
    }

    /** One variation's SKU read by the camera (barcode on its side) is saved and shown in VariationSKUActivity. */
    @Test
    public void variationSkuScanned() throws Exception {
        // Item 1015's variation list has a header holding the item's own SKU, so position 1 is
        // variation 0.
        VariationSKUActivity variations = open(openItem("1015"), "skuButtonPress", VariationSKUActivity.class);
        ListView list = variations.findViewById(R.id.variationSKUListView);
        assertEquals("HD-100", text(variations, R.id.variationSKUHeaderValueText));
        clickRow(list, 1);
        SKUActivity sku = next(variations, SKUActivity.class);
        press(sku, "scanButtonPress");
        // The scan screen's result goes back to the SKU screen, which puts the read code into the
        // edit field.
        assertEquals(Activity.RESULT_OK, returnResult(sku, scan(nextStarted(sku), "6901234500158", true)));
        assertEquals("6901234500158", text(sku, R.id.skuEdit));
        save(sku);
        assertEquals("6901234500158", held("1015", 0, "sku"));
        // Variation 1 keeps the SKU it had.
        assertEquals("HD-BLU", held("1015", 1, "sku"));
        assertEquals(Activity.RESULT_OK, returnResult(variations, sku));
        assertEquals("6901234500158", rowText(list, 1, R.id.itemVariationCellDetailText));
    }

    /** The main SKU from VariationSKUActivity's header, then one SKU for all variations (bulk). */
    @Test
    public void mainSkuAndBulkSku() {
        VariationSKUActivity variations = open(openItem("1014"), "skuButtonPress", VariationSKUActivity.class);
        SKUActivity main = open(variations, "itemSkuMainPress", SKUActivity.class);
        // Item 1014 has no main SKU, so the edit starts empty.
        assertEquals("", text(main, R.id.skuEdit));
        type(main, R.id.skuEdit, "TS-WHT");
        save(main);
        assertEquals("TS-WHT", held("1014", -1, "sku"));
        assertEquals(Activity.RESULT_OK, returnResult(variations, main));
        assertEquals("TS-WHT", text(variations, R.id.variationSKUHeaderValueText));

        // The bulk SKU goes to all four variations and leaves the main SKU set above untouched.
        SKUActivity bulk = open(variations, "bulkUpdateButtonPress", SKUActivity.class);
        type(bulk, R.id.skuEdit, "TS-ALL");
        save(bulk);
        for (int i = 0; i < 4; i++) {
            assertEquals("TS-ALL", held("1014", i, "sku"));
        }
        assertEquals("TS-WHT", held("1014", -1, "sku"));
        assertEquals(Activity.RESULT_OK, returnResult(variations, bulk));
        ListView list = variations.findViewById(R.id.variationSKUListView);
        // Positions 1 to 4, because position 0 is the header.
        for (int i = 1; i <= 4; i++) {
            assertEquals("TS-ALL", rowText(list, i, R.id.itemVariationCellDetailText));
        }
    }

    /** The stock log, newest first, 20 a page, scrolling loads the rest (again after a failed page); an item without log says so. */
    @Test
    public void stockLogPaged() {
        StockLogActivity log = open(openItem("1001"), "stockLogButtonPress", StockLogActivity.class);
        ListView list = log.findViewById(R.id.itemStockLogListView);
        // 20 log rows plus the paging footer make 21.
        waitFor(() -> list.getCount() == 21);
        assertEquals(1, list.getFooterViewsCount());
        assertEquals("2024-04-18 13:00:00", rowText(list, 0, R.id.stockLogCellDateTimeText));
        // Row 0 is the newest entry: a purchase order receipt of 6 for order 7003, leaving the
        // stock at 24.
        assertEquals(log.getString(R.string.stock_log_purchase_order_received) + " 6", rowText(list, 0, R.id.stockLogCellTextText));
        assertEquals("#7003", rowText(list, 0, R.id.stockLogCellAssociateText));
        assertEquals("24", rowText(list, 0, R.id.stockLogCellStockText));
        assertEquals(log.getString(R.string.stock_log_place_order_reduce_stock) + " 1", rowText(list, 1, R.id.stockLogCellTextText));
        assertEquals("#S00122", rowText(list, 2, R.id.stockLogCellAssociateText));
        // The page that fails here must still load on the next scroll.
        scrollFailing(list);
        // Position 20 is the footer; the second page brings the total to 25, and with nothing more
        // to load the footer is removed.
        list.setSelection(20);
        waitFor(() -> list.getCount() == 25);
        assertEquals(0, list.getFooterViewsCount());
        // The oldest entry, at position 24, is a manual increase of 26.
        assertEquals(log.getString(R.string.stock_log_manual_increase) + " 26", rowText(list, 24, R.id.stockLogCellTextText));

        // Item 1002 has no log entries.
        StockLogActivity none = open(showItem("1002"), "stockLogButtonPress", StockLogActivity.class);
        assertMessage(none, R.string.stock_log_no_stock_log_found);
    }

    /** An item's quantities in outstanding orders, summed per variation and status; none says so. */
    @Test
    public void quantitiesInOutstandingOrders() {
        ItemOrderItemsActivity orders = open(openItem("1014"), "orderItemButtonPress", ItemOrderItemsActivity.class);
        ListView list = orders.findViewById(R.id.itemOrderItemsListView);
        // The quantities load after the screen opens, so the wait covers both the adapter being
        // set and its two rows.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        String placed = orders.getString(R.string.order_status_placed);
        String unpaid = orders.getString(R.string.order_status_unpaid);
        String paid = orders.getString(R.string.order_status_paid);
        assertEquals("M", rowText(list, 0, R.id.orderItemCellItemVariationText));
        assertEquals("TS-WHT-M", rowText(list, 0, R.id.orderItemCellItemSKUText));
        // Each row sums one variation's quantities in outstanding orders per status, placed,
        // unpaid and paid, joined by three spaces.
        assertEquals(placed + " 4   " + unpaid + " 4   " + paid + " 4", rowText(list, 0, R.id.orderItemCellItemQtyText));
        assertEquals(placed + " 2   " + unpaid + " 2   " + paid + " 2", rowText(list, 1, R.id.orderItemCellItemQtyText));

        // Item 1004 is in no outstanding order.
        ItemOrderItemsActivity none = open(showItem("1004"), "orderItemButtonPress", ItemOrderItemsActivity.class);
        assertMessage(none, R.string.item_order_items_not_found_in_outstanding_orders);
    }
}
