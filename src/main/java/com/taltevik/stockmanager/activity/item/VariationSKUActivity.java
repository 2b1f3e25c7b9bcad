/*
 * Shows an item's own SKU in a list header above its variations' SKUs, and sends each edit to
 * SKUActivity as an item-level, single-variation or bulk change. The item arrives as a serialized
 * intent extra, and its variation list feeds the adapter. onActivityResult merges returned SKUs
 * into that same item, matching variations by id, then refreshes the list. Each launch passes the
 * current item plus an "update" mode, and the result's "update" value picks the merge branch.
 * Leaving by either back path returns the whole item, changed or not, with RESULT_OK.
 */
package com.taltevik.stockmanager.activity.item;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltevik.stockmanager.ItemVariationListAdapter;
import com.taltevik.stockmanager.R;
import com.taltevik.stockmanager.activity.BasicActivity;
import com.taltevik.stockmanager.data.ItemItem;
import com.taltevik.stockmanager.data.ItemVariationItem;

public class VariationSKUActivity extends BasicActivity {
    /**
     * Item received from the caller; every merge writes into it, and it is what gets handed back
     * on exit.
     */
    private ItemItem itemItem;
    private ListView variationListView;
    private ItemVariationListAdapter variationListAdapter;
    private TextView itemSKUText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_variation_s_k_u);

        // The launching intent must carry extras holding "itemItem"; with no extras getExtras()
        // returns null and this line throws.
        itemItem = (ItemItem)getIntent().getExtras().getSerializable("itemItem");

        variationListView = (ListView)findViewById(R.id.variationSKUListView);
        // The header is added before setAdapter, the order older ListView versions require for
        // header views.
        View itemHeaderView  = getLayoutInflater().inflate(R.layout.listview_variation_sku_header, null);
        variationListView.addHeaderView(itemHeaderView);
        itemSKUText = (TextView)itemHeaderView.findViewById(R.id.variationSKUHeaderValueText);

        // The adapter is built from the variation list that onActivityResult later updates in
        // place, and notifyDataSetChanged then redraws it.
        variationListAdapter = new ItemVariationListAdapter(this, itemItem.getItemVariations(), ItemVariationListAdapter.MODE_SKU);
        variationListView.setAdapter(variationListAdapter);
        variationListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // getItemAtPosition goes through the header-wrapped adapter, so position 1 is the
                // first variation because position 0 is the header.
                ItemVariationItem variationItem = (ItemVariationItem)parent.getItemAtPosition(position);
                Intent intent = new Intent(VariationSKUActivity.this, SKUActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("update", SKUActivity.UPDATE_VARIATION);
                bundle.putSerializable("itemItem", itemItem);
                bundle.putSerializable("variationItem", variationItem);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });

        // The header is not driven by the adapter, so this text changes only here and in the
        // UPDATE_ITEM branch.
        itemSKUText.setText(itemItem.getSku());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK leaves itemItem untouched and skips the refresh; on OK,
        // data and its extras are read without a null check.
        if (resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            int action = bundle.getInt("update");
            // Bulk results are merged by comparing every local variation with every returned one
            // by id. For example, with local ids A, B, C and returned A, C, B keeps its old SKU.
            if ( action == SKUActivity.UPDATE_BULK ) {
                ItemItem item = (ItemItem) bundle.getSerializable("itemItem");
                for ( ItemVariationItem variationItem : itemItem.getItemVariations() ) {
                    for (ItemVariationItem updatedVariationItem : item.getItemVariations() ) {
                        if (variationItem.getItemVariationId().equals(updatedVariationItem.getItemVariationId())) {
                            variationItem.setSku(updatedVariationItem.getSku());
                        }
                    }
                }
            } else if ( action == SKUActivity.UPDATE_ITEM ) {
                ItemItem item = (ItemItem) bundle.getSerializable("itemItem");
                // Only the SKU is copied from the returned item; its variations are ignored in
                // this branch.
                itemItem.setSku(item.getSku());
                // The header is set by hand because notifyDataSetChanged below refreshes only the
                // variation rows.
                itemSKUText.setText(item.getSku());
            } else if ( action == SKUActivity.UPDATE_VARIATION ) {
                // The returned variation's SKU goes to every local variation with the same id.
                ItemVariationItem item = (ItemVariationItem)bundle.getSerializable("variationItem");
                for ( ItemVariationItem variationItem : itemItem.getItemVariations()) {
                    if (variationItem.getItemVariationId().equals(item.getItemVariationId())) {
                        variationItem.setSku(item.getSku());
                    }
                }
            }
            // Runs after any OK result, including one whose mode matched none of the branches.
            variationListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is set even when nothing was edited, so the caller always gets the current
        // item back.
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Gives the same result as onBackPressed, for the on-screen back control.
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
     * Opens SKUActivity in UPDATE_ITEM mode to edit the item's own SKU; the result is merged in
     * onActivityResult.
     */
    public void itemSkuMainPress(View view) {
        Intent intent = new Intent(this, SKUActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("update", SKUActivity.UPDATE_ITEM);
        bundle.putSerializable("itemItem", itemItem);
        intent.putExtras(bundle);
        startActivityForResult(intent, 0);
    }

    /**
     * Opens SKUActivity in UPDATE_BULK mode with the whole item; the returned variations are
     * merged by id.
     */
    public void bulkUpdateButtonPress(View view) {
        Intent intent = new Intent(this, SKUActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("update", SKUActivity.UPDATE_BULK);
        bundle.putSerializable("itemItem", itemItem);
        intent.putExtras(bundle);
        startActivityForResult(intent, 0);
    }
}
