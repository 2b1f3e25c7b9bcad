/*
 * Fills a list with an item's variations: each row shows the variation's value and one detail
 * chosen by the mode, either the SKU with a "not set" hint when it is empty, or the stock
 * formatted to at most three decimals. The list is read on every call, so its size and contents
 * decide the rows.
 */
package com.taltevik.stockmanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltevik.stockmanager.data.ItemVariationItem;

import java.util.ArrayList;

public class ItemVariationListAdapter extends BaseAdapter {
    // MODE_SKU shows the SKU, any other mode (MODE_STOCK) the stock
    public static final int MODE_STOCK = 469;
    public static final int MODE_SKU = 718;

    private Context context;
    /**
     * Kept as passed; getCount and getItem read it directly each time.
     */
    private ArrayList<ItemVariationItem> mList;
    private int mode;


    public ItemVariationListAdapter(Context context, ArrayList<ItemVariationItem> list, int mode) {
        this.context = context;
        this.mList = list;
        this.mode = mode;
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
        // The id is just the position.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call and the passed view is not reused, so each row
        // starts from the layout's defaults.
        View variationView = LayoutInflater.from(context).inflate(R.layout.listview_item_variation_cell, viewGroup, false);
        TextView valueText = (TextView) variationView.findViewById(R.id.itemVariationCellValueText);
        TextView detailLabelText = (TextView) variationView.findViewById(R.id.itemVariationCellDetailLabelText);
        TextView detailText = (TextView) variationView.findViewById(R.id.itemVariationCellDetailText);
        ItemVariationItem variation = (ItemVariationItem) getItem(i);

        valueText.setText(variation.getVariationValue());

        if (mode == MODE_SKU) {
            detailLabelText.setText(context.getString(R.string.item_variation_list_adapter_sku));
            // A null SKU becomes an empty text so the hint shows in its place.
            detailText.setText(variation.getSku() == null ? "" : variation.getSku());
            detailText.setHint(context.getString(R.string.item_variation_list_adapter_not_set));
        } else {
            detailLabelText.setText(context.getString(R.string.item_variation_list_adapter_stock));
            // At most three decimals with trailing zeros dropped and the shop's decimal point:
            // 12.0 shows "12", and 2.5 with "," as the point shows "2,5".
            detailText.setText(AppGlobal.getLocalizedStringFromDouble(variation.getStock(), 3));
        }

        return variationView;
    }

}
