/*
 * Shows the details of one item that the server returns for a given item id. onCreate reads the
 * "itemId" extra, binds the views and hides the content. loadItem then sends the shop id and item
 * id to the get_item service. On success it builds an ItemItem, and refreshUI fills in the name,
 * the joined variation values and SKUs, and the thumbnail, either from the local cache or after a
 * download. Any failure leaves the content hidden and shows a static failed-to-load message
 * through the loading indicator helper.
 */
package com.taltevik.stockmanager.activity.purchaseorder;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taltevik.stockmanager.AppGlobal;
import com.taltevik.stockmanager.ImageManager;
import com.taltevik.stockmanager.LoadingIndicatorHelper;
import com.taltevik.stockmanager.R;
import com.taltevik.stockmanager.ServiceAdapter;
import com.taltevik.stockmanager.activity.BasicActivity;
import com.taltevik.stockmanager.data.ItemItem;
import com.taltevik.stockmanager.data.ItemVariationItem;

import java.util.ArrayList;

import org.json.JSONObject;

public class PurchaseOrderDetailsItemActivity extends BasicActivity {

    // loading indicator

    private LoadingIndicatorHelper loadingIndicatorHelper;

    // scrollView

    private ScrollView contentScrollView;

    // views

    private TextView nameText;

    /**
     * Shows the comma-joined variation values, or "-" when the item has no variations.
     */
    private TextView variationText;

    /**
     * Shows the item SKU and every non-empty variation SKU, or the not_set text when there are
     * none.
     */
    private TextView skuText;

    private LinearLayout imageSection;

    /**
     * While the thumbnail is pending, this text is visible and imageView is gone; refreshUI swaps
     * them once a bitmap exists.
     */
    private TextView imageLoadingText;

    private ImageView imageView;

    // item item

    private ItemItem itemItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_purchase_order_details_item);

        Bundle bundle = getIntent().getExtras();
        // The caller must put the id under "itemId"; it is sent unchanged as item_id.
        String itemId = bundle.getString("itemId");

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.purchaseOrderDetailsItemContentContainer), getLayoutInflater());
        contentScrollView = findViewById(R.id.purchaseOrderDetailsItemContentScroll);
        nameText = findViewById(R.id.purchaseOrderDetailsItemNameText);
        variationText = findViewById(R.id.purchaseOrderDetailsItemVariationText);
        skuText = findViewById(R.id.purchaseOrderDetailsItemSKUText);
        imageSection = findViewById(R.id.purchaseOrderDetailsItemImageSection);
        imageLoadingText = findViewById(R.id.purchaseOrderDetailsItemLoadingImageText);
        imageView = findViewById(R.id.purchaseOrderDetailsItemImageView);

        // Stays hidden until refreshUI runs, so empty fields are never shown; on any failure it
        // stays hidden.
        contentScrollView.setVisibility(View.GONE);

        loadItem(itemId);
    }

    private void loadItem(String itemId) {
        new ServiceAdapter ("purchase_order_details_item/get_item", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject result) {
                if (status.equals("SUCCESS")) {
                    try {
                        JSONObject itemObj = result.getJSONObject("return_data");
                        itemItem = new ItemItem(itemObj);
                        // An item id of "-1" in the parsed data is treated as a failed load, the
                        // same as a non-SUCCESS status or a parse exception.
                        if (itemItem.getItemId().equals("-1")) {
                            loadingIndicatorHelper.showStaticMessage(getString(R.string.failed_to_load));
                        } else {
                            loadingIndicatorHelper.hideLoadingIndicator();
                            refreshUI();
                        }
                    } catch (Exception e) {
                        loadingIndicatorHelper.showStaticMessage(getString(R.string.failed_to_load));
                    }
                } else {
                    loadingIndicatorHelper.showStaticMessage(getString(R.string.failed_to_load));
                }
            }
        }).execute (
            new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
            new Pair("item_id", itemId)
        );
    }

    private void refreshUI() {
        nameText.setText(itemItem.getItemName());
        variationText.setText( getVariationValue() );
        skuText.setText( getSKUValue() );

        // With no thumbnail name, the whole image section is hidden and no cache lookup or
        // download happens.
        if (TextUtils.isEmpty(itemItem.getThumbnail())) {
            imageSection.setVisibility(View.GONE);
        } else {
            imageSection.setVisibility(View.VISIBLE);
            imageLoadingText.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            // A null bitmap means the image is not stored locally, so it is downloaded and then
            // read again from local storage.
            Bitmap bitmap = ImageManager.getInstance().localItemImageBitmap(itemItem.getThumbnail());
            if (bitmap == null) {
                ImageManager.getInstance().downloadItemImage(itemItem.getThumbnail(), new ImageManager.Listener() {
                    @Override
                    public void onComplete(String status) {
                        if (status.equals("SUCCESS")) {
                            // If the download fails or the re-read still returns null, the loading
                            // text stays on screen and no error is shown.
                            Bitmap bitmap = ImageManager.getInstance().localItemImageBitmap(itemItem.getThumbnail());
                            if (bitmap != null) {
                                imageLoadingText.setVisibility(View.GONE);
                                imageView.setVisibility(View.VISIBLE);
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    }
                });
            } else {
                imageLoadingText.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(bitmap);
            }
        }

        contentScrollView.setVisibility(View.VISIBLE);
    }

    /**
     * For example, variations "Red" and "Large" give "Red, Large"; an empty variation list gives
     * "-".
     */
    private String getVariationValue() {
        String variationValue = "";
        if (itemItem.getItemVariations().size() > 0) {
            ArrayList<String> variationValues = new ArrayList<>();
            for (ItemVariationItem item : itemItem.getItemVariations()) {
                variationValues.add(item.getVariationValue());
            }
            variationValue = TextUtils.join(", ", variationValues);
        } else {
            variationValue = "-";
        }
        return variationValue;
    }

    private String getSKUValue() {
        // The not_set text is kept only when no SKU is collected. For example, item SKU "A1" with
        // variation SKUs "A1-R" and "" gives "A1, A1-R".
        String skuValue = getString(R.string.not_set);
        ArrayList<String> skus = new ArrayList<>();

        if (!TextUtils.isEmpty(itemItem.getSku())) {
            skus.add(itemItem.getSku());
        }

        if (itemItem.getItemVariations().size() > 0) {
            for (ItemVariationItem item : itemItem.getItemVariations()) {
                if (!TextUtils.isEmpty(item.getSku())) {
                    skus.add(item.getSku());
                }
            }
        }

        if (skus.size() > 0) {
            skuValue = TextUtils.join(", ", skus);
        }

        return skuValue;
    }

    /**
     * Closes the screen without setting a result.
     */
    public void backButtonPress(View v) {
        finish();
    }
}
