/*
 * Shows one order: a header with its ID, localized status and order time, followed by one list row
 * per order detail. onCreate reads the serialized OrderItem from the launching intent's
 * "orderItem" extra and adds the header to the ListView. It then calls refreshOrderDetailsTable,
 * which fills the header and installs the nested adapter. The adapter renders each detail from the
 * order's detail list and fetches missing thumbnails through the shared ImageManager. Tapping a
 * detail row opens OrderDetailsItemActivity with both the order and the tapped detail as extras.
 */
package com.taltevik.stockmanager.activity.order;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltevik.stockmanager.AppGlobal;
import com.taltevik.stockmanager.ImageManager;
import com.taltevik.stockmanager.R;
import com.taltevik.stockmanager.activity.BasicActivity;
import com.taltevik.stockmanager.data.OrderDetailItem;
import com.taltevik.stockmanager.data.OrderItem;

import java.util.ArrayList;

public class OrderDetailsActivity extends BasicActivity {

    /**
     * Order received from the intent; the header, the adapter and the click handler all read from
     * this one object.
     */
    private OrderItem           orderItem;
    private ListView            orderDetailsListView;
    private TextView            idText;
    private TextView            statusText;
    private TextView            orderTimeText;

    /**
     * Adapter over the order's detail list. Its positions start at 0 with no header offset,
     * because ListView wraps the adapter and handles the header row itself.
     */
    public class OrderDetailItemListAdapter extends BaseAdapter {

        private ArrayList<OrderDetailItem>  itemList;
        private OrderItem                   orderItem;

        /**
         * Keeps a reference to the order's own detail list rather than building a new list, so the
         * row count follows that list.
         */
        public OrderDetailItemListAdapter(OrderItem orderItem) {
            this.orderItem = orderItem;
            this.itemList = orderItem.getOrderDetails();
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Do cell init.
            View cellView = getLayoutInflater().inflate(R.layout.listview_order_detail_item_cell, parent, false);
            // A new cell is inflated on every call and convertView is not reused, so the views
            // looked up here start empty for each row.
            final TextView nameText = (TextView) cellView.findViewById(R.id.orderDetailItemCellNameText);
            final TextView qtyText = (TextView) cellView.findViewById(R.id.orderDetailItemCellQtyText);
            final TextView variationText = (TextView) cellView.findViewById(R.id.orderDetailItemCellVariationText);
            final ImageView thumbnailImageView = (ImageView) cellView.findViewById(R.id.orderDetailItemCellThumbnailImageView);

            // Adapter position maps straight onto the detail list index, e.g. the first detail row
            // is position 0 here.
            OrderDetailItem orderDetailItem = this.itemList.get(position);
            nameText.setText(orderDetailItem.getItemName());
            // The localized qty label, a space, then AppGlobal's text for the quantity; for
            // example, a label "Qty" and a quantity of 2.5 give "Qty " followed by that formatted
            // 2.5.
            qtyText.setText(getString(R.string.qty) + " " +
                    AppGlobal.getLocalizedStringFromDouble(orderDetailItem.getQuantity(), 3));
            variationText.setText(orderDetailItem.getItemVariation());
            
            // Image stuff.
            if (orderDetailItem.getItemThumbnail() != null && !orderDetailItem.getItemThumbnail().equals("")) {
                // Only reached when the thumbnail name is neither null nor empty; otherwise the
                // thumbnail view keeps its inflated state.
                Bitmap localItemImage = ImageManager.getInstance().localItemImageBitmap(orderDetailItem.getItemThumbnail());
                if (localItemImage == null) {
                    // No local bitmap yet, so a download starts and this row is drawn without an
                    // image for now.
                    ImageManager.getInstance().downloadItemImage(orderDetailItem.getItemThumbnail(), new ImageManager.Listener() {
                        @Override
                        public void onComplete(String status) {
                            if (status.equals("SUCCESS")) {
                                // Redraws the list, so getView runs again for the visible rows and
                                // repeats the local lookup. A status other than SUCCESS leaves the
                                // row without an image.
                                notifyDataSetChanged();
                            }
                        }
                    });
                } else {
                    thumbnailImageView.setImageBitmap(localItemImage);
                }
            }
            return cellView;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Standard onCreate() infrastructure.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details);

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry a Serializable OrderItem under the "orderItem" key;
        // everything below reads it.
        this.orderItem = (OrderItem) extras.getSerializable("orderItem");

        // Initialize all UI references.
        this.orderDetailsListView = (ListView) findViewById(R.id.orderDetailsListView);

        View orderDetailsHeaderView =
                getLayoutInflater().inflate(R.layout.listview_order_details_header, null);
        // The header occupies list position 0, which shifts every detail row down by one in click
        // positions.
        this.orderDetailsListView.addHeaderView(orderDetailsHeaderView);

        this.idText = (TextView) orderDetailsHeaderView.findViewById(R.id.orderDetailsOrderIDText);
        this.statusText = (TextView) orderDetailsHeaderView.findViewById(R.id.orderDetailsOrderStatusText);
        this.orderTimeText = (TextView) orderDetailsHeaderView.findViewById(R.id.orderDetailsOrderTimeText);

        this.orderDetailsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header, so detail rows run from 1 to the detail count. For
                // example, tapping the first detail gives position 1 and index 0. Taps outside
                // that range do nothing.
                if (position > 0 && position <= OrderDetailsActivity.this.orderItem.getOrderDetails().size()) {
                    OrderDetailItem orderDetailItem = OrderDetailsActivity.this.orderItem.getOrderDetails().get(position - 1);
                    Intent intent = new Intent(OrderDetailsActivity.this, OrderDetailsItemActivity.class);
                    Bundle bundle = new Bundle();
                    // Both objects are passed so the next screen has the detail together with the
                    // order it belongs to.
                    bundle.putSerializable("orderItem", OrderDetailsActivity.this.orderItem);
                    bundle.putSerializable("orderDetailItem", orderDetailItem);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });

        // Set up table.
        refreshOrderDetailsTable();
    }

    private void refreshOrderDetailsTable() {
        this.idText.setText(this.orderItem.getOrderId());
        // Starts from the unknown label and replaces it only for the status codes UNPAID, PAID and
        // PLACED, so any other code keeps showing unknown.
        this.statusText.setText(getString(R.string.unknown));
        if (this.orderItem.getStatus().equals("UNPAID")) {
            this.statusText.setText(getString(R.string.order_status_unpaid));
        } else if (this.orderItem.getStatus().equals("PAID")) {
            this.statusText.setText(getString(R.string.order_status_paid));
        } else if (this.orderItem.getStatus().equals("PLACED")) {
            this.statusText.setText(getString(R.string.order_status_placed));
        }
        this.orderTimeText.setText(this.orderItem.getOrderTime());
        // A fresh adapter is built on each refresh, so the list reflects the order's current
        // detail list.
        this.orderDetailsListView.setAdapter(new OrderDetailItemListAdapter(this.orderItem));
    }

    /**
     * Closes this screen and returns to whichever activity started it.
     */
    public void backButtonPress(View v) {
        finish();
    }
}
