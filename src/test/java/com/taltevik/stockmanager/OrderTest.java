/*
 * Tests the order screens against the test service's orders: paged outstanding orders, an order's
 * lines and one line's details, per-item totals across all orders, and the empty and refused
 * cases. Two tests change service.data() before the first screen loads, synchronizing on that
 * object, so the change is in place when the app's requests arrive.
 */
package com.taltevik.stockmanager;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import com.taltevik.stockmanager.activity.item.ItemActivity;
import com.taltevik.stockmanager.activity.order.OrderActivity;
import com.taltevik.stockmanager.activity.order.OrderDetailsActivity;
import com.taltevik.stockmanager.activity.order.OrderDetailsItemActivity;
import com.taltevik.stockmanager.activity.order.OrderItemsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class OrderTest extends ShopFlowTest {

    private OrderActivity orders() {
        return open(home(), R.string.activity_home_orders, OrderActivity.class);
    }

    /** Outstanding orders newest first, 20 a page (the footer loads the rest); an order's lines; one line with its image. */
    @Test
    public void ordersArePagedAndShowTheirLines() {
        OrderActivity orders = orders();
        ListView list = rows(orders, R.id.orderListView, 20);
        assertEquals(1, list.getFooterViewsCount());
        assertEquals(orders.getString(R.string.id) + "#50024", rowText(list, 0, R.id.orderCellIDView));
        assertEquals(orders.getString(R.string.order_status_paid), rowText(list, 0, R.id.orderCellStatusView));
        assertEquals("2024-05-08 01:30:00", rowText(list, 0, R.id.orderCellDateTimeView));
        // Thumbnails load asynchronously, so the test waits for row 2's first image rather than
        // checking it at once.
        waitFor(() -> ((ImageView) row(list, 2).findViewById(R.id.orderCellThumbnailImageView1)).getDrawable() != null);
        // Scrolling to row 24 loads the last 4 orders and removes the footer. Ids count down by
        // one per row, from 50024 at row 0 to 50001 at row 23.
        scrollTo(list, 24);
        assertEquals(0, list.getFooterViewsCount());
        assertEquals(orders.getString(R.string.id) + "#50001", rowText(list, 23, R.id.orderCellIDView));

        // Row 7 is order 50017, that is 50024 − 7.
        clickRow(list, 7);
        OrderDetailsActivity details = next(orders, OrderDetailsActivity.class);
        assertEquals("50017", text(details, R.id.orderDetailsOrderIDText));
        assertEquals(details.getString(R.string.order_status_unpaid), text(details, R.id.orderDetailsOrderStatusText));
        ListView lines = rows(details, R.id.orderDetailsListView, 3);
        assertEquals("Espresso Beans 1kg", rowText(lines, 1, R.id.orderDetailItemCellNameText));
        assertEquals(details.getString(R.string.qty) + " 2", rowText(lines, 1, R.id.orderDetailItemCellQtyText));
        assertEquals("M", rowText(lines, 2, R.id.orderDetailItemCellVariationText));

        clickRow(lines, 3);
        OrderDetailsItemActivity line = next(details, OrderDetailsItemActivity.class);
        assertEquals("Bananas", text(line, R.id.orderDetailsItemNameText));
        // Quantities may be fractional, and "-" marks a line without a variation.
        assertEquals("1.25", text(line, R.id.orderDetailsItemQuantityText));
        assertEquals("-", text(line, R.id.orderDetailsItemVariationText));
        assertEquals("2000000000011", text(line, R.id.orderDetailsItemSKUText));
        waitForImage(line, R.id.orderDetailsItemImageView);
        assertShown(false, line, R.id.orderDetailsItemLoadingImageText);
    }

    /** The items of all outstanding orders summed per item and status; tapping one opens the item. */
    @Test
    public void orderItemsAreSummedByStatus() throws Exception {
        // Copies order 50009 as order 59999, dated before every other order; rebuilding from its
        // string keeps the stored record unchanged.
        JSONObject extra = new JSONObject(record("orders", "order_id", "50009", false).toString())
                .put("order_id", "59999").put("order_time", "2024-01-01 00:00:00");
        // The copy keeps only its third detail line, set to 0.5. The paid total for Bananas, 1.75,
        // includes that 0.5, so it would read 1.25 without the copy.
        extra.put("details", new JSONArray().put(extra.getJSONArray("details").getJSONObject(2).put("quantity", 0.5)));
        synchronized (service.data()) {
            service.data().getJSONArray("orders").put(extra);
        }
        OrderActivity orders = orders();
        OrderItemsActivity items = open(orders, R.string.activity_order_view_items, OrderItemsActivity.class);
        // The 16 rows each sum one item and variation across orders; row 15 is Bananas and row 9
        // is the "M" variation.
        ListView list = rows(items, R.id.orderItemsListView, 16);
        String placed = items.getString(R.string.order_status_placed);
        String unpaid = items.getString(R.string.order_status_unpaid);
        String paid = items.getString(R.string.order_status_paid);
        assertEquals("Bananas", rowText(list, 15, R.id.orderItemCellItemNameText));
        assertEquals("2000000000011", rowText(list, 15, R.id.orderItemCellItemSKUText));
        // Each status is its name, a space and the summed quantity, with three spaces between
        // statuses.
        assertEquals(placed + " 1.25   " + unpaid + " 1.25   " + paid + " 1.75", rowText(list, 15, R.id.orderItemCellItemQtyText));
        assertEquals("M", rowText(list, 9, R.id.orderItemCellItemVariationText));
        assertEquals(placed + " 4   " + unpaid + " 4   " + paid + " 4", rowText(list, 9, R.id.orderItemCellItemQtyText));

        clickRow(list, 15);
        Intent intent = nextStarted(items);
        assertEquals(ItemActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1007", intent.getStringExtra("itemId"));
    }

    /** Without outstanding orders both screens say so; a refused call shows the load failure. */
    @Test
    public void emptyAndFailedLoads() throws Exception {
        synchronized (service.data()) {
            service.data().put("orders", new JSONArray());
        }
        OrderActivity orders = orders();
        assertMessage(orders, R.string.order_no_outstanding_orders);
        assertMessage(open(orders, R.string.activity_order_view_items, OrderItemsActivity.class), R.string.order_items_no_outstanding_order_items);

        // A token the service does not accept makes the next OrderActivity's load fail with the
        // failed_to_load toast.
        AppGlobal.getInstance().getUser().setToken("expired");
        OrderActivity refused = start(OrderActivity.class);
        assertToast(refused, R.string.failed_to_load);
    }
}
