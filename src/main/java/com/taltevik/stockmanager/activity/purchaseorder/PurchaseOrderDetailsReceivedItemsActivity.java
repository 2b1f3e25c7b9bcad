/*
 * Shows the receipts recorded against one purchase order as a paged list, fetching 20 rows at a
 * time from the "purchase_order_details_received_items/get_received_items" service. onCreate reads
 * the order from the intent extras and sends the first request. On success it stores the order's
 * lines and the first page of receipts, then installs a scroll listener that calls loadData for
 * each further page until the server's total is reached. The receipt list is shared by reference
 * with the inner adapter, so each append followed by notifyDataSetChanged redraws the rows. When
 * the order has no receipts, the receive screen opens at once, and receipts it returns are
 * prepended in onActivityResult.
 */
package com.taltevik.stockmanager.activity.purchaseorder;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltevik.stockmanager.AppGlobal;
import com.taltevik.stockmanager.LoadingIndicatorHelper;
import com.taltevik.stockmanager.R;
import com.taltevik.stockmanager.ServiceAdapter;
import com.taltevik.stockmanager.activity.BasicActivity;
import com.taltevik.stockmanager.data.PurchaseOrderItem;
import com.taltevik.stockmanager.data.PurchaseOrderItemItem;
import com.taltevik.stockmanager.data.PurchaseOrderReceivedItemItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseOrderDetailsReceivedItemsActivity extends BasicActivity {

    /**
     * Page size sent as "count" on every request. It is also the threshold below which a returned
     * page is taken as the last one.
     */
    private static final int ITEMS_PER_PAGE = 20;

    private PurchaseOrderItem purchaseOrderItem;
    /**
     * The order's lines, filled only by the first response in onCreate. The adapter searches them
     * to name each receipt row, and they are handed to the receive screen.
     */
    private ArrayList<PurchaseOrderItemItem> purchaseOrderItemItems = new ArrayList<>();
    /**
     * Receipt rows shown in the list. The same instance is given to the adapter, so adding to this
     * list and calling notifyDataSetChanged is how rows appear.
     */
    private ArrayList<PurchaseOrderReceivedItemItem> purchaseOrderReceivedItemItems = new ArrayList<>();

    private ListView receivedItemListView;
    private PurchaseOrderDetailsReceivedItemsAdapter receivedItemsListAdapter;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private View loadingListViewFooter;

    /**
     * Count of pages loaded so far. The scroll check compares pageNo * ITEMS_PER_PAGE against
     * itemCount.
     */
    private int pageNo = 0;
    /**
     * Total receipts reported by the server in "received_item_count", raised locally when the
     * receive screen returns new receipts.
     */
    private int itemCount = 0;
    /**
     * Set while loadData has a request in flight and cleared in the response callback, so repeated
     * scroll events start only one request.
     */
    private boolean loadingMore = false;
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_order_details_received_items);

        // The caller must put a serializable PurchaseOrderItem under "purchaseOrderItem"; its id
        // is sent with every request.
        purchaseOrderItem = (PurchaseOrderItem) getIntent().getExtras().getSerializable("purchaseOrderItem");

        receivedItemListView = (ListView) findViewById(R.id.purchaseOrderDetailsReceivedItemsListView);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.purchaseOrderDetailsReceivedItemsContentContainer), this.getLayoutInflater());
        loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);
        View headerView = getLayoutInflater().inflate(R.layout.listview_purchase_order_details_received_items_header, null);
        // The header is added before setAdapter. The list stays hidden until the first response
        // reports at least one receipt.
        receivedItemListView.addHeaderView(headerView);

        receivedItemsListAdapter = new PurchaseOrderDetailsReceivedItemsAdapter(purchaseOrderReceivedItemItems);
        receivedItemListView.setAdapter(receivedItemsListAdapter);
        receivedItemListView.setVisibility(View.GONE);

        // First-page request. Unlike loadData, it also reads the order's lines ("items"), and when
        // no receipts exist it opens the receive screen.
        ServiceAdapter serviceAdapter = new ServiceAdapter("purchase_order_details_received_items/get_received_items", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject json) {
                if (status.equals("SUCCESS")) {
                    try {
                        JSONObject returnData = json.getJSONObject("return_data");

                        JSONArray purchaseOrderItemItemsArray = returnData.getJSONArray("items");
                        for(int i = 0; i < purchaseOrderItemItemsArray.length(); i++) {
                            PurchaseOrderItemItem poii = new PurchaseOrderItemItem(purchaseOrderItemItemsArray.getJSONObject(i));
                            purchaseOrderItemItems.add(poii);
                        }

                        itemCount = returnData.getInt("received_item_count");

                        JSONArray purchaseOrderReceivedItemItemsArray = returnData.getJSONArray("received_items");
                        for(int i = 0; i < purchaseOrderReceivedItemItemsArray.length(); i++) {
                            PurchaseOrderReceivedItemItem proii = new PurchaseOrderReceivedItemItem(purchaseOrderReceivedItemItemsArray.getJSONObject(i));
                            purchaseOrderReceivedItemItems.add(proii);
                        }

                        pageNo += 1;
                        // Another page is expected only when this page was full and fewer rows are
                        // held than the total. Example: total 45 gives pages of 20, 20 and 5.
                        // After the first page, 20 >= 20 and 20 < 45, so hasMore is true; the
                        // final page of 5 makes it false and the footer is removed.
                        hasMore = purchaseOrderReceivedItemItemsArray.length() >= ITEMS_PER_PAGE && purchaseOrderReceivedItemItems.size() < itemCount;

                        if(hasMore) {
                            // The footer is added once at most; this activity adds no other
                            // footer, so a zero count means it is not yet attached.
                            if(receivedItemListView.getFooterViewsCount() == 0) {
                                receivedItemListView.addFooterView(loadingListViewFooter);
                            }
                        }
                        else {
                            receivedItemListView.removeFooterView(loadingListViewFooter);
                        }

                        if(itemCount > 0) {
                            receivedItemListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(AbsListView absListView, int i) {

                                }

                                @Override
                                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                    // Fires when the last visible position reaches the end of the
                                    // list, including header and footer. The remaining checks stop
                                    // a second request while one is pending or when all pages are
                                    // in.
                                    if(firstVisibleItem + visibleItemCount == totalItemCount) {
                                        if(!loadingMore && hasMore) {
                                            // Example: after 2 pages with itemCount 45, 40 < 45,
                                            // so the next page is requested.
                                            if(pageNo * ITEMS_PER_PAGE < itemCount) {
                                                loadData();
                                            }
                                        }
                                    }
                                }
                            });

                            receivedItemListView.setVisibility(View.VISIBLE);
                            loadingIndicatorHelper.hideLoadingIndicator();
                        }
                        else {
                            loadingIndicatorHelper.showStaticMessage(getString(R.string.purchase_order_details_received_items_no_received_items));

                            // With no receipts on record, the receive screen opens straight away;
                            // if it is then cancelled, onActivityResult finishes this activity.
                            receiveItemButtonPress(null);
                        }

                        receivedItemsListAdapter.notifyDataSetChanged();
                    }
                    catch (Exception exception) {
                        // Any missing key or malformed entry in the response ends up here. Rows
                        // parsed before the failure stay in the lists.
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                }

                // Cleared on every outcome, success or not, so scrolling can trigger loadData
                // again.
                loadingMore = false;
            }
        });

        serviceAdapter.execute(
                new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<>("purchase_order_id", purchaseOrderItem.getPurchaseOrderId()),
                new Pair<>("offset", ITEMS_PER_PAGE * pageNo),
                new Pair<>("count", ITEMS_PER_PAGE)
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // requestCode is not checked; the receive screen is the only activity started for a result
        // here.
        if(resultCode == RESULT_OK) {
            ArrayList<PurchaseOrderReceivedItemItem> returnPurchaseOrderReceivedItemItems = (ArrayList<PurchaseOrderReceivedItemItem>) data.getExtras().getSerializable("receivedItems");

            // Newly received items go to the top of the list. itemCount rises by the same amount
            // so the total still matches rows held plus rows not yet loaded.
            purchaseOrderReceivedItemItems.addAll(0, returnPurchaseOrderReceivedItemItems);
            itemCount += returnPurchaseOrderReceivedItemItems.size();

            receivedItemsListAdapter.notifyDataSetChanged();

            if(purchaseOrderReceivedItemItems.size() > 0) {
                receivedItemListView.setVisibility(View.VISIBLE);
                loadingIndicatorHelper.hideLoadingIndicator();
            }
        }
        else if(itemCount == 0) {
            finish();
        }
    }

    /**
     * Fetches the next page and appends it. The loadingMore guard makes calls made while a request
     * is pending do nothing.
     */
    private void loadData() {
        if(!loadingMore) {
            loadingMore = true;

            ServiceAdapter serviceAdapter = new ServiceAdapter("purchase_order_details_received_items/get_received_items", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String status, JSONObject json) {
                    if (status.equals("SUCCESS")) {
                        try {
                            JSONObject returnData = json.getJSONObject("return_data");

                            // The total is refreshed from the server on each page, which replaces
                            // any local increase made in onActivityResult.
                            itemCount = returnData.getInt("received_item_count");

                            JSONArray purchaseOrderReceivedItemItemsArray = returnData.getJSONArray("received_items");
                            for(int i = 0; i < purchaseOrderReceivedItemItemsArray.length(); i++) {
                                PurchaseOrderReceivedItemItem proii = new PurchaseOrderReceivedItemItem(purchaseOrderReceivedItemItemsArray.getJSONObject(i));
                                purchaseOrderReceivedItemItems.add(proii);
                            }

                            pageNo += 1;
                            hasMore = purchaseOrderReceivedItemItemsArray.length() >= ITEMS_PER_PAGE && purchaseOrderReceivedItemItems.size() < itemCount;

                            if(hasMore) {
                                if(receivedItemListView.getFooterViewsCount() == 0) {
                                    receivedItemListView.addFooterView(loadingListViewFooter);
                                }
                            }
                            else {
                                receivedItemListView.removeFooterView(loadingListViewFooter);
                            }

                            // The scroll listener is set again with the same logic, replacing the
                            // previous one.
                            if(itemCount > 0) {
                                receivedItemListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(AbsListView absListView, int i) {

                                    }

                                    @Override
                                    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                        if(firstVisibleItem + visibleItemCount == totalItemCount) {
                                            if(!loadingMore && hasMore) {
                                                if(pageNo * ITEMS_PER_PAGE < itemCount) {
                                                    loadData();
                                                }
                                            }
                                        }
                                    }
                                });

                                loadingIndicatorHelper.hideLoadingIndicator();
                            }
                            else {
                                loadingIndicatorHelper.showStaticMessage(getString(R.string.purchase_order_details_received_items_no_received_items));
                            }

                            receivedItemsListAdapter.notifyDataSetChanged();
                        }
                        catch (Exception exception) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                    }

                    loadingMore = false;
                }
            });

            serviceAdapter.execute(
                    new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<>("purchase_order_id", purchaseOrderItem.getPurchaseOrderId()),
                    new Pair<>("offset", purchaseOrderReceivedItemItems.size()),
                    new Pair<>("count", ITEMS_PER_PAGE)
            );
        }
    }

    public void backButtonPress(View view) {
        finish();
    }

    /**
     * Also called directly with a null view when the order has no receipts. Passes the order and
     * its lines to the receive screen and waits for its result under request code 0.
     */
    public void receiveItemButtonPress(View view) {
        Intent i = new Intent(this, PurchaseOrderDetailsReceiveItemsActivity.class);

        Bundle b = new Bundle();
        b.putSerializable("purchaseOrderItem", purchaseOrderItem);
        b.putSerializable("purchaseOrderItemItems", purchaseOrderItemItems);
        i.putExtras(b);
        startActivityForResult(i, 0);
    }

    /**
     * Row adapter over the shared receipt list. It reads this activity's purchaseOrderItemItems to
     * resolve each row's item details.
     */
    public class PurchaseOrderDetailsReceivedItemsAdapter extends BaseAdapter {

        private ArrayList<PurchaseOrderReceivedItemItem> mList;

        public PurchaseOrderDetailsReceivedItemsAdapter(ArrayList<PurchaseOrderReceivedItemItem> list) {
            mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id; rows have no stable id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh cell, so every field's visibility is set explicitly
            // below.
            convertView = getLayoutInflater().inflate(R.layout.listview_purchase_order_detail_received_item_cell, parent, false);

            TextView purchaseOrderDetailsReceivedItemsCellNameText = (TextView) convertView.findViewById(R.id.purchaseOrderDetailReceivedItemCellNameText);
            TextView purchaseOrderDetailsReceivedItemsCellVariationText = (TextView) convertView.findViewById(R.id.purchaseOrderDetailReceivedItemCellVariationText);
            TextView purchaseOrderDetailsReceivedItemsCellSKUText = (TextView) convertView.findViewById(R.id.purchaseOrderDetailReceivedItemCellSKUText);
            TextView purchaseOrderDetailsReceivedItemsCellQuantityText = (TextView) convertView.findViewById(R.id.purchaseOrderDetailReceivedItemCellQuantityText);

            TextView purchaseOrderDetailsReceivedItemsCellTimeText = (TextView) convertView.findViewById(R.id.purchaseOrderDetailReceivedItemCellTimeText);

            PurchaseOrderReceivedItemItem purchaseOrderReceivedItemItem =  mList.get(position);

            // Linear search for the order line whose id equals the receipt's purchase order item
            // id; the first match wins.
            PurchaseOrderItemItem purchaseOrderItemItem = null;
            for(PurchaseOrderItemItem poii : purchaseOrderItemItems) {
                if(poii.getPurchaseOrderItemId().equals(purchaseOrderReceivedItemItem.getPurchaseOrderItemId())) {
                    purchaseOrderItemItem = poii;
                    break;
                }
            }

            // When no order line matches, the row shows the "unknown" text and a received quantity
            // of 0, and hides the variation, SKU and time fields.
            if(purchaseOrderItemItem == null) {
                purchaseOrderDetailsReceivedItemsCellNameText.setText(getString(R.string.unknown));
                purchaseOrderDetailsReceivedItemsCellVariationText.setVisibility(View.GONE);
                purchaseOrderDetailsReceivedItemsCellSKUText.setVisibility(View.GONE);
                purchaseOrderDetailsReceivedItemsCellQuantityText.setText(getString(R.string.purchase_order_details_received_items_received) + " " + 0);
                purchaseOrderDetailsReceivedItemsCellTimeText.setVisibility(View.GONE);
            }
            else {
                purchaseOrderDetailsReceivedItemsCellNameText.setText(purchaseOrderItemItem.getItemName());

                // An empty or null variation hides its field; otherwise the field is shown again
                // and filled.
                if(TextUtils.isEmpty(purchaseOrderItemItem.getItemVariation())) {
                    purchaseOrderDetailsReceivedItemsCellVariationText.setVisibility(View.GONE);
                }
                else {
                    purchaseOrderDetailsReceivedItemsCellVariationText.setVisibility(View.VISIBLE);
                    purchaseOrderDetailsReceivedItemsCellVariationText.setText(purchaseOrderItemItem.getItemVariation());
                }

                if(TextUtils.isEmpty(purchaseOrderItemItem.getSku())) {
                    purchaseOrderDetailsReceivedItemsCellSKUText.setVisibility(View.GONE);
                }
                else {
                    purchaseOrderDetailsReceivedItemsCellSKUText.setVisibility(View.VISIBLE);
                    purchaseOrderDetailsReceivedItemsCellSKUText.setText(purchaseOrderItemItem.getSku());
                }

                // Quantity is shown as the localized "received" label, a space, and the receipt's
                // received quantity.
                purchaseOrderDetailsReceivedItemsCellQuantityText.setText(getString(R.string.purchase_order_details_received_items_received) + " " + purchaseOrderReceivedItemItem.getReceivedQuantity());

                purchaseOrderDetailsReceivedItemsCellTimeText.setText(purchaseOrderReceivedItemItem.getReceivedTime());
            }

            return convertView;
        }
    }
}
