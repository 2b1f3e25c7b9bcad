/*
 * Turns a list of items into list rows showing name, a SKU summary, a stock summary and a
 * thumbnail. The thumbnail comes from ImageManager's small-bitmap cache; on a miss a download
 * starts, and when it reports "SUCCESS" notifyDataSetChanged makes the list call getView again,
 * which asks the cache once more. The adapter keeps the list it is given, not a copy.
 */
package com.taltevik.stockmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltevik.stockmanager.data.ItemItem;
import com.taltevik.stockmanager.data.ItemVariationItem;

import java.util.ArrayList;

public class ItemListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<ItemItem> mList;


    public ItemListAdapter(Context context, ArrayList<ItemItem> list) {
        this.context = context;
        this.mList = list;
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
        // Row ids are just positions, so they change when the list order changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.listview_item_cell, viewGroup, false);
        ImageView thumbnailImageView = (ImageView) itemView.findViewById(R.id.itemCellThumbnailImageView);
        TextView nameText = (TextView) itemView.findViewById(R.id.itemCellNameText);
        TextView skuText = (TextView) itemView.findViewById(R.id.itemCellSKUText);
        TextView stockText = (TextView) itemView.findViewById(R.id.itemCellStockText);
        ItemItem item = (ItemItem) getItem(i);

        nameText.setText(item.getItemName());
        skuText.setText(getSKUDisplayText(item));
        stockText.setText(getStockDisplayText(item));

        thumbnailImageView.setImageDrawable(null);
        // Items without a thumbnail keep the blank image set above.
        if (!TextUtils.isEmpty(item.getThumbnail())) {
            Bitmap image = ImageManager.getInstance().localShopImageBitmapSmallWithCache(item.getThumbnail());
            if (image == null) {
                ImageManager.getInstance().downloadItemImage(item.getThumbnail(), new ImageManager.Listener() {
                    @Override
                    public void onComplete(String status) {
                        if (status.equals("SUCCESS")) {
                            // Redraws every visible row rather than the one cell, since the row
                            // view may be showing a different item by the time the download ends.
                            notifyDataSetChanged();
                        }
                    }
                });
            } else {
                thumbnailImageView.setImageBitmap(image);
            }
        }

        return itemView;
    }

    // The item's SKU, else its one variation SKU, else "multiple SKUs"
    private String getSKUDisplayText(ItemItem item) {
        // Walks the variations, ignoring empty SKUs and ones equal to the current SKU: with no
        // item SKU and variations "A", "A", "" the result is "A"; with "A" then "B", or item SKU
        // "X" and a variation "Y", it is the multiple-SKUs text.
        String sku = item.getSku() == null ? "" : item.getSku();
        for (ItemVariationItem variation : item.getItemVariations()) {
            if (!TextUtils.isEmpty(variation.getSku()) && !variation.getSku().equals(sku)) {
                if (sku.equals("")) {
                    sku = variation.getSku();
                } else {
                    return context.getString(R.string.item_list_adapter_multiple_skus);
                }
            }
        }
        return sku;
    }

    // The item's stock, or the lowest-highest stock of its variations
    private String getStockDisplayText(ItemItem item) {
        if (item.getItemVariations().size() > 0) {
            // Starting both bounds at the first variation's stock, not at 0, keeps an all-positive
            // list from reporting 0 as its minimum.
            double minStock = item.getItemVariations().get(0).getStock();
            double maxStock = minStock;
            for (ItemVariationItem variation : item.getItemVariations()) {
                minStock = Math.min(minStock, variation.getStock());
                maxStock = Math.max(maxStock, variation.getStock());
            }
            if (minStock == maxStock) {
                return AppGlobal.getLocalizedStringFromDouble(minStock, 3);
            }
            // E.g. stocks 2, 5.5 and 3 give "2-5.5", or "2-5,5" when the shop's point is ",";
            // equal stocks give a single number.
            return AppGlobal.getLocalizedStringFromDouble(minStock, 3) + "-" + AppGlobal.getLocalizedStringFromDouble(maxStock, 3);
        }
        return AppGlobal.getLocalizedStringFromDouble(item.getStock(), 3);
    }

}
