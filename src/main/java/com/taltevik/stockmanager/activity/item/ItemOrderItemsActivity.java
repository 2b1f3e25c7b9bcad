/*
 * Lists how much of one item, identified by the name passed in, is held in outstanding orders.
 * onCreate requests every outstanding order for the shop and turns the JSON array into OrderItem
 * objects. refreshOrderItemList folds their detail lines into one OrderItemItem per variation,
 * with quantities summed per order status. The list goes to OrderItemListAdapter. An empty list
 * replaces the indicator with a not-found message, and a failed or unparsable response shows a
 * toast.
 */
package com.taltevik.stockmanager.activity.item;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.taltevik.stockmanager.AppGlobal;
import com.taltevik.stockmanager.LoadingIndicatorHelper;
import com.taltevik.stockmanager.OrderItemListAdapter;
import com.taltevik.stockmanager.R;
import com.taltevik.stockmanager.ServiceAdapter;
import com.taltevik.stockmanager.activity.BasicActivity;
import com.taltevik.stockmanager.data.OrderDetailItem;
import com.taltevik.stockmanager.data.OrderItem;
import com.taltevik.stockmanager.data.OrderItemItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemOrderItemsActivity extends BasicActivity {

    private LoadingIndicatorHelper      loadingIndicatorHelper;
    /**
     * The filter key; detail lines are kept only when their item name equals it exactly.
     */
    private String                      itemName;
    private ListView                    orderItemsListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_order_items);

        itemName = getIntent().getExtras().getString("itemName");
        orderItemsListView = (ListView)findViewById(R.id.itemOrderItemsListView);

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.itemOrderItemsContentContainer), getLayoutInflater());

        ServiceAdapter serviceAdapter = new ServiceAdapter("order/get_outstanding_orders", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject result) {
                if (status.equals("SUCCESS")) {
                    try {
                        JSONObject resultObject = result.getJSONObject("return_data");
                        JSONArray jsonOrders = resultObject.getJSONArray("outstanding_orders");

                        ArrayList<OrderItem> orders = new ArrayList<OrderItem>();
                        for (int i = 0; i < jsonOrders.length(); i ++) {
                            orders.add(new OrderItem(jsonOrders.getJSONObject(i)));
                        }

                        ArrayList<OrderItemItem> orderItems = refreshOrderItemList(orders);

                        // The adapter is attached even when the list is empty, so the view always
                        // reflects the latest response.
                        OrderItemListAdapter adapter = new OrderItemListAdapter(ItemOrderItemsActivity.this, orderItems);
                        orderItemsListView.setAdapter(adapter);

                        if (orderItems.size() > 0) {
                            loadingIndicatorHelper.hideLoadingIndicator();
                        }
                        else {
                            // When no order lines match, the indicator shows the not-found text
                            // instead of being hidden.
                            loadingIndicatorHelper.showLoadingIndicator(getString(R.string.item_order_items_not_found_in_outstanding_orders), false);
                        }
                    }
                    catch (Exception e) {
                        // On failure only a toast is shown; the loading indicator is left as it
                        // is.
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Offset 0 with count 999999 asks for the outstanding orders in a single page.
        serviceAdapter.execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                               new Pair<String, String>("offset", "0"), new Pair<String, String>("count", "999999"));
    }

    /**
     * Groups the matching detail lines into one entry per variation, keyed by order status. For
     * example, status X orders holding 2 and 3 of variation "Red" plus a status Y order holding 1
     * "Red" give a single "Red" entry with X=5 and Y=1.
     */
    private ArrayList<OrderItemItem> refreshOrderItemList(ArrayList<OrderItem> orders) {
        ArrayList<OrderItemItem> orderItems = new ArrayList<OrderItemItem>();

        for (OrderItem order: orders) {
            for (OrderDetailItem orderDetailItem : order.getOrderDetails()) {

                // Filter by item name
                if (orderDetailItem.getItemName().equals(itemName)) {
                    boolean found = false;

                    for (OrderItemItem orderItemItem : orderItems) {
                        // Every entry already carries itemName, so in practice entries differ only
                        // by variation.
                        if (orderItemItem.getItemName().equals(orderDetailItem.getItemName()) &&
                                orderItemItem.getItemVariation().equals(orderDetailItem.getItemVariation())) {

                            // The quantity map is keyed by order status, and an existing value is
                            // read back as a Double when the new quantity is added.
                            Object quantity = orderItemItem.getItemQuantity().get(order.getStatus());
                            if (quantity == null) {
                                orderItemItem.getItemQuantity().put(order.getStatus(), orderDetailItem.getQuantity());
                            }
                            else {
                                quantity = (Double)quantity + orderDetailItem.getQuantity();
                                orderItemItem.getItemQuantity().put(order.getStatus(), quantity);
                            }

                            found = true;
                        }
                    }

                    // The first line seen for a variation creates its entry and fixes its SKU;
                    // later lines only add quantities.
                    if (!found) {
                        OrderItemItem orderItemItem = new OrderItemItem();
                        orderItemItem.setItemName(orderDetailItem.getItemName());
                        orderItemItem.setItemVariation(orderDetailItem.getItemVariation());
                        orderItemItem.setSku(orderDetailItem.getItemSKU());

                        orderItemItem.getItemQuantity().put(order.getStatus(), orderDetailItem.getQuantity());

                        orderItems.add(orderItemItem);
                    }
                }
            }
        }

        // Reset item name for display purposes
        for (OrderItemItem orderItemItem : orderItems) {
            // This runs only after grouping, because the grouping compares names. Clearing them
            // earlier would stop entries matching and produce duplicates.
            orderItemItem.setItemName("");
        }

        return orderItems;
    }

    /**
     * Closes without setting a result.
     */
    public void backButtonPress(View view) {
        finish();
    }
}
