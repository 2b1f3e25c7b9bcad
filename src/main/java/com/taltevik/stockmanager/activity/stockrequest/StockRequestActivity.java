/*
 * Shows the current shop's stock requests as a paged list and opens a details screen when a row is
 * tapped. loadData asks the service for the next page, using an offset built from pageNo and a
 * count of REQUEST_PER_PAGE. It appends the parsed rows to requestList, which the adapter reads
 * directly, then updates pageNo, hasMore and the footer before telling the adapter to redraw. The
 * loadingMore flag stops fetches from overlapping: it is set before each call and cleared at the
 * end of the listener on every outcome. Once the total count is above zero, a scroll listener
 * calls loadData again when the last row comes into view.
 */
package com.taltevik.stockmanager.activity.stockrequest;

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
import com.taltevik.stockmanager.data.StockRequestItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StockRequestActivity extends BasicActivity {
    /**
     * Page size, used both as the "count" parameter and in the offset calculation; for example,
     * pageNo 2 gives offset 40.
     */
    private static final int REQUEST_PER_PAGE = 20;

    private ListView requestListView;
    private View loadingListViewFooter;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    /**
     * The adapter holds this same list instance, so appending here and then calling
     * notifyDataSetChanged is how new rows appear.
     */
    private ArrayList<StockRequestItem> requestList = new ArrayList<>();
    /**
     * Number of pages loaded so far; it only advances after a SUCCESS response that parses without
     * error.
     */
    private int pageNo = 0;
    /**
     * Total reported by the service as request_count; it decides both when paging stops and
     * whether the empty message is shown.
     */
    private int itemCount = 0;
    /**
     * True while a fetch is running; loadData does nothing while it is set.
     */
    private boolean loadingMore = false;
    private boolean hasMore = true;
    private StockRequestListAdapter requestListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_request);

        // get views in our layout
        requestListView = (ListView)findViewById(R.id.stockRequestListView);
        // Footer shown while more pages may exist; it is inflated without a parent so it can be
        // added to and removed from the list later.
        loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.stockRequestContentContainer), getLayoutInflater());

        // set up data for listview
        requestListAdapter = new StockRequestListAdapter(requestList);
        requestListView.setAdapter(requestListAdapter);

        // add event listeners
        requestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer sits right after the data rows, at position requestList.size(), so
                // this check keeps a tap on the footer from being read as an item.
                if (position < requestList.size()) {
                    StockRequestItem requestItem = (StockRequestItem)parent.getItemAtPosition(position);
                    Intent stockRequestDetailIntent = new Intent(StockRequestActivity.this, StockRequestDetailsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("requestItem", requestItem);
                    stockRequestDetailIntent.putExtras(bundle);
                    startActivity(stockRequestDetailIntent);
                }
            }
        });

        // load stock requests
        loadData();
    }

    /**
     * Fetches the page at offset pageNo * REQUEST_PER_PAGE; a call made while another fetch is
     * running is dropped, not queued.
     */
    private void loadData() {
        if (!loadingMore) {
            loadingMore = true;
            ServiceAdapter serviceAdapter = new ServiceAdapter("stock_request/get_stock_requests", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String responseStatus, JSONObject responseJson) {
                    if (responseStatus.equals("SUCCESS")) {
                        try {
                            JSONObject returnDataJson = responseJson.getJSONObject("return_data");
                            itemCount = returnDataJson.getInt("request_count");

                            JSONArray requestJson = returnDataJson.getJSONArray("requests");
                            for (int i = 0; i < requestJson.length(); i++) {
                                StockRequestItem requestItem = new StockRequestItem(requestJson.getJSONObject(i));
                                requestList.add(requestItem);
                            }

                            pageNo++;
                            // Paging stops on a short page or once the list has reached the total.
                            // With a total of 45, pages of 20, 20 and 5 arrive, and the short
                            // third page sets this to false. With a total of 40, the second page
                            // is full, but 40 is not below 40, so paging ends there too.
                            hasMore = requestJson.length() >= REQUEST_PER_PAGE && requestList.size() < itemCount;
                            // check if we need to load more after this load
                            if (hasMore) {
                                // Checking the footer count keeps the same footer from being added
                                // again on each later page.
                                if (requestListView.getFooterViewsCount() == 0) {
                                    requestListView.addFooterView(loadingListViewFooter);
                                }
                            } else {
                                requestListView.removeFooterView(loadingListViewFooter);
                            }
                            if (itemCount > 0) {
                                // Each successful load replaces the previous listener; since the
                                // listener reads the fields when it runs, every replacement
                                // behaves the same way.
                                requestListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                                    }

                                    @Override
                                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                        // The first part is true when the last row on screen is
                                        // the last row of the list, footer included.
                                        if ((firstVisibleItem + visibleItemCount == totalItemCount) && !loadingMore && hasMore) {
                                            // only load if the next page still has items
                                            if (pageNo * REQUEST_PER_PAGE < itemCount) {
                                                loadData();
                                            }
                                        }
                                    }
                                });

                                // hide loading
                                loadingIndicatorHelper.hideLoadingIndicator();
                            } else {
                                // With a total of zero no scroll listener is set here, so
                                // scrolling never requests more pages.
                                loadingIndicatorHelper.showStaticMessage(getString(R.string.stock_request_no_stock_requests_found));
                            }

                            requestListAdapter.notifyDataSetChanged();

                        } catch (Exception e) {
                            // some error has occurred
                            // show error message
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // some error has occurred
                        // show error message
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                    }

                    // Cleared after success, after a parse failure and after a service failure
                    // alike, so that a later loadData call is not ignored.
                    loadingMore = false;
                }
            });

            serviceAdapter.execute(
                    new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair("offset", pageNo * REQUEST_PER_PAGE),
                    new Pair("count", REQUEST_PER_PAGE)
            );
        }
    }

    /// navigation events
    public void backButtonPress(View view) {
        finish();
    }

    ////// listview adapter
    public class StockRequestListAdapter extends BaseAdapter {
        /**
         * Same instance as requestList in the activity.
         */
        private ArrayList<StockRequestItem> mList;

        public StockRequestListAdapter(ArrayList<StockRequestItem> list) {
            mList = list;
        }

        public int getCount() {
            return mList.size();
        }

        public Object getItem(int position) {
            return mList.get(position);
        }

        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call; convertView is not reused.
            View stockRequestCellView = getLayoutInflater().inflate(R.layout.listview_stock_request_cell, parent, false);

            TextView stockRequestCellIDText = (TextView)stockRequestCellView.findViewById(R.id.stockRequestCellIDText);
            TextView stockRequestCellStatusText = (TextView)stockRequestCellView.findViewById(R.id.stockRequestCellStatusText);

            StockRequestItem stockRequestItem = (StockRequestItem) getItem(position);

            stockRequestCellIDText.setText(getString(R.string.id) + "#" + stockRequestItem.getStockRequestId());

            // Status values are compared exactly; anything outside the four known values keeps the
            // unknown label.
            String statusText = getString(R.string.unknown);
            if (stockRequestItem.getStatus().equals("PENDING")) {
                statusText = getString(R.string.stock_request_status_pending);
            } else if (stockRequestItem.getStatus().equals("REJECTED")) {
                statusText = getString(R.string.stock_request_status_rejected);
            } else if (stockRequestItem.getStatus().equals("COMPLETED")) {
                statusText = getString(R.string.stock_request_status_completed);
            } else if (stockRequestItem.getStatus().equals("CANCELED")) {
                statusText = getString(R.string.stock_request_status_canceled);
            }
            stockRequestCellStatusText.setText(statusText);

            return stockRequestCellView;
        }
    }
}
