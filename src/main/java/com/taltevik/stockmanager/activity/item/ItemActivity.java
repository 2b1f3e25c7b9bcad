/*
 * Shows one item loaded from the "item/get_item" service, with its name, a summary of its SKU and
 * stock, and its thumbnail. onCreate hides the content behind a loading indicator until the
 * service callback builds itemItem and calls loadUI. The button handlers open the stock and SKU
 * editors, using the variation editors when the item has variations. Each editor is started with a
 * request code that onActivityResult uses to merge the returned stock or SKU back into itemItem
 * and refresh the matching text. Leaving by either back path returns the possibly edited itemItem
 * with RESULT_OK.
 */
package com.taltevik.stockmanager.activity.item;

import android.content.Intent;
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

import org.json.JSONObject;

public class ItemActivity extends BasicActivity {

    /**
     * Set only in the get_item callback. Every handler, loadUI, the two summary getters and
     * onActivityResult read it, and both back paths hand it back to the caller.
     */
    private ItemItem			        itemItem;

    private ScrollView                  contentScrollView;
    private TextView			        nameText;
    private TextView			        skuText;
    private TextView			        stockText;
    private LinearLayout                imageSection;
    private TextView                    imageLoadingText;
    private ImageView                   imageView;

    /**
     * Request codes for the editors started below. onActivityResult handles the two stock codes in
     * one branch and the two SKU codes in another.
     */
    private static final int			STOCK_ACTIVITY = 90;
    private static final int			SKU_ACTIVITY = 91;
    private static final int            VARIATION_STOCK_ACTIVITY = 92;
    private static final int            VARIATION_SKU_ACTIVITY = 93;

