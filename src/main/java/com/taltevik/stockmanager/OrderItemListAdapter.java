/*
 * Backs a list view of order items, inflating one cell per row. Each cell shows name, variation
 * and SKU text, and each of these is hidden when it is empty. The last field is a quantity line
 * built from a map of per-status quantities. getCount and getItem read the stored list directly,
 * so the adapter reflects whatever that list holds when the view asks.
 */
package com.taltevik.stockmanager;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltevik.stockmanager.data.OrderItemItem;

import java.util.ArrayList;
import java.util.Map;

public class OrderItemListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<OrderItemItem> mList;


    /**
     * The context must be an Activity, because getView casts it to reach the layout inflater.
     */
    public OrderItemListAdapter(Context context, ArrayList<OrderItemItem> list) {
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

    /**
     * The row position doubles as the id, so an item's id changes if items before it are added or
     * removed.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View orderItemView = ((Activity)context).getLayoutInflater().inflate(R.layout.listview_order_item_cell, viewGroup, false);
        TextView itemNameText = (TextView) orderItemView.findViewById(R.id.orderItemCellItemNameText);
        TextView itemVariationText = (TextView) orderItemView.findViewById(R.id.orderItemCellItemVariationText);
        TextView itemSKUText = (TextView) orderItemView.findViewById(R.id.orderItemCellItemSKUText);
        TextView itemQtyText = (TextView) orderItemView.findViewById(R.id.orderItemCellItemQtyText);
        OrderItemItem item = (OrderItemItem) getItem(i);

        // TextUtils.isEmpty treats null and "" alike, so a missing field is GONE and a present one
        // is made VISIBLE explicitly.
        if (TextUtils.isEmpty(item.getItemName())) {
            itemNameText.setVisibility(View.GONE);
        } else {
            itemNameText.setVisibility(View.VISIBLE);
            itemNameText.setText(item.getItemName());
        }

        if (TextUtils.isEmpty(item.getItemVariation())) {
            itemVariationText.setVisibility(View.GONE);
        } else {
            itemVariationText.setVisibility(View.VISIBLE);
            itemVariationText.setText(item.getItemVariation());
        }

        if (TextUtils.isEmpty(item.getSku())) {
            itemSKUText.setVisibility(View.GONE);
        } else {
            itemSKUText.setVisibility(View.VISIBLE);
            itemSKUText.setText(item.getSku());
        }

        itemQtyText.setText(getItemQtyDisplayText(item.getItemQuantity()));

        return orderItemView;
    }

    /**
     * Checks PLACED, UNPAID and PAID in that fixed order, casting each present value to Double and
     * formatting it with AppGlobal.getLocalizedStringFromDouble and 3 as its second argument. Each
     * non-empty result appends its status label, a space, the quantity and three spaces. For
     * example, a map holding only PLACED and PAID yields the placed label and quantity, three
     * spaces, then the paid label and quantity. An empty map gives "".
     */
    private String getItemQtyDisplayText(Map<String, Object> itemQty) {
        String qtyDisplayText = "";

        if (itemQty.containsKey("PLACED")) {
            String qty = AppGlobal.getLocalizedStringFromDouble((Double) itemQty.get("PLACED"), 3);
            if (qty != null && !qty.equals("")) {
                qtyDisplayText += context.getString(R.string.order_status_placed) + " " + qty;
                qtyDisplayText += "   ";
            }
        }

        if (itemQty.containsKey("UNPAID")) {
            String qty = AppGlobal.getLocalizedStringFromDouble((Double) itemQty.get("UNPAID"), 3);
            if (qty != null && !qty.equals("")) {
                qtyDisplayText += context.getString(R.string.order_status_unpaid) + " " + qty;
                qtyDisplayText += "   ";
            }
        }

        if (itemQty.containsKey("PAID")) {
            String qty = AppGlobal.getLocalizedStringFromDouble((Double) itemQty.get("PAID"), 3);
            if (qty != null && !qty.equals("")) {
                qtyDisplayText += context.getString(R.string.order_status_paid) + " " + qty;
                qtyDisplayText += "   ";
            }
        }

        // trim removes the three-space separator left after the last status.
        return qtyDisplayText.trim();
    }

}
