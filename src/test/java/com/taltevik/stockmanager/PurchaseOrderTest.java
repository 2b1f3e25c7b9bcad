/*
 * Drives the purchase order screens and checks both what they show and what the service's data
 * holds afterwards. details() opens the order list once per test and reuses it, so later calls
 * only click another row; receive() builds on it to reach the receive-items screen and leaves the
 * received-items screen in the shared received field for the assertions. save() types quantities
 * and presses save, and stock(), purchaseLogs() and the record lookups then read the service data
 * to see what the save changed.
 */
package com.taltevik.stockmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.taltevik.stockmanager.activity.purchaseorder.PurchaseOrderActivity;
import com.taltevik.stockmanager.activity.purchaseorder.PurchaseOrderDetailsActivity;
import com.taltevik.stockmanager.activity.purchaseorder.PurchaseOrderDetailsItemActivity;
import com.taltevik.stockmanager.activity.purchaseorder.PurchaseOrderDetailsReceiveItemsActivity;
import com.taltevik.stockmanager.activity.purchaseorder.PurchaseOrderDetailsReceivedItemsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class PurchaseOrderTest extends ShopFlowTest {
    private static final int STATUS = R.id.purchaseOrderDetailsOrderStatusText;
    /**
     * RECEIVE is a string resource, like the home button labels passed to open(), while the other
     * three constants are view ids.
     */
    private static final int RECEIVE = R.string.listview_purchase_order_details_header_receive_items;
    private static final int RECEIVED_LIST = R.id.purchaseOrderDetailsReceivedItemsListView;
    private static final int LINES = R.id.purchaseOrderDetailsListView;

    /**
     * Set on the first details() call and reused by later calls in the same test; JUnit 4 makes a
     * new instance for each test method, so every test starts with both null.
     */
    private PurchaseOrderActivity orders;
    private ListView list;
    /**
     * Set by receive() or directly by a test; received() reads its strings, and the tests check
     * whether this screen finishes.
     */
    private PurchaseOrderDetailsReceivedItemsActivity received;

    /**
     * The rows count is only waited for on the first call, when the list is opened; later calls
     * reuse list and only click the row and take the details screen it starts. With 25 orders
     * present, details(20, 0) waits for the first page of 20 before opening the newest order.
     */
    private PurchaseOrderDetailsActivity details(int rows, int row) {
        if (orders == null) {
            orders = open(home(), R.string.activity_home_purchase_orders, PurchaseOrderActivity.class);
            list = rows(orders, R.id.purchaseOrderListView, rows);
        }
        clickRow(list, row);
        return next(orders, PurchaseOrderDetailsActivity.class);
    }

    /**
     * Waits for the order's three lines so the details are loaded before the receive header is
     * clicked. No click is made on the received-items screen before next(), so the receive screen
     * taken is one that screen starts itself; the orders this is called for have nothing received
     * yet.
     */
    private PurchaseOrderDetailsReceiveItemsActivity receive(PurchaseOrderDetailsActivity details) {
        rows(details, LINES, 3);
        received = open(details, RECEIVE, PurchaseOrderDetailsReceivedItemsActivity.class);
        return next(received, PurchaseOrderDetailsReceiveItemsActivity.class);
    }

    /**
     * Values fill the receive lines in order from the first child of the content list; lines past
     * the last value keep what they held, and with no values nothing is typed before save is
     * pressed.
     */
    private static void save(PurchaseOrderDetailsReceiveItemsActivity receive, String... quantities) {
        LinearLayout lines = receive.findViewById(R.id.purchaseOrderDetailsReceiveItemsContentList);
        for (int i = 0; i < quantities.length; i++) {
            ((EditText) lines.getChildAt(i).findViewById(R.id.purchaseOrderDetailAddReceiveItemQtyEdit)).setText(quantities[i]);
        }
        click(receive, R.id.purchaseOrderDetailsReceiveItemsSaveButton);
    }

    /**
     * Reads the item's current stock straight from the service data; false keeps the record, while
     * these tests pass true where a record must be gone from the service.
     */
    private double stock(String itemId) throws Exception {
        return record("items", "item_id", itemId, false).getDouble("stock");
    }

    /**
     * Collects the PURCHASE_ORDER log entries for order 7001 as "item:change" pairs in log order,
     * e.g. 5 received for item 1001 gives "1001:5.0" since the double keeps its decimal; no
     * entries give the empty string. The lock on service.data() is held while the array is walked,
     * as in the other data helpers here.
     */
    private String purchaseLogs() throws Exception {
        StringBuilder logs = new StringBuilder();
        synchronized (service.data()) {
            JSONArray all = service.data().getJSONArray("stock_logs");
            for (int i = 0; i < all.length(); i++) {
                JSONObject log = all.getJSONObject(i);
                if (log.getString("type").equals("PURCHASE_ORDER") && log.getString("purchase_order_id").equals("7001")) {
                    logs.append(log.getString("item_id")).append(':').append(log.getDouble("stock_change")).append(' ');
                }
            }
        }
        return logs.toString().trim();
    }

    /**
     * Joins a received row's name and quantity texts with ", " so one assertion can compare it
     * with received(name, quantity).
     */
    private String receivedRow(ListView items, int position) {
        return rowText(items, position, R.id.purchaseOrderDetailReceivedItemCellNameText) + ", " + rowText(items, position, R.id.purchaseOrderDetailReceivedItemCellQuantityText);
    }

    /**
     * Builds the expected text of a received row from the received-items screen's label, e.g.
     * ("Bananas", "20") gives the name, ", ", the label and " 20"; received must already be set.
     */
    private String received(String name, String quantity) {
        return name + ", " + received.getString(R.string.purchase_order_details_received_items_received) + " " + quantity;
    }

    /** Purchase orders newest first, 20 a page (a failed page comes on the next scroll); details; each status of the context menu reaches the service and the list; an item. */
    @Test
    public void purchaseOrdersPagedDetailsStatusAndItem() throws Exception {
        // Clones the first purchase order 20 times with ids 90001 to 90020 and rising create
        // times, making 25 orders so the list needs a second page.
        addCopies("purchase_orders", "purchase_order_id", "create_time", 20);
        PurchaseOrderDetailsActivity details = details(20, 0);
        // The single footer is the paging row, present while orders remain beyond the first 20.
        assertEquals(1, list.getFooterViewsCount());
        assertEquals(orders.getString(R.string.id) + "#7002", rowText(list, 0, R.id.purchaseOrderCellIDText));
        // scrollTo then still has to bring all 25 rows, so the page that fails here must be loaded
        // again on the next scroll.
        scrollFailing(list);
        scrollTo(list, 25);
        // Newest first puts the copy with the earliest create time, 90001, at the last of the 25
        // positions.
        assertEquals(orders.getString(R.string.id) + "#90001", rowText(list, 24, R.id.purchaseOrderCellIDText));

        ListView lines = rows(details, LINES, 3);
        assertEquals("7002", text(details, R.id.purchaseOrderDetailsOrderIDText));
        assertEquals(details.getString(R.string.purchase_order_status_sent), text(details, STATUS));
        assertEquals("Cotton T-Shirt", rowText(lines, 1, R.id.purchaseOrderDetailItemCellNameText));
        assertEquals(details.getString(R.string.qty) + " 10", rowText(lines, 1, R.id.purchaseOrderDetailItemCellQuantityText));
        assertShown(false, details, R.id.purchaseOrderDetailsViewReceivedItemsView);

        // codes[i] is the status the service must hold after titles[i] is picked; ending on
        // COMPLETED is what the list row is checked for at the end.
        String[] codes = {"ACTIVE", "PARTIALLY_RECEIVED", "CANCELED", "SENT", "COMPLETED"};
        int[] titles = {R.string.purchase_order_status_active, R.string.purchase_order_status_partially_received,
                R.string.purchase_order_status_canceled, R.string.purchase_order_status_sent, R.string.purchase_order_status_completed};
        for (int i = 0; i < codes.length; i++) {
            String title = details.getString(titles[i]);
            clickText(details, R.string.purchase_order_details_update_status);
            pickMenuItem(title);
            // Waiting for the shown status first keeps the record check from running before the
            // update has gone through.
            waitFor(() -> title.equals(text(details, STATUS)));
            assertEquals(codes[i], record("purchase_orders", "purchase_order_id", "7002", false).getString("status"));
        }

        clickRow(lines, 1);
        PurchaseOrderDetailsItemActivity item = next(details, PurchaseOrderDetailsItemActivity.class);
        // The item loads after its screen opens, so its name is awaited before the other fields
        // are read.
        waitFor(() -> "Cotton T-Shirt".equals(text(item, R.id.purchaseOrderDetailsItemNameText)));
        assertEquals("S, M, L, XL", text(item, R.id.purchaseOrderDetailsItemVariationText));
        assertEquals("TS-WHT-S, TS-WHT-M, TS-WHT-L, TS-WHT-XL", text(item, R.id.purchaseOrderDetailsItemSKUText));
        waitForImage(item, R.id.purchaseOrderDetailsItemImageView);

        // Back on the details screen returns its result to the list, which must then show on row 0
        // the last status the loop set, COMPLETED.
        clickText(details, R.string.back);
        returnResult(orders, details);
        assertEquals(orders.getString(R.string.purchase_order_status_completed), rowText(list, 0, R.id.purchaseOrderCellStatusText));
    }

    /** Purchase orders gone from the service: a status change is refused, leaving the status; details fail to load. */
    @Test
    public void purchaseOrdersGoneFromServiceAreRefused() throws Exception {
        // Opens order 7001 at row 1 and waits for its lines before the records are removed, so the
        // screen already holds loaded details.
        PurchaseOrderDetailsActivity details = details(5, 1);
        rows(details, LINES, 3);
        // With true these records are gone from the service, so the next calls about them fail.
        record("purchase_orders", "purchase_order_id", "7001", true);
        record("purchase_orders", "purchase_order_id", "7003", true);
        clickText(details, R.string.purchase_order_details_update_status);
        pickMenuItem(details.getString(R.string.purchase_order_status_sent));
        assertToast(details, R.string.failed_to_update);
        assertEquals(details.getString(R.string.purchase_order_status_active), text(details, STATUS));
        assertTrue(details.findViewById(R.id.purchaseOrderDetailsMarkOrderButton).isEnabled());
        // details() reuses the open list; the order at row 2 was removed too, so its details fail
        // to load.
        assertMessage(details(5, 2), R.string.failed_to_load);
    }

    /** Received quantities raise the stock with a PURCHASE_ORDER log entry and join the received list. */
    @Test
    public void receivedItemsRaiseStock() throws Exception {
        // Order 7001 has nothing received yet, so the received-items screen shows its empty
        // message.
        PurchaseOrderDetailsReceiveItemsActivity receive = receive(details(5, 1));
        assertMessage(received, R.string.purchase_order_details_received_items_no_received_items);
        // Only the first line's 5 is received: the blank second line and the 0 on the third leave
        // no log entry, so item 1001 goes from 24 to 29 and the log holds just "1001:5.0".
        save(receive, "5", "", "0");
        confirm(receive, R.string.saved_successfully);
        // The result sent back makes the received-items screen show the new entry as its one data
        // row, read at position 1 after the header.
        returnResult(received, receive);
        assertEquals(29, stock("1001"), 0);
        assertEquals("1001:5.0", purchaseLogs());
        ListView items = rows(received, RECEIVED_LIST, 1);
        assertEquals(received("Espresso Beans 1kg", "5"), receivedRow(items, 1));
    }

    /** A purchase order's received items, newest first; backing out of receiving keeps the list. */
    @Test
    public void receivedItemsAreListed() throws Exception {
        // The order at row 2 already has received items, so the link to them is shown and the
        // received list opens without going on to the receive screen.
        PurchaseOrderDetailsActivity details = details(5, 2);
        rows(details, LINES, 3);
        assertShown(true, details, R.id.purchaseOrderDetailsViewReceivedItemsView);
        received = open(details, RECEIVE, PurchaseOrderDetailsReceivedItemsActivity.class);
        ListView items = rows(received, RECEIVED_LIST, 2);
        assertEquals(received("Bananas", "20"), receivedRow(items, 1));
        assertEquals("2024-04-22 10:06:00", rowText(items, 1, R.id.purchaseOrderDetailReceivedItemCellTimeText));

        // From a non-empty received list the receive screen is opened by the same header text.
        PurchaseOrderDetailsReceiveItemsActivity receive = open(received, RECEIVE, PurchaseOrderDetailsReceiveItemsActivity.class);
        clickText(receive, R.string.back);
        returnResult(received, receive);
        // Backing out with back keeps the received list open with its two rows, unlike saving
        // nothing in the next test.
        assertFalse(received.isFinishing());
        assertEquals(2, dataRows(items));
    }

    /** Saving nothing closes both receiving screens untouched; a line the service cannot receive brings the warning. */
    @Test
    public void receivingNothingOrAGoneItem() throws Exception {
        PurchaseOrderDetailsActivity details = details(5, 1);
        PurchaseOrderDetailsReceiveItemsActivity receive = receive(details);
        // No quantities are typed, so nothing is received: both receiving screens close and no log
        // entry is written.
        save(receive);
        returnResult(received, receive);
        assertTrue(received.isFinishing());
        assertEquals("", purchaseLogs());

        // Removing item 1021 makes the second receive line fail while the first still goes
        // through.
        record("items", "item_id", "1021", true);
        receive = receive(details);
        // 2 for item 1001 is received, taking its stock from 24 to 26, while 3 for the removed
        // item brings the failed-receive warning instead of the saved message and leaves no log
        // entry.
        save(receive, "2", "3");
        confirm(receive, R.string.purchase_order_details_receive_items_failed_receive);
        returnResult(received, receive);
        assertEquals(26, stock("1001"), 0);
        assertEquals("1001:2.0", purchaseLogs());
        assertEquals(received("Espresso Beans 1kg", "2"), receivedRow(rows(received, RECEIVED_LIST, 1), 1));
    }
}
