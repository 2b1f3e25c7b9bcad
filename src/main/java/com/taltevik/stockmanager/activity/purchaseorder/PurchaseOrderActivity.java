/*
 * Shows the shop's purchase orders as a paged list. Orders come from the
 * "purchase_order/get_purchase_orders" service 20 at a time, and each page is appended to one list
 * that the adapter reads directly. loadData is the only loader: onCreate calls it once, and after
 * a successful page with a nonzero total, a scroll listener calls it again when the last row comes
 * into view. The loadingMore flag keeps requests from overlapping, while pageNo, itemCount and
 * hasMore set the next offset and decide whether the footer spinner stays. Tapping an order opens
 * its details for a result, and a returned order replaces the entry with the same id.
 */
package com.taltevik.stockmanager.activity.purchaseorder;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseOrderActivity extends BasicActivity {
    
    /**
     * Sent as "count" in every request, and also used as the cutoff: a page shorter than this is
     * taken to be the last one.
     */
    private static final int PURCHASE_ORDERS_PER_PAGE = 20;
    
    /**
     * The adapter holds this same list object, so adding or setting entries here and then calling
     * notifyDataSetChanged is how rows change on screen.
     */
    private ArrayList<PurchaseOrderItem> purchaseOrderList = new ArrayList<PurchaseOrderItem>();
    
    private ListView purchaseOrderListView;
    private PurchaseOrderListAdapter purchaseOrderListAdapter;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    
    /**
     * Spinner row shown under the last order while more pages remain.
     */
    private View loadingListViewFooter;
    
    /**
     * Number of pages loaded so far, which gives the next offset: after two pages the next request
     * asks for offset 2 * 20 = 40.
     */
    private int pageNo = 0;
    /**
     * Total number of orders the server reports. It is refreshed on every successful page.
     */
    private int itemCount = 0;
    /**
     * True while a request is in flight. It is set before the request and cleared at the end of
     * the callback on every outcome, so a failed later page can be requested again by scrolling.
     */
    private boolean loadingMore = false;
    private boolean hasMore = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_order);
        
        purchaseOrderListView = (ListView) findViewById(R.id.purchaseOrderListView);
        loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);
        
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.purchaseOrderContentContainer), getLayoutInflater());
        
        purchaseOrderListAdapter = new PurchaseOrderListAdapter(purchaseOrderList);
        purchaseOrderListView.setAdapter(purchaseOrderListAdapter);
        
        purchaseOrderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The footer sits just past the last order, so any position at or beyond the list
                // size is a footer tap and is ignored.
                if (position < purchaseOrderList.size()) {
                    PurchaseOrderItem item = (PurchaseOrderItem) adapterView.getItemAtPosition(position);
                    
                    Intent intent = new Intent(PurchaseOrderActivity.this, PurchaseOrderDetailsActivity.class);
                    
                    Bundle bundle = new Bundle();
                    // The whole order goes in serialized form, and the details screen sends it
                    // back under the same key.
                    bundle.putSerializable("purchaseOrderItem", item);
                    intent.putExtras(bundle);
                    
                    // The request code is never checked on return; any RESULT_OK result is treated
                    // as an updated order.
                    startActivityForResult(intent, 0);
                }
            }
        });
        
        loadData();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        
        // The details screen sets RESULT_OK on both of its back paths, whether or not the status
        // changed.
        if (resultCode == RESULT_OK) {
            Bundle resultBundle = returnIntent.getExtras();
            
            PurchaseOrderItem item = (PurchaseOrderItem) resultBundle.getSerializable("purchaseOrderItem");
            
            // Entries are matched by purchase order id. Calling set inside the for-each loop does
            // not change the list's structure, so the iteration is not disturbed.
            for (PurchaseOrderItem orderItem : purchaseOrderList) {
                if (item.getPurchaseOrderId().equals(orderItem.getPurchaseOrderId())) {
                    purchaseOrderList.set(purchaseOrderList.indexOf(orderItem), item);
                }
            }
            
            purchaseOrderListAdapter.notifyDataSetChanged();
        }
    }
    
    private void loadData() {
        // Drops calls made while a page is still loading, so the same offset is never requested
        // twice at once.
        if (!loadingMore) {
            loadingMore = true;
            
            ServiceAdapter serviceAdapter = new ServiceAdapter("purchase_order/get_purchase_orders", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String status, JSONObject responseData) {
                    if (status.equals("SUCCESS")) {
                        try {
                            JSONObject returnData = responseData.getJSONObject("return_data");
                            
                            // Read before the orders are parsed, so the hasMore check below
                            // compares against the latest total.
                            itemCount = returnData.getInt("purchase_order_count");
                            
                            JSONArray orderArray = returnData.getJSONArray("purchase_orders");
                            for (int index = 0; index < orderArray.length(); index++) {
                                PurchaseOrderItem item = new PurchaseOrderItem(orderArray.getJSONObject(index));
                                
                                purchaseOrderList.add(item);
                            }
                            
                            // pageNo advances only after the parse succeeds. After a parse failure
                            // the same offset is requested again.
                            pageNo++;
                            // Example with a total of 45: pages of 20 leave 20 and then 40 loaded,
                            // both below 45, so loading continues. The third page returns 5, which
                            // is below 20, so hasMore becomes false and the footer is removed.
                            hasMore = orderArray.length() >= PURCHASE_ORDERS_PER_PAGE && purchaseOrderList.size() < itemCount;
                            
                            if (hasMore) {
                                // Keeps the footer from being added a second time on later pages.
                                if (purchaseOrderListView.getFooterViewsCount() == 0) {
                                    purchaseOrderListView.addFooterView(loadingListViewFooter);
                                }
                            } else {
                                purchaseOrderListView.removeFooterView(loadingListViewFooter);
                            }
                            
                            if (itemCount > 0) {
                                // setOnScrollListener keeps only one listener, so installing it
                                // again after each page just replaces the previous one.
                                purchaseOrderListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(AbsListView adapterView, int scrollState) {
                                    }
                                    
                                    @Override
                                    public void onScroll(AbsListView adapterView, int firstVisibleItem, int visibleItemCount, int scrollItemCount) {
                                        // scrollItemCount counts the footer too, so this is true
                                        // once the footer row or the last order comes into view.
                                        if (firstVisibleItem + visibleItemCount == scrollItemCount && !loadingMore && hasMore) {
                                            // Second offset check, e.g. pageNo 2 with itemCount 40
                                            // gives 40 < 40, which is false, so no request is
                                            // made.
                                            if (pageNo * PURCHASE_ORDERS_PER_PAGE < itemCount) {
                                                loadData();
                                            }
                                        }
                                    }
                                });
                                
                                loadingIndicatorHelper.hideLoadingIndicator();
                            } else {
                                // With a total of zero, no scroll listener is installed and only
                                // the empty-list message is shown.
                                loadingIndicatorHelper.showStaticMessage(getString(R.string.purchase_order_no_purchase_orders));
                            }
                            
                            purchaseOrderListAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            // Catches any JSON key or type error in the response. loadingMore is
                            // still cleared below.
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                    }
                    
                    loadingMore = false;
                }
            });
            
            // The offset is derived from pages loaded, not from the list size.
            serviceAdapter.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair("offset", pageNo * PURCHASE_ORDERS_PER_PAGE),
                    new Pair("count", PURCHASE_ORDERS_PER_PAGE));
        }
    }
    
    public void backButtonPress(View v) {
        finish();
    }
    
    /**
     * Reads from the list it was given, so it needs no copy of its own.
     */
    public class PurchaseOrderListAdapter extends BaseAdapter {
        private ArrayList<PurchaseOrderItem> mList;
        
        public PurchaseOrderListAdapter(ArrayList<PurchaseOrderItem> data) {
            mList = data;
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
            // Row ids are simply positions. Orders are identified by getPurchaseOrderId, not by
            // this id.
            return position;
        }
        
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View v = getLayoutInflater().inflate(R.layout.listview_purchase_order_cell, parent, false);
            
            TextView idText = (TextView) v.findViewById(R.id.purchaseOrderCellIDText);
            TextView statusText = (TextView) v.findViewById(R.id.purchaseOrderCellStatusText);
            
            PurchaseOrderItem item = (PurchaseOrderItem) getItem(position);
            
            idText.setText(getString(R.string.id) + "#" + item.getPurchaseOrderId());
            
            // Status codes outside the five known values are shown with the generic "unknown"
            // string.
            String statusString = getString(R.string.unknown);
            
            if (item.getStatus().equals("ACTIVE")) {
                statusString = getString(R.string.purchase_order_status_active);
            } else if (item.getStatus().equals("SENT")) {
                statusString = getString(R.string.purchase_order_status_sent);
            } else if (item.getStatus().equals("PARTIALLY_RECEIVED")) {
                statusString = getString(R.string.purchase_order_status_partially_received);
            } else if (item.getStatus().equals("COMPLETED")) {
                statusString = getString(R.string.purchase_order_status_completed);
            } else if (item.getStatus().equals("CANCELED")) {
                statusString = getString(R.string.purchase_order_status_canceled);
            }
            
            statusText.setText(statusString);
            
            return v;
        }
    }
}
