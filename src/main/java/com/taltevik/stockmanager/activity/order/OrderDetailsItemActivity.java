/*
 * Shows one order line with its name, quantity, variation (a dash when empty) and SKU, plus an
 * image section driven by the thumbnail name. onCreate reads the "orderItem" and "orderDetailItem"
 * extras, binds the views, fills the text fields and then resolves the image. The image section is
 * hidden when there is no thumbnail. Otherwise it shows a loading label until ImageManager's local
 * store yields a bitmap, downloading the image first when the store has none.
 */
package com.taltevik.stockmanager.activity.order;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltevik.stockmanager.AppGlobal;
import com.taltevik.stockmanager.ImageManager;
import com.taltevik.stockmanager.R;
import com.taltevik.stockmanager.activity.BasicActivity;
import com.taltevik.stockmanager.data.OrderDetailItem;
import com.taltevik.stockmanager.data.OrderItem;

public class OrderDetailsItemActivity extends BasicActivity {

    private OrderItem orderItem;
    /**
     * The detail line being shown; every displayed field comes from it.
     */
    private OrderDetailItem detailItem;

    private TextView nameText;
    private TextView quantityText;
    private TextView variationText;
    private TextView skuText;

    /**
     * Holds the loading label and the image; hidden entirely when the item has no thumbnail.
     */
    private LinearLayout imageSection;
    private TextView imageLoadingText;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details_item);

        Bundle extras = getIntent().getExtras();
        this.orderItem = (OrderItem) extras.getSerializable("orderItem");
        // Both keys must hold Serializable values of these types, as OrderDetailsActivity puts
        // them.
        this.detailItem = (OrderDetailItem) extras.getSerializable("orderDetailItem");

        this.nameText = (TextView) findViewById(R.id.orderDetailsItemNameText);
        this.quantityText = (TextView) findViewById(R.id.orderDetailsItemQuantityText);
        this.variationText = (TextView) findViewById(R.id.orderDetailsItemVariationText);
        this.skuText = (TextView) findViewById(R.id.orderDetailsItemSKUText);
        this.imageSection = (LinearLayout) findViewById(R.id.orderDetailsItemImageSection);
        this.imageLoadingText = (TextView) findViewById(R.id.orderDetailsItemLoadingImageText);
        this.imageView = (ImageView) findViewById(R.id.orderDetailsItemImageView);

        this.nameText.setText(this.detailItem.getItemName());
        // Formatted the same way as the quantity in the order details list, through AppGlobal with
        // 3 as the second argument.
        this.quantityText.setText(AppGlobal.getLocalizedStringFromDouble(this.detailItem.getQuantity(), 3));
        if (TextUtils.isEmpty(this.detailItem.getItemVariation())) {
            this.variationText.setText("-");
        } else {
            this.variationText.setText(this.detailItem.getItemVariation());
        }
        this.skuText.setText(this.detailItem.getItemSKU());

        // TextUtils.isEmpty treats both null and an empty string as no thumbnail.
        if (TextUtils.isEmpty(this.detailItem.getItemThumbnail())) {
            this.imageSection.setVisibility(View.GONE);
        } else {
            this.imageSection.setVisibility(View.VISIBLE);
            // Enters the loading state, with the label shown and the image hidden, until a bitmap
            // is set.
            this.imageLoadingText.setVisibility(View.VISIBLE);
            this.imageView.setVisibility(View.GONE);
            Bitmap localImage = ImageManager.getInstance().localItemImageBitmap(this.detailItem.getItemThumbnail());
            if (localImage == null) {
                // On any status other than SUCCESS the loading label stays visible, because
                // nothing switches the views.
                ImageManager.getInstance().downloadItemImage(this.detailItem.getItemThumbnail(), new ImageManager.Listener() {
                    @Override
                    public void onComplete(String status) {
                        if (status.equals("SUCCESS")) {
                            // The listener passes only a status, so the bitmap is read again from
                            // the local store; a null result keeps the loading state.
                            Bitmap localImage = ImageManager.getInstance().localItemImageBitmap(
                                    OrderDetailsItemActivity.this.detailItem.getItemThumbnail());
                            if (localImage != null) {
                                OrderDetailsItemActivity.this.imageLoadingText.setVisibility(View.GONE);
                                OrderDetailsItemActivity.this.imageView.setVisibility(View.VISIBLE);
                                OrderDetailsItemActivity.this.imageView.setImageBitmap(localImage);
                            }
                        }
                    }
                });
            } else {
                // A cached image skips the loading state at once.
                this.imageLoadingText.setVisibility(View.GONE);
                this.imageView.setVisibility(View.VISIBLE);
                this.imageView.setImageBitmap(localImage);
            }
        }
    }

    /**
     * Closes this screen and returns to the order details list.
     */
    public void backButtonPress(View v) {
        finish();
    }
}
