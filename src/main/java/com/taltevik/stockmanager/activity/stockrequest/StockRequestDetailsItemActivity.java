/*
 * Shows a single item, found by the "itemId" extra, with its name, variation values, SKUs and an
 * optional thumbnail. The content stays hidden behind a loading indicator until the service
 * responds. An item id above zero counts as success and reveals the scroll view; anything else
 * shows a static failure message. The thumbnail comes from ImageManager's local copy if one
 * exists; otherwise it is downloaded and then read back from the local copy in the download
 * callback. getVariationValue and getSKUValue both read itemItem, so they are only called after
 * the response has set it.
 */
package com.taltevik.stockmanager.activity.stockrequest;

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

public class StockRequestDetailsItemActivity extends BasicActivity {
    private ScrollView contentScrollView;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private TextView nameText;
    private TextView variationText;
    private TextView skuText;
    private LinearLayout imageSection;
    private TextView imageLoadingText;
    private ImageView imageView;

    private ItemItem itemItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stock_request_details_item);

        // get views
        String itemId = getIntent().getExtras().getString("itemId");
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.stockRequestDetailsItemContentContainer), getLayoutInflater());
        contentScrollView = (ScrollView)findViewById(R.id.stockRequestDetailsItemContentScroll);
        nameText = (TextView)findViewById(R.id.stockRequestDetailsItemNameText);
        variationText = (TextView)findViewById(R.id.stockRequestDetailsItemVariationText);
        skuText = (TextView)findViewById(R.id.stockRequestDetailsItemSKUText);
        imageSection = (LinearLayout)findViewById(R.id.stockRequestDetailsItemImageSection);
        imageLoadingText = (TextView)findViewById(R.id.stockRequestDetailsItemLoadingImageText);
        imageView = (ImageView)findViewById(R.id.stockRequestDetailsItemImageView);

        // The content is hidden until the response is handled, so an empty screen is never shown.
        loadingIndicatorHelper.showLoadingIndicator();
        contentScrollView.setVisibility(View.GONE);

        // load item
        ServiceAdapter serviceAdapter = new ServiceAdapter("purchase_order_details_item/get_item", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String responseStatus, JSONObject responseJson) {
                if (responseStatus.equals("SUCCESS")) {
                    try {
                        JSONObject returnDataJson = responseJson.getJSONObject("return_data");
                        itemItem = new ItemItem(returnDataJson);

                        // An id of zero or below is treated as item not found; a parse error falls
                        // into the catch and shows the same failure message.
                        if (Integer.valueOf(itemItem.getItemId()) > 0) {
                            // all ok
                            nameText.setText(itemItem.getItemName());
                            variationText.setText(getVariationValue());
                            skuText.setText(getSKUValue());

                            // A null or empty thumbnail removes the whole image section from the
                            // layout.
                            if (TextUtils.isEmpty(itemItem.getThumbnail())) {
                                imageSection.setVisibility(View.GONE);
                            } else {
                                imageSection.setVisibility(View.VISIBLE);
                                // The loading text stands in for the image until a bitmap is
                                // available.
                                imageLoadingText.setVisibility(View.VISIBLE);
                                imageView.setVisibility(View.GONE);

                                Bitmap itemImageBitmap = ImageManager.getInstance().localItemImageBitmap(itemItem.getThumbnail());
                                if (itemImageBitmap == null) {
                                    // If the download fails, or the bitmap still cannot be read,
                                    // the loading text stays visible and the image stays hidden.
                                    ImageManager.getInstance().downloadItemImage(itemItem.getThumbnail(), new ImageManager.Listener() {
                                        @Override
                                        public void onComplete(String responseStatus) {
                                            if (responseStatus.equals("SUCCESS")) {
                                                // success
                                                Bitmap itemImageBitmap = ImageManager.getInstance().localItemImageBitmap(itemItem.getThumbnail());
                                                if (itemImageBitmap != null) {
                                                    // all ok
                                                    imageLoadingText.setVisibility(View.GONE);
                                                    imageView.setVisibility(View.VISIBLE);
                                                    imageView.setImageBitmap(itemImageBitmap);
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    // all ok
                                    imageLoadingText.setVisibility(View.GONE);
                                    imageView.setVisibility(View.VISIBLE);
                                    imageView.setImageBitmap(itemImageBitmap);
                                }
                            }

                            // The content is revealed even while a thumbnail download is still
                            // running.
                            loadingIndicatorHelper.hideLoadingIndicator();
                            contentScrollView.setVisibility(View.VISIBLE);
                        } else {
                            loadingIndicatorHelper.showStaticMessage(getString(R.string.failed_to_load));
                        }

                    } catch (Exception e) {
                        loadingIndicatorHelper.showStaticMessage(getString(R.string.failed_to_load));
                    }
                } else {
                    loadingIndicatorHelper.showStaticMessage(getString(R.string.failed_to_load));
                }
            }
        });

        serviceAdapter.execute(
                new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair("item_id", itemId)
        );
    }

    // return variation value separated with ,
    private String getVariationValue() {
        // Joins the variation values with a comma and a space; for example, "Red" and "Large" give
        // "Red, Large", and an item with no variations gives "-".
        String result = "";
        if (itemItem.getItemVariations().size() > 0) {
            ArrayList<String> variationValues = new ArrayList<>();
            for (ItemVariationItem v : itemItem.getItemVariations()) {
                variationValues.add(v.getVariationValue());
            }

            result = TextUtils.join(", ", variationValues);
        } else {
            result = "-";
        }

        return result;
    }

    // get SKU value
    private String getSKUValue() {
        // Lists the item's own SKU first, then each variation's non-empty SKU. For example, an
        // item SKU "A1" with variation SKUs "A1-R" and "" gives "A1, A1-R". If no SKU is found
        // anywhere, the not-set label is returned.
        String result = getString(R.string.not_set);
        ArrayList<String> skuList = new ArrayList<>();
        if (!TextUtils.isEmpty(itemItem.getSku())) {
            skuList.add(itemItem.getSku());
        }
        if (itemItem.getItemVariations().size() > 0) {
            for (ItemVariationItem v : itemItem.getItemVariations()) {
                if (!TextUtils.isEmpty(v.getSku())) {
                    skuList.add(v.getSku());
                }
            }
        }

        if (skuList.size() > 0) {
            result = TextUtils.join(", ", skuList);
        }

        return result;
    }

    public void backButtonPress(View view) {
        // Closes this screen and returns to the stock request details.
        finish();
    }
}
