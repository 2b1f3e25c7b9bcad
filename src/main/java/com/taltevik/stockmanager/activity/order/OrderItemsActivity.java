/*
 * Lists outstanding order items for the current shop, merged across orders so that each name and
 * variation pair appears once, with quantities per order status. onCreate sets up the list and its
 * loading indicator, then requests outstanding orders through ServiceAdapter with offset 0 and
 * count 999999 so all of them arrive in one response. The listener parses the orders, merges them
 * with refreshOrderItemList and installs an OrderItemListAdapter over the result. Tapping a row
 * opens ItemActivity for that row's item ID. A failed service status or a parsing error shows a
 * "failed to load" toast.
 */
package com.taltevik.stockmanager.activity.order;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.taltevik.stockmanager.AppGlobal;
import com.taltevik.stockmanager.LoadingIndicatorHelper;
import com.taltevik.stockmanager.OrderItemListAdapter;
import com.taltevik.stockmanager.R;
import com.taltevik.stockmanager.ServiceAdapter;
import com.taltevik.stockmanager.activity.BasicActivity;
import com.taltevik.stockmanager.activity.item.ItemActivity;
import com.taltevik.stockmanager.data.OrderDetailItem;
import com.taltevik.stockmanager.data.OrderItem;
import com.taltevik.stockmanager.data.OrderItemItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderItemsActivity extends BasicActivity {

    private ListView                orderItemsListView;

    /**
     * Merged rows backing the list; set only after a successful load and read by the click
     * handler.
     */
    private ArrayList<OrderItemItem> orderItemList;
    private LoadingIndicatorHelper  loadingIndicatorHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_items);

        // Init main UI references.
        this.orderItemsListView = (ListView) findViewById(R.id.orderItemsListView);
        this.loadingIndicatorHelper = new LoadingIndicatorHelper(
                (RelativeLayout) findViewById(R.id.orderItemsContentContainer), getLayoutInflater());

        this.orderItemsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // There is no header here, so position maps directly onto orderItemList, and the
                // bound check stops positions past the end.
                if (position < OrderItemsActivity.this.orderItemList.size()) {
                    OrderItemItem item = OrderItemsActivity.this.orderItemList.get(position);
                    Intent intent = new Intent(OrderItemsActivity.this, ItemActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("itemId", item.getItemId());
                    intent.putExtras(extras);
                    startActivity(intent);
                }
            }
        });

        // Load Outstanding Orders
        new ServiceAdapter("order/get_outstanding_orders", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject returnJson) {
                // Any other status goes to the else branch below, which only shows a toast and
                // leaves the list empty.
                if (status.equals("SUCCESS")) {
                    try {
                        // Get orders from serialized data.
                        JSONArray orderJsonList = returnJson.getJSONObject("return_data").getJSONArray("outstanding_orders");
                        // Expects return_data.outstanding_orders to be an array; a missing key or
                        // a malformed entry throws and is reported by the catch below.
                        ArrayList<OrderItem> orders = new ArrayList<OrderItem>();
                        for (int i = 0; i < orderJsonList.length(); i += 1) {
                            OrderItem order = new OrderItem(orderJsonList.getJSONObject(i));
                            orders.add(order);
                        }
                        // Put the order into GUI.
                        orderItemList = refreshOrderItemList(orders);
                        OrderItemListAdapter adapter = new OrderItemListAdapter(OrderItemsActivity.this, OrderItemsActivity.this.orderItemList);
                        orderItemsListView.setAdapter(adapter);
                        // With no rows, the indicator is not hidden and shows the
                        // no-outstanding-items message instead.
                        if (orderItemList.size() > 0) {
                            loadingIndicatorHelper.hideLoadingIndicator();
                        } else {
                            loadingIndicatorHelper.showLoadingIndicator(getString(R.string.order_items_no_outstanding_order_items), false);
                        }
                    } catch (Exception ex) {
                        Toast.makeText(OrderItemsActivity.this.getApplicationContext(),
                                OrderItemsActivity.this.getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(OrderItemsActivity.this.getApplicationContext(),
                            OrderItemsActivity.this.getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                }
            }
        }).execute(
                new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<>("offset", "0"),
                new Pair<>("count", "999999"));
    }

    /**
     * Merges every detail of every order into one row per name and variation pair, each with a
     * quantity map keyed by order status. Matching ignores item ID, so a row's ID and SKU come
     * from the first detail seen. Example: order A UNPAID with 2 of a red tee, order B PAID with 1
     * and order C UNPAID with 3 give one row with UNPAID 5.0 and PAID 1.0.
     */
    private ArrayList<OrderItemItem> refreshOrderItemList(ArrayList<OrderItem> orders) {
        ArrayList<OrderItemItem> itemList = new ArrayList<>();

        for (OrderItem order : orders) {
            for (OrderDetailItem detail : order.getOrderDetails()) {
                // See if this item was already imported.
                boolean imported = false;
                // Linear scan over the rows built so far. Since a row is added only when no match
                // exists, at most one row ever matches a given pair.
                for (OrderItemItem item : itemList) {
                    if (item.getItemName().equals(detail.getItemName()) &&
                        item.getItemVariation().equals(detail.getItemVariation())) {
                        // We found one. Append the quantity/status.
                        Double existing = (Double) item.getItemQuantity().get(order.getStatus());
                        // The first quantity for this status on this row is stored as is; later
                        // ones are added to the running total.
                        if (existing == null) {
                            item.getItemQuantity().put(order.getStatus(), detail.getQuantity());
                        } else {
                            double newVal = existing + detail.getQuantity();
                            item.getItemQuantity().put(order.getStatus(), newVal);
                        }
                        imported = true;
                    }
                }
                // A new row starts its quantity map with this order's status only.
                if (!imported) {
                    OrderItemItem newItem = new OrderItemItem();
                    newItem.setItemId(detail.getItemId());
                    newItem.setItemName(detail.getItemName());
                    newItem.setItemVariation(detail.getItemVariation());
                    newItem.setSku(detail.getItemSKU());
                    newItem.getItemQuantity().put(order.getStatus(), detail.getQuantity());
                    itemList.add(newItem);
                }
            }
        }

        return itemList;
    }

    /**
     * Closes the list and returns to the previous screen.
     */
    public void backButtonPress(View v) {
        finish();
    }
}
