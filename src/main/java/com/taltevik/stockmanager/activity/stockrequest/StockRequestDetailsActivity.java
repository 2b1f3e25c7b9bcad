/*
 * Shows one stock request: a header with its id, status and creation time, taken from the
 * StockRequestItem passed in the intent, followed by the request's line items loaded from a
 * service call. The header takes list position 0, so a tapped position maps to index position - 1
 * in stockRequestItemList. The same check decides which side of a line item is used when a row is
 * drawn and when it is tapped: whether the current shop is the request's from-shop. If it is, the
 * from-item name and id are used; otherwise the to-item ones. The list adapter is created only
 * once the items have arrived.
 */
package com.taltevik.stockmanager.activity.stockrequest;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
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
import com.taltevik.stockmanager.data.StockRequestItemItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StockRequestDetailsActivity extends BasicActivity {
    private StockRequestItem requestItem;
    private ListView stockRequestItemListView;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private ArrayList<StockRequestItemItem> stockRequestItemList = new ArrayList<>();

    private TextView idText;
    private TextView statusText;
    private TextView orderTimeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stock_request_details);

        // Expects the extras to carry a StockRequestItem under "requestItem", as
        // StockRequestActivity puts it.
        requestItem = (StockRequestItem) getIntent().getExtras().getSerializable("requestItem");

        // get views
        stockRequestItemListView = (ListView)findViewById(R.id.stockRequestDetailsListView);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.stockRequestDetailsContentContainer), getLayoutInflater());

        // set up header view
        View stockRequestDetailsHeader = getLayoutInflater().inflate(R.layout.listview_stock_request_details_header, null);
        // The header is added before any adapter is set on the list.
        stockRequestItemListView.addHeaderView(stockRequestDetailsHeader);

        idText = (TextView)stockRequestDetailsHeader.findViewById(R.id.stockRequestDetailsIDText);
        statusText = (TextView)stockRequestDetailsHeader.findViewById(R.id.stockRequestDetailsStatusText);
        orderTimeText = (TextView)stockRequestDetailsHeader.findViewById(R.id.stockRequestDetailsOrderTimeText);

        // set up data
        idText.setText(requestItem.getStockRequestId());
        // getStatusText maps the stored status through the same four-value table the list rows
        // use.
        statusText.setText(getStatusText());
        orderTimeText.setText(requestItem.getCreateTime());

        // add events to listview
        stockRequestItemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header, so valid items are 1 to size. With 3 items, positions
                // 1 to 3 map to indices 0 to 2.
                if (position > 0 && position <= stockRequestItemList.size()) {
                    // in range
                    StockRequestItemItem requestItemItem = stockRequestItemList.get(position - 1);
                    Intent stockRequestDetailsItemIntent = new Intent(StockRequestDetailsActivity.this, StockRequestDetailsItemActivity.class);
                    Bundle bundle = new Bundle();

                    // If this shop sent the request, its own copy is the from-side item; otherwise
                    // it is the to-side item.
                    if (AppGlobal.getInstance().getShop().getShopId().equals(requestItem.getFromShopId())) {
                        bundle.putString("itemId", requestItemItem.getFromItemId());
                    } else {
                        bundle.putString("itemId", requestItemItem.getToItemId());
                    }

                    stockRequestDetailsItemIntent.putExtras(bundle);
                    startActivity(stockRequestDetailsItemIntent);
                }
            }
        });

        // load data
        // load stock request details
        ServiceAdapter serviceAdapter = new ServiceAdapter("stock_request_details/get_request", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String responseStatus, JSONObject responseJson) {
                // Any status other than SUCCESS shows the failure toast and leaves the loading
                // indicator in place.
                if (responseStatus.equals("SUCCESS")) {
                    try {
                        JSONObject returnDataJson = responseJson.getJSONObject("return_data");

                        JSONArray stockRequestItemsJson = returnDataJson.getJSONArray("items");

                        for (int i = 0; i < stockRequestItemsJson.length(); i++) {
                            StockRequestItemItem stockRequestItemItem = new StockRequestItemItem(stockRequestItemsJson.getJSONObject(i));
                            stockRequestItemList.add(stockRequestItemItem);
                        }

                        // The adapter wraps stockRequestItemList itself and is set only after the
                        // whole response has been parsed.
                        StockRequestItemListAdapter stockRequestItemListAdapter = new StockRequestItemListAdapter(stockRequestItemList);
                        stockRequestItemListView.setAdapter(stockRequestItemListAdapter);

                        // An empty item list is treated as a failure: the toast is shown and the
                        // loading indicator stays.
                        if (stockRequestItemList.size() > 0) {
                            loadingIndicatorHelper.hideLoadingIndicator();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // some error has occurred
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                }
            }
        });

        // The request is identified by the shop and the request id from the passed-in item.
        serviceAdapter.execute(
                new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair("request_id", requestItem.getStockRequestId())
        );
    }

    /**
     * Falls back to the unknown label for any status outside PENDING, REJECTED, COMPLETED and
     * CANCELED.
     */
    private String getStatusText() {
        String statusText = getString(R.string.unknown);
        if (requestItem.getStatus().equals("PENDING")) {
            statusText = getString(R.string.stock_request_status_pending);
        } else if (requestItem.getStatus().equals("REJECTED")) {
            statusText = getString(R.string.stock_request_status_rejected);
        } else if (requestItem.getStatus().equals("COMPLETED")) {
            statusText = getString(R.string.stock_request_status_completed);
        } else if (requestItem.getStatus().equals("CANCELED")) {
            statusText = getString(R.string.stock_request_status_canceled);
        }

        return statusText;
    }

    public void backButtonPress(View view) {
        finish();
    }

    ////// listview adapter
    public class StockRequestItemListAdapter extends BaseAdapter {
        private ArrayList<StockRequestItemItem> mList;

        public StockRequestItemListAdapter(ArrayList<StockRequestItemItem> list) {
            mList = list;
        }

        public int getCount() {
            return mList.size();
        }

        public Object getItem(int position) {
            // ListView accounts for the header itself, so the position here indexes mList
            // directly, starting at 0.
            return mList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call; convertView is not reused.
            View stockRequestDetailItemCellView = getLayoutInflater().inflate(R.layout.listview_stock_request_detail_item_cell, parent, false);

            TextView stockRequestDetailItemCellNameText = (TextView)stockRequestDetailItemCellView.findViewById(R.id.stockRequestDetailItemCellNameText);
            TextView stockRequestDetailItemCellVariationText = (TextView)stockRequestDetailItemCellView.findViewById(R.id.stockRequestDetailItemCellVariationText);
            TextView stockRequestDetailItemCellStockText = (TextView)stockRequestDetailItemCellView.findViewById(R.id.stockRequestDetailItemCellStockText);

            StockRequestItemItem item = (StockRequestItemItem) getItem(position);

            // set data & events
            if (AppGlobal.getInstance().getShop().getShopId().equals(requestItem.getFromShopId())) {
                stockRequestDetailItemCellNameText.setText(item.getFromItemName());
            } else {
                stockRequestDetailItemCellNameText.setText(item.getToItemName());
            }

            // TextUtils.isEmpty is true for both null and "", so the variation line is removed
            // from the layout in either case.
            if (TextUtils.isEmpty(item.getItemVariation())) {
                stockRequestDetailItemCellVariationText.setVisibility(View.GONE);
            } else {
                stockRequestDetailItemCellVariationText.setVisibility(View.VISIBLE);
                stockRequestDetailItemCellVariationText.setText(item.getItemVariation());
            }

            // The quantity label, a space, then the requested stock value.
            stockRequestDetailItemCellStockText.setText(getString(R.string.qty) + " " + item.getRequestStock());

            return stockRequestDetailItemCellView;
        }
    }
}
