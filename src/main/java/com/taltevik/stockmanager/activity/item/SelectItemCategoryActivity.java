/*
 * Shows the categories passed in the "categoryItems" extra as a two-level list and returns the one
 * tapped. onCreate picks the top-level entries (id "0" or parent "0") and rebuilds each one's
 * subcategories from the entries whose parent is its id. It then flattens them so every top-level
 * entry is followed by its children; entries nested deeper than that do not appear. The tapped
 * CategoryItem goes back under "categoryItem" with RESULT_OK.
 */
package com.taltevik.stockmanager.activity.item;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taltevik.stockmanager.activity.BasicActivity;

import com.taltevik.stockmanager.R;
import com.taltevik.stockmanager.data.CategoryItem;

import java.util.ArrayList;

public class SelectItemCategoryActivity extends BasicActivity {

    private ListView categoryListView;
    private SelectItemCategoryListAdapter categoryListAdapter;

    private ArrayList<CategoryItem> categoryList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_item_category);

        Bundle extras = getIntent().getExtras();
        ArrayList<CategoryItem> categoryItems = (ArrayList<CategoryItem>)extras.getSerializable("categoryItems");

        ArrayList<CategoryItem> topCategoryItems = new ArrayList<>();
        for (CategoryItem categoryItem: categoryItems) {
            // The synthetic all-categories entry from SearchItemActivity has parent "0", so it is
            // picked here too.
            if (categoryItem.getCategoryId().equals("0") || categoryItem.getParentCategoryId().equals("0")) {
                topCategoryItems.add(categoryItem);
            }
        }

        for (CategoryItem topCategoryItem: topCategoryItems) {
            // Subcategories are rebuilt from empty, so the list holds only the children found in
            // this pass.
            topCategoryItem.getSubcategories().clear();

            for (CategoryItem categoryItem: categoryItems) {
                // The uncategorized entry "0" gets no children; otherwise every top-level entry,
                // whose parent is "0", would also be listed under it.
                if (!topCategoryItem.getCategoryId().equals("0"))
                    if (topCategoryItem.getCategoryId().equals(categoryItem.getParentCategoryId())) {
                        topCategoryItem.getSubcategories().add(categoryItem);
                    }
            }
        }

        // Example: top-level A (id 1) and B (id 2) plus C whose parent is 1 give the order A, C,
        // B.
        for (CategoryItem topCategoryItem: topCategoryItems) {
            categoryList.add(topCategoryItem);

            ArrayList<CategoryItem> subcategories = topCategoryItem.getSubcategories();
            categoryList.addAll(subcategories);
        }

        categoryListView = (ListView)findViewById(R.id.selectItemCategoryListView);
        categoryListAdapter = new SelectItemCategoryListAdapter(categoryList);
        categoryListView.setAdapter(categoryListAdapter);
        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (i < categoryList.size()) {
                    CategoryItem categoryItem = (CategoryItem)adapterView.getItemAtPosition(i);
                    Bundle b = new Bundle();
                    b.putSerializable("categoryItem", categoryItem);
                    Intent intent = new Intent();
                    intent.putExtras(b);
                    // The result is set before finish() so the caller's onActivityResult receives
                    // it.
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });

    }

    /**
     * Leaving this way sets no result, so the caller gets RESULT_CANCELED and keeps its current
     * selection.
     */
    public void backButtonPress(View view) {
        finish();
    }

    public class SelectItemCategoryListAdapter extends BaseAdapter {
        private ArrayList<CategoryItem> mList;

        public SelectItemCategoryListAdapter(ArrayList<CategoryItem> list) {
            mList = list;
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
            // Row ids are just positions.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call; the recycled view argument is not used.
            View v = getLayoutInflater().inflate(R.layout.listview_select_item_category_cell, viewGroup, false);

            TextView nameText = (TextView)v.findViewById(R.id.selectItemCategoryCellNameText);

            LinearLayout subcategoryView = (LinearLayout)v.findViewById(R.id.selectItemCategoryCellSubcategoryView);
            TextView subcategoryNameText = (TextView)v.findViewById(R.id.selectItemCategoryCellSubcategoryNameText);

            CategoryItem categoryItem = (CategoryItem)getItem(i);

            // A null or "0" parent gets the top-level name row and any other entry the subcategory
            // row; in both, id "0" shows the uncategorized label instead of its name.
            if (categoryItem.getParentCategoryId() == null || categoryItem.getParentCategoryId().equals("0")) {
                nameText.setVisibility(View.VISIBLE);
                subcategoryView.setVisibility(View.GONE);

                if (categoryItem.getCategoryId().equals("0")) {
                    nameText.setText(getString(R.string.search_item_uncategorized));
                } else {
                    nameText.setText(categoryItem.getCategoryName());
                }
            } else {
                nameText.setVisibility(View.GONE);
                subcategoryView.setVisibility(View.VISIBLE);

                if (categoryItem.getCategoryId().equals("0")) {
                    subcategoryNameText.setText(getString(R.string.search_item_uncategorized));
                } else {
                    subcategoryNameText.setText(categoryItem.getCategoryName());
                }
            }

            return v;
        }
    }

}
