/*
 * Lists the shop's outstanding orders in pages of ORDERS_PER_PAGE fetched from
 * "order/get_outstanding_orders", appending each page to orderList, which OrderListAdapter reads
 * directly. loadOrders runs once from onCreate and again from a scroll listener at the end of the
 * list. loadingMore allows only one request at a time, while hasMore and a footer row show that
 * more pages remain. Each row shows a colour-coded status, the order time and id, and up to six
 * item thumbnails, taken from ImageManager's cache or downloaded and then redrawn. Tapping a row
 * opens the order details, and an OK result replaces the matching order in place; both back paths
 * clear the image cache before finishing.
 */
package com.taltevik.stockmanager.activity.order;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.taltevik.stockmanager.AppGlobal;
import com.taltevik.stockmanager.ImageManager;
import com.taltevik.stockmanager.LoadingIndicatorHelper;
import com.taltevik.stockmanager.R;
import com.taltevik.stockmanager.ServiceAdapter;
import com.taltevik.stockmanager.activity.BasicActivity;
import com.taltevik.stockmanager.data.OrderDetailItem;
import com.taltevik.stockmanager.data.OrderItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderActivity extends BasicActivity {
    /**
     * Page size sent as "count"; it also drives the request offset and the end-of-data check.
     */
    private static final int ORDERS_PER_PAGE = 20;

    private ListView orderListView;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private View loadingListViewFooter;
    private OrderListAdapter orderListAdapter;

    /**
     * The adapter holds this same list object, so changes here appear after notifyDataSetChanged.
     */
    private ArrayList<OrderItem> orderList = new ArrayList<>();

    /**
     * Count of pages loaded; the next request offset is pageNo * ORDERS_PER_PAGE.
     */
    private int pageNo = 0;
    /**
     * Total outstanding orders as reported by the server with the most recent page.
     */
    private int itemCount = 0;
    /**
     * True while a request is outstanding, so scroll events cannot start overlapping loads.
     */
    private boolean loadingMore = false;
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        // ----------------------------------------------------------------------------------------
        // Initialize
        // ----------------------------------------------------------------------------------------
        orderListView = findViewById(R.id.orderListView);
        // Inflated with no parent; the ListView attaches it when addFooterView is called.
        loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.orderContentContainer), getLayoutInflater());

        // ----------------------------------------------------------------------------------------
        // Set up list view
        // ----------------------------------------------------------------------------------------
        orderListAdapter = new OrderListAdapter(this, orderList);
        orderListView.setAdapter(orderListAdapter);
        orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or past the end of orderList belong to the loading footer and open
                // nothing.
                if (position < orderList.size()) {
                    OrderItem orderItem = (OrderItem) parent.getItemAtPosition(position);
                    Intent intent = new Intent(OrderActivity.this, OrderDetailsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("orderItem", orderItem);
                    intent.putExtras(bundle);
                    // onActivityResult does not check this request code, so any OK result that
                    // carries an "orderItem" extra is merged into the list.
                    startActivityForResult(intent, 90);
                }
            }
        });

        // ----------------------------------------------------------------------------------------
        // Load order list
        // ----------------------------------------------------------------------------------------
        loadOrders();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only an OK result is merged; a cancelled details screen leaves the list unchanged.
        if (resultCode == RESULT_OK) {
            Bundle extras = intent.getExtras();
            OrderItem orderItem = (OrderItem) extras.getSerializable("orderItem");
            for (OrderItem item : orderList) {
                // Orders are matched by id because the returned order is a deserialized copy
                // rather than the listed instance. The match is replaced at its current index,
                // keeping its place in the list.
                if (orderItem.getOrderId().equals(item.getOrderId())) {
                    orderList.set(orderList.indexOf(item), orderItem);
                }
            }
            // refreshUI is not needed here because replacing an order never changes the list size.
            orderListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // The system back action clears the cached thumbnails the same way the on-screen back
        // button does.
        ImageManager.getInstance().clearImageCache();
        finish();
    }

    private void loadOrders() {
        // ----------------------------------------------------------------------------------------
        // Load order from server
        // ----------------------------------------------------------------------------------------
        if (!loadingMore) {
            loadingMore = true;
            new ServiceAdapter("order/get_outstanding_orders", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String successStatus, JSONObject responseObject) {
                    if (successStatus.equals("SUCCESS")) {
                        try {
                            JSONObject returnData = responseObject.getJSONObject("return_data");
                            // itemCount is overwritten with the server total on every page.
                            itemCount = returnData.getInt("outstanding_order_count");
                            JSONArray orders = returnData.getJSONArray("outstanding_orders");
                            for (int i = 0; i < orders.length(); i++) {
                                OrderItem orderItem = new OrderItem(orders.getJSONObject(i));
                                orderList.add(orderItem);
                            }

                            pageNo++;
                            // Loading stops when a page comes back shorter than ORDERS_PER_PAGE or
                            // the list has reached the total. With 45 orders, two full pages give
                            // 40 < 45 and keep hasMore; the third page of 5 clears it and removes
                            // the footer.
                            hasMore = orders.length() >= ORDERS_PER_PAGE && orderList.size() < itemCount;
                            if (hasMore) {
                                // This branch runs after every full page, so the count check keeps
                                // the footer from being added twice.
                                if (orderListView.getFooterViewsCount() == 0) {
                                    orderListView.addFooterView(loadingListViewFooter);
                                }
                            } else {
                                orderListView.removeFooterView(loadingListViewFooter);
                            }

                            if (itemCount > 0) {
                                // The listener is replaced after each successful page. With no
                                // orders at all, no listener is set and the list never pages.
                                orderListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                                    }

                                    @Override
                                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                        // The end is reached when first plus visible equals the
                                        // adapter total, which counts the footer; for example 12 +
                                        // 9 == 21 for 20 orders and the footer.
                                        boolean loadMore = firstVisibleItem + visibleItemCount == totalItemCount;
                                        if (loadMore && !loadingMore && hasMore) {
                                            // pageNo * ORDERS_PER_PAGE is the offset of the next
                                            // request; after two pages, 40 < 45 lets a third load
                                            // start.
                                            if (pageNo * ORDERS_PER_PAGE < itemCount) {
                                                loadOrders();
                                            }
                                        }
                                    }
                                });
                            }
                            orderListAdapter.notifyDataSetChanged();
                            refreshUI();
                        } catch (Exception ex) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                    }
                    // Cleared after success and after either failure, so scrolling to the end
                    // again retries a failed page.
                    loadingMore = false;
                }
            }).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<>("offset", pageNo * ORDERS_PER_PAGE),
                    new Pair<>("count", ORDERS_PER_PAGE));
        }
    }

    /**
     * Shows the "no outstanding orders" message when the list is empty; otherwise it hides the
     * indicator over the list.
     */
    private void refreshUI() {
        if (orderList.size() > 0) {
            loadingIndicatorHelper.hideLoadingIndicator();
        } else {
            loadingIndicatorHelper.showStaticMessage(getString(R.string.order_no_outstanding_orders));
        }
    }

    // ============================================================================================
    // Listview
    // ============================================================================================
    public class OrderListAdapter extends BaseAdapter {
        /**
         * getView casts this to Activity to reach its layout inflater, so an Activity must be
         * passed in.
         */
        private Context context;
        private ArrayList<OrderItem> mList;

        public OrderListAdapter(Context context, ArrayList<OrderItem> mList) {
            this.context = context;
            this.mList = mList;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int pos) {
            return mList.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // The row position serves as the id.
            return pos;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            OrderViewHolder viewHolder;
            // Rows are recycled: the holder is built and tagged once per inflated view, then read
            // back from the tag on later calls.
            if (view == null) {
                view = ((Activity) context).getLayoutInflater().inflate(R.layout.listview_order_cell, parent, false);

                viewHolder = new OrderViewHolder();

                viewHolder.statusText = view.findViewById(R.id.orderCellStatusView);
                viewHolder.dateText = view.findViewById(R.id.orderCellDateTimeView);
                viewHolder.idText = view.findViewById(R.id.orderCellIDView);
                viewHolder.thumbnailContainer = view.findViewById(R.id.orderCellThumbnailsContainer);
                viewHolder.imageView1 = view.findViewById(R.id.orderCellThumbnailImageView1);
                viewHolder.imageView2 = view.findViewById(R.id.orderCellThumbnailImageView2);
                viewHolder.imageView3 = view.findViewById(R.id.orderCellThumbnailImageView3);
                viewHolder.imageView4 = view.findViewById(R.id.orderCellThumbnailImageView4);
                viewHolder.imageView5 = view.findViewById(R.id.orderCellThumbnailImageView5);
                viewHolder.imageView6 = view.findViewById(R.id.orderCellThumbnailImageView6);

                view.setTag(viewHolder);
            } else {
                viewHolder = (OrderViewHolder) view.getTag();
            }

            OrderItem orderItem = (OrderItem) getItem(pos);
            // A blue "unknown" label is set first, so a status other than the three below does not
            // keep a recycled row's previous label.
            viewHolder.statusText.setText(getString(R.string.unknown));
            viewHolder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAppBlue));

            if (orderItem.getStatus().equals("PAID")) {
                viewHolder.statusText.setText(getString(R.string.order_status_paid));
                viewHolder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAppRed));
            } else if (orderItem.getStatus().equals("UNPAID")) {
                viewHolder.statusText.setText(getString(R.string.order_status_unpaid));
                viewHolder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAppOrange));
            } else if (orderItem.getStatus().equals("PLACED")) {
                viewHolder.statusText.setText(getString(R.string.order_status_placed));
                viewHolder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAppBlue));
            }

            viewHolder.dateText.setText(orderItem.getOrderTime());
            viewHolder.idText.setText(getString(R.string.id) + "#" + orderItem.getOrderId());

            // All thumbnail slots are hidden before filling, since a recycled row may still show
            // images from another order.
            viewHolder.thumbnailContainer.setVisibility(View.GONE);
            viewHolder.imageView1.setVisibility(View.GONE);
            viewHolder.imageView2.setVisibility(View.GONE);
            viewHolder.imageView3.setVisibility(View.GONE);
            viewHolder.imageView4.setVisibility(View.GONE);
            viewHolder.imageView5.setVisibility(View.GONE);
            viewHolder.imageView6.setVisibility(View.GONE);

            // imageCount numbers each detail that has a thumbnail name, whether or not the image
            // is cached, so each thumbnail keeps a fixed slot. For example, if the second of three
            // is still downloading, slots 1 and 3 show and slot 2 stays hidden.
            int imageCount = 0;
            for (OrderDetailItem orderDetailItem : orderItem.getOrderDetails()) {
                if (!TextUtils.isEmpty(orderDetailItem.getItemThumbnail())) {
                    // The container becomes visible as soon as any detail has a thumbnail name,
                    // even if no image is ready yet.
                    viewHolder.thumbnailContainer.setVisibility(View.VISIBLE);
                    imageCount++;
                    Bitmap image = ImageManager.getInstance().localShopImageBitmapSmallWithCache(orderDetailItem.getItemThumbnail());
                    // A cache miss starts a download. On success the whole adapter is notified, so
                    // getView runs again and looks the image up once more.
                    if (null == image) {
                        ImageManager.getInstance().downloadItemImage(orderDetailItem.getItemThumbnail(), new ImageManager.Listener() {
                            @Override
                            public void onComplete(String status) {
                                if (status.equals("SUCCESS")) {
                                    notifyDataSetChanged();
                                }
                            }
                        });
                    } else {
                        // Only the first six thumbnails have slots; any further ones are counted
                        // but not shown.
                        if (imageCount == 1) {
                            viewHolder.imageView1.setImageBitmap(image);
                            viewHolder.imageView1.setVisibility(View.VISIBLE);
                        } else if (imageCount == 2) {
                            viewHolder.imageView2.setImageBitmap(image);
                            viewHolder.imageView2.setVisibility(View.VISIBLE);
                        } else if (imageCount == 3) {
                            viewHolder.imageView3.setImageBitmap(image);
                            viewHolder.imageView3.setVisibility(View.VISIBLE);
                        } else if (imageCount == 4) {
                            viewHolder.imageView4.setImageBitmap(image);
                            viewHolder.imageView4.setVisibility(View.VISIBLE);
                        } else if (imageCount == 5) {
                            viewHolder.imageView5.setImageBitmap(image);
                            viewHolder.imageView5.setVisibility(View.VISIBLE);
                        } else if (imageCount == 6) {
                            viewHolder.imageView6.setImageBitmap(image);
                            viewHolder.imageView6.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            return view;
        }

        public class OrderViewHolder {
            public TextView statusText;
            public TextView dateText;
            public TextView idText;
            public LinearLayout thumbnailContainer;
            public ImageView imageView1;
            public ImageView imageView2;
            public ImageView imageView3;
            public ImageView imageView4;
            public ImageView imageView5;
            public ImageView imageView6;
        }
    }

    // ============================================================================================
    // Button events
    // ============================================================================================
    public void backButtonPress(View view) {
        // Clears cached images before leaving, matching onBackPressed.
        ImageManager.getInstance().clearImageCache();
        finish();
    }

    public void viewOrderItemsButtonPress(View view) {
        // Started without a request code, so nothing from that screen comes back through
        // onActivityResult.
        startActivity(new Intent(this, OrderItemsActivity.class));
    }
}