    private LoadingIndicatorHelper      loadingIndicatorHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item);

        // The caller must supply an "itemId" string extra; it is sent to the service as item_id.
        String itemId = getIntent().getExtras().getString("itemId");

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.itemContentContainer), getLayoutInflater());

        contentScrollView = (ScrollView)findViewById(R.id.itemContentScroll);
        nameText = (TextView)findViewById(R.id.itemNameText);
        skuText = (TextView)findViewById(R.id.itemSKUText);
        stockText = (TextView)findViewById(R.id.itemStockText);
        imageSection = (LinearLayout)findViewById(R.id.itemImageSection);
        imageLoadingText = (TextView )findViewById(R.id.itemLoadingImageText);
        imageView = (ImageView)findViewById(R.id.itemImageView);

        // The content stays hidden until a successful load makes it visible, so empty fields are
        // never shown.
        contentScrollView.setVisibility(View.GONE);
        loadingIndicatorHelper.showLoadingIndicator();

        ServiceAdapter serviceAdapter = new ServiceAdapter("item/get_item", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject result) {
                // There are three failure paths: a non-SUCCESS status, an exception while parsing,
                // and an item id of "-1". All three leave the same static failure message in place
                // of the indicator.
                if (status.equals("SUCCESS")) {
                    try {
                        JSONObject resultObject = result.getJSONObject("return_data");

                        itemItem = new ItemItem(resultObject);
                        // An ItemItem whose id is "-1" is treated as a failed load, not as an item
                        // to display.
                        if (itemItem.getItemId().equals("-1")) {
                            loadingIndicatorHelper.showStaticMessage(getString(R.string.failed_to_load));
                        }
                        else {
                            loadingIndicatorHelper.hideLoadingIndicator();
                            contentScrollView.setVisibility(View.VISIBLE);
                            loadUI();
                        }
                    }
                    catch (Exception e) {
                        loadingIndicatorHelper.showStaticMessage(getString(R.string.failed_to_load));
                    }
                }
                else {
                    loadingIndicatorHelper.showStaticMessage(getString(R.string.failed_to_load));
                }
            }
        });

        // The shop id comes from the global app state and the item id from the intent extra.
        serviceAdapter.execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                               new Pair<String, String>("item_id", itemId));
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both editor variants return a whole ItemItem under "itemItem". Only the field that was
        // edited is copied back, so other local fields are kept.
        switch (requestCode) {
            case STOCK_ACTIVITY:
            case VARIATION_STOCK_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    ItemItem returnItem = (ItemItem)bundle.getSerializable("itemItem");

                    // Update stock in current list
                    itemItem.setStock(returnItem.getStock());

                    // Variations are paired by variation value. A local variation with no returned
                    // match keeps its old stock. If several returned variations match, the last
                    // one wins.
                    for (ItemVariationItem itemVariationItem : itemItem.getItemVariations()) {

                        // Update the variation stock
                        for (ItemVariationItem returnVariation : returnItem.getItemVariations()) {
                            if (itemVariationItem.getVariationValue().equals(returnVariation.getVariationValue())) {
                                itemVariationItem.setStock(returnVariation.getStock());
                            }
                        }
                    }

                    // Only the stock text is refreshed, because the rest of the screen is
                    // unchanged.
                    stockText.setText(getStockValue());
                }
                break;
            case SKU_ACTIVITY:
            case VARIATION_SKU_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    ItemItem returnItem = (ItemItem)bundle.getSerializable("itemItem");

                    // Update SKU in current list
                    itemItem.setSku(returnItem.getSku());

                    for (ItemVariationItem itemVariationItem : itemItem.getItemVariations()) {

                        // Update the variation SKU
                        for (ItemVariationItem returnVariation : returnItem.getItemVariations()) {
                            if (itemVariationItem.getVariationValue().equals(returnVariation.getVariationValue())) {
                                itemVariationItem.setSku(returnVariation.getSku());
                            }
                        }
                    }

                    skuText.setText(getSKUValue());
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Fills the views from itemItem, so it must only run after a successful load.
     */
    private void loadUI() {
        // Name
        nameText.setText(itemItem.getItemName());

        // SKU
        skuText.setText(getSKUValue());

        // Stock
        stockText.setText(getStockValue());

        // Item Image
        if (TextUtils.isEmpty(itemItem.getThumbnail())) {
            // With no thumbnail the whole image section is hidden, so the loading text never
            // appears.
            imageSection.setVisibility(View.GONE);
        }
        else {
            imageSection.setVisibility(View.VISIBLE);

            // The loading text is shown and the image view hidden until a bitmap is available.
            imageLoadingText.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);

            // The locally stored image is tried first. On a miss it is downloaded, and on success
            // it is read back from local storage. If the download fails or the read returns null,
            // the loading text stays visible.
            Bitmap bitmap = ImageManager.getInstance().localItemImageBitmap(itemItem.getThumbnail());
            if (bitmap == null) {
                ImageManager.getInstance().downloadItemImage(itemItem.getThumbnail(), new ImageManager.Listener() {
                    @Override
                    public void onComplete(String status) {
                        if (status.equals("SUCCESS")) {
                            Bitmap bitmap = ImageManager.getInstance().localItemImageBitmap(itemItem.getThumbnail());
                            if (bitmap != null) {
                                imageLoadingText.setVisibility(View.GONE);
                                imageView.setVisibility(View.VISIBLE);

                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    }
                });
            }
            else {
                imageLoadingText.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);

                imageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Builds the SKU shown on screen. The parent SKU is taken first, and each non-empty variation
     * SKU either fills an empty value or turns it into the "multiple" text. For example, parent
     * "A" with variations "" and "B" gives multiple, and no parent with one variation "B" gives
     * "B". Parent "A" with a variation also "A" still gives multiple, and all-empty SKUs give "".
     */
    private String getSKUValue() {
        String skuValue = "";

        // If item has parent SKU use this
        if (!itemItem.getSku().equals("")) {
            skuValue = itemItem.getSku();
        }

        // Use a single variation SKU; more than one SKU shows as multiple
        for (ItemVariationItem itemVariationItem : itemItem.getItemVariations()) {
            if (!itemVariationItem.getSku().equals("")) {
                if (skuValue.equals("")) {
                    skuValue = itemVariationItem.getSku();
                }
                else {
                    skuValue = getString(R.string.item_multiple_skus);
                }
            }
        }

        return skuValue;
    }

    /**
     * Shows stock as a min-max range over the variations, formatted by AppGlobal with 3 decimals.
     * For example, variation stocks 2, 5 and 3 give min 2 and max 5, joined as min + "-" + max.
     * Equal stocks collapse to one value, and an item without variations shows its own stock.
     */
    private String getStockValue() {
        if (itemItem.getItemVariations().size() > 0) {
            ItemVariationItem firstItem = itemItem.getItemVariations().get(0);

            double maxStock = firstItem.getStock();
            double minStock = firstItem.getStock();

            // Starting at index 0 checks the first variation again, which cannot change min or
            // max.
            for (int i = 0; i < itemItem.getItemVariations().size(); i ++) {
                ItemVariationItem itemVariationItem = itemItem.getItemVariations().get(i);

                maxStock = Math.max(itemVariationItem.getStock(), maxStock);
                minStock = Math.min(itemVariationItem.getStock(), minStock);
            }

            if (maxStock == minStock) {
                return AppGlobal.getLocalizedStringFromDouble(maxStock, 3);
            }
            else {
                return AppGlobal.getLocalizedStringFromDouble(minStock, 3) + "-" +
                       AppGlobal.getLocalizedStringFromDouble(maxStock, 3);
            }
        }
        else {
            return AppGlobal.getLocalizedStringFromDouble(itemItem.getStock(), 3);
        }
    }

    /**
     * Works the same as onBackPressed, for the on-screen back button.
     */
    public void backButtonPress(View view) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * With variations, VariationSKUActivity gets only the item. Otherwise SKUActivity gets the
     * item plus UPDATE_ITEM so it edits the item-level SKU. The two request codes decide how the
     * result is merged.
     */
    public void skuButtonPress(View view) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);

        if (itemItem.getItemVariations().size() > 0) {
            Intent intent = new Intent(this, VariationSKUActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, VARIATION_SKU_ACTIVITY);
        }
        else {
            bundle.putInt("update", SKUActivity.UPDATE_ITEM);

            Intent intent = new Intent(this, SKUActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, SKU_ACTIVITY);
        }
    }

    public void orderItemButtonPress(View view) {
        // Only the item name is passed; the next screen filters outstanding orders by that name.
        // No result is expected.
        Intent intent = new Intent(this, ItemOrderItemsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("itemName", itemItem.getItemName());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Mirrors skuButtonPress for stock: the variation editor is used when variations exist, and
     * otherwise StockActivity with UPDATE_ITEM.
     */
    public void stockButtonPress(View view) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);

        if (itemItem.getItemVariations().size() > 0) {
            Intent intent = new Intent(this, VariationStockActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, VARIATION_STOCK_ACTIVITY);
        }
        else {
            bundle.putInt("update", StockActivity.UPDATE_ITEM);

            Intent intent = new Intent(this, StockActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, STOCK_ACTIVITY);
        }
    }

    public void stockLogButtonPress(View view) {
        // Opens the stock log for the whole item. It is started without a result, so nothing is
        // merged back.
        Intent intent = new Intent(this, StockLogActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
