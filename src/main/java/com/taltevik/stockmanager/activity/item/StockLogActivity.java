/*
 * Shows an item's stock change history as an endlessly scrolling list, fetched from the server in
 * pages of ITEMS_PER_PAGE rows. onCreate binds an adapter to stockLogList and requests the first
 * page. Each successful reply appends rows, advances pageNo, recomputes hasMore from the page size
 * and the server's total, toggles a loading footer and notifies the adapter. A scroll listener
 * requests the next page when the end of the list comes into view, and loadingMore limits this to
 * one request at a time. The inner adapter renders each row, turning the log type and the sign of
 * the change into a sentence and a reference number.
 */
package com.taltevik.stockmanager.activity.item;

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
import com.taltevik.stockmanager.data.ItemItem;
import com.taltevik.stockmanager.data.ItemStockLogItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StockLogActivity extends BasicActivity {

    // variables
    private static final int ITEMS_PER_PAGE = 20;

    private ItemItem itemItem;
    /**
     * The adapter is given this same list object. Rows appended here therefore appear after
     * notifyDataSetChanged without rebinding the adapter.
     */
    private ArrayList<ItemStockLogItem> stockLogList = new ArrayList<>();

    private ItemStockLogListAdapter listAdapter;
    private ListView listView;
    /**
     * Inflated once in onCreate and attached to the list only while more pages are expected.
     */
    private View listViewFooter;
    private RelativeLayout contentContainerView;
    private LoadingIndicatorHelper loadingIndicatorHelper;

    /**
     * pageNo counts the pages loaded so far and sets the request offset, pageNo * ITEMS_PER_PAGE.
     * itemCount is the server's total from the latest reply.
     */
    private int pageNo = 0;
    private int itemCount = 0;
    /**
     * loadingMore is true from the start of a request until its callback, which blocks overlapping
     * loads. hasMore records whether another page is expected.
     */
    private boolean loadingMore = false;
    private boolean hasMore = true;
    // override
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_log);

        // get argument
        itemItem = (ItemItem)getIntent().getExtras().getSerializable("itemItem");

        // UI initialization
        listView = (ListView) findViewById(R.id.itemStockLogListView);

        // Inflated without a parent because addFooterView attaches it later.
        listViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);

        contentContainerView = (RelativeLayout)findViewById(R.id.itemStockLogContentContainer);
        loadingIndicatorHelper = new LoadingIndicatorHelper(contentContainerView, getLayoutInflater());

        // init list
        listAdapter = new ItemStockLogListAdapter(stockLogList);
        listView.setAdapter(listAdapter);

        // Requests the first page, at offset 0.
        loadStockLog();
    }

    private void loadStockLog() {
        // Calls made while a request is pending are ignored, so a burst of scroll events sends at
        // most one request.
        if(!loadingMore) {
            loadingMore = true;
            new ServiceAdapter("stock_log/get_stock_log", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String status, JSONObject response) {
                    if(status.equals("SUCCESS")) {
                        try {
                            // return_data must be an object holding stock_log_count and a
                            // stock_log array. A missing key throws into the catch, which shows
                            // the load-failure toast.
                            JSONObject jData = response.getJSONObject("return_data");

                            // load stock log
                            itemCount = jData.getInt("stock_log_count");
                            JSONArray jStockLog = jData.getJSONArray("stock_log");
                            for(int i = 0; i < jStockLog.length(); i++) {
                                ItemStockLogItem newItemStockLogItem = new ItemStockLogItem(jStockLog.getJSONObject(i));
                                stockLogList.add(newItemStockLogItem);
                            }

                            // pageNo advances only after a reply has been parsed, so the next
                            // attempt after a failed load asks for the same offset.
                            pageNo ++;
                            // More is expected only if this page came back full and the list is
                            // still short of the total. With a total of 45, the first two pages of
                            // 20 keep hasMore true, and the third page of 5 sets it false.
                            hasMore = jStockLog.length() >= ITEMS_PER_PAGE && stockLogList.size() < itemCount;

                            if (hasMore) {
                                // The footer count check stops the same footer from being added
                                // again on later pages.
                                if (listView.getFooterViewsCount() == 0) {
                                    listView.addFooterView(listViewFooter);
                                }
                            } else {
                                listView.removeFooterView(listViewFooter);
                            }

                            // An empty history shows a static message in place of the list.
                            if(itemCount == 0) {
                                loadingIndicatorHelper.showStaticMessage(getString(R.string.stock_log_no_stock_log_found));
                            }

                            // The listener is installed again after each successful reply with a
                            // nonzero total, replacing the previous one. With a total of zero, no
                            // scroll paging is set up.
                            if(itemCount > 0) {
                                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                                    }

                                    @Override
                                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                        // Fires when the last adapter position is on screen.
                                        // totalItemCount includes the footer, so the footer
                                        // scrolling into view is what triggers the next load.
                                        if ((firstVisibleItem + visibleItemCount == totalItemCount)) {
                                            if(!loadingMore && hasMore) {
                                                // A second bound on the offset: with pageNo 3 and a
                                                // total of 45, 60 is not below 45, so no request is
                                                // made.
                                                if(pageNo*ITEMS_PER_PAGE < itemCount) {
                                                    loadStockLog();
                                                }
                                            }
                                        }
                                    }
                                });
                            }

                            listAdapter.notifyDataSetChanged();
                            loadingIndicatorHelper.hideLoadingIndicator();
                        } catch (Exception ex) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                    }
                    // Cleared on every outcome, so a failure does not block later loads.
                    loadingMore = false;
                }
            }).execute(
                    new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair("item_id", itemItem.getItemId()),
                    new Pair("offset", pageNo * ITEMS_PER_PAGE),
                    new Pair("count", ITEMS_PER_PAGE)
            );
        }
    }

    // button press
    public void backButtonPress(View v) {
        finish();
    }

    // cell adapter
    public class ItemStockLogListAdapter extends BaseAdapter {
        private ArrayList<ItemStockLogItem> mList;

        /**
         * Keeps the activity's list by reference, so rows appended by loadStockLog are what
         * getCount and getItem see.
         */
        public ItemStockLogListAdapter(ArrayList<ItemStockLogItem> list) {
            mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the id; rows carry no stable id here.
            return i;
        }

        @Override
        public View getView(int i, View convertview, ViewGroup viewGroup) {
            // A fresh row view is inflated on every call, and the recycled view passed in is not
            // reused.
            convertview = getLayoutInflater().inflate(R.layout.listview_stock_log_cell, viewGroup, false);

            TextView dateTimeText = (TextView)convertview.findViewById(R.id.stockLogCellDateTimeText);
            TextView stockText = (TextView)convertview.findViewById(R.id.stockLogCellStockText);
            TextView textText = (TextView)convertview.findViewById(R.id.stockLogCellTextText);
            TextView associateText = (TextView)convertview.findViewById(R.id.stockLogCellAssociateText);

            ItemStockLogItem itemStockLogItem = (ItemStockLogItem)getItem(i);
            dateTimeText.setText(itemStockLogItem.getLogTime());
            // The text and reference fields are blanked first, so any branch that sets nothing
            // leaves them empty. A PLACE_ORDER row with a change of 0 or more gets no text, and
            // MANUAL_UPDATE and unrecognised types get no reference.
            textText.setText("");

            associateText.setText("");

            double stockChange = itemStockLogItem.getStockChange();
            String variationText = "";
            // A variation name, when present, prefixes the sentence with a trailing space. Rows
            // that show the error string leave it out.
            if(!TextUtils.isEmpty(itemStockLogItem.getItemVariation())) {
                variationText = itemStockLogItem.getItemVariation() + " ";
            }
            // Each order-related type expects one sign of change, and an unexpected sign shows the
            // error string. The wording uses the absolute amount at three decimals, so a
            // PLACE_ORDER change of -2.5 reads as the reduce phrase followed by 2.5 formatted by
            // AppGlobal.
            if(itemStockLogItem.getType().equals("PLACE_ORDER")) {
                if(stockChange < 0) {
                    textText.setText(variationText + getString(R.string.stock_log_place_order_reduce_stock) + " " + AppGlobal.getLocalizedStringFromDouble(Math.abs(stockChange), 3));
                }
                associateText.setText("#" + itemStockLogItem.getOrderId());
            } else if (itemStockLogItem.getType().equals("RESTORE_ORDER")) {
                if(stockChange < 0) {
                    textText.setText(variationText + getString(R.string.stock_log_restore_order_reduce_stock) + " " + AppGlobal.getLocalizedStringFromDouble(Math.abs(stockChange), 3));
                } else {
                    textText.setText(getString(R.string.error));
                }
                associateText.setText("#" + itemStockLogItem.getOrderId());
            } else if (itemStockLogItem.getType().equals("CANCEL_ORDER")) {
                if(stockChange > 0) {
                    textText.setText(variationText + getString(R.string.stock_log_cancel_order_increase_stock) + " " + AppGlobal.getLocalizedStringFromDouble(Math.abs(stockChange), 3));
                } else {
                    textText.setText(getString(R.string.error));
                }
                associateText.setText("#" + itemStockLogItem.getOrderId());
            } else if (itemStockLogItem.getType().equals("STOCK_REQUEST")) {
                // Stock requests accept both signs, choosing remove or add wording, and reference
                // the stock request id.
                if(stockChange < 0) {
                    textText.setText(variationText + getString(R.string.stock_log_request_remove_stock) + " " + AppGlobal.getLocalizedStringFromDouble(Math.abs(stockChange), 3));
                } else {
                    textText.setText(variationText + getString(R.string.stock_log_request_add_stock) + " " + AppGlobal.getLocalizedStringFromDouble(Math.abs(stockChange), 3));
                }
                associateText.setText("#" + itemStockLogItem.getStockRequestId());
            } else if (itemStockLogItem.getType().equals("PURCHASE_ORDER")) {
                if(stockChange > 0) {
                    textText.setText(variationText + getString(R.string.stock_log_purchase_order_received) + " " + AppGlobal.getLocalizedStringFromDouble(Math.abs(stockChange), 3));
                } else {
                    textText.setText(getString(R.string.error));
                }
                associateText.setText("#" + itemStockLogItem.getPurchaseOrderId());
            } else if (itemStockLogItem.getType().equals("AUTO_UPDATE")) {
                if(stockChange < 0) {
                    textText.setText(variationText + getString(R.string.stock_log_pos_sale_reduce_stock) + " " + AppGlobal.getLocalizedStringFromDouble(Math.abs(stockChange), 3));
                } else {
                    textText.setText(getString(R.string.error));
                }
                associateText.setText("#" + itemStockLogItem.getSaleNumber());
            } else if (itemStockLogItem.getType().equals("POS_SALE")) {
                if(stockChange < 0) {
                    textText.setText(variationText + getString(R.string.stock_log_pos_sale_reduce_stock) + " " + AppGlobal.getLocalizedStringFromDouble(Math.abs(stockChange), 3));
                } else {
                    textText.setText(getString(R.string.error));
                }
                associateText.setText("#" + itemStockLogItem.getSaleNumber());
            } else if (itemStockLogItem.getType().equals("MANUAL_UPDATE")) {
                if (stockChange < 0) {
                    textText.setText(variationText + getString(R.string.stock_log_manual_reduce) + " " + AppGlobal.getLocalizedStringFromDouble(Math.abs(stockChange), 3));
                } else {
                    textText.setText(variationText + getString(R.string.stock_log_manual_increase) + " " + AppGlobal.getLocalizedStringFromDouble(Math.abs(stockChange), 3));
                }
            } else {
                if(stockChange < 0) {
                    textText.setText(variationText + getString(R.string.stock_log_reduce) + " " + AppGlobal.getLocalizedStringFromDouble(Math.abs(stockChange), 3));
                } else {
                    textText.setText(variationText + getString(R.string.stock_log_increase) + " " + AppGlobal.getLocalizedStringFromDouble(Math.abs(stockChange), 3));
                }
            }

            // The stock field shows the row's getStock value, independent of the change sentence.
            stockText.setText(AppGlobal.getLocalizedStringFromDouble(itemStockLogItem.getStock(), 3));

            return convertview;
        }
    }
}
