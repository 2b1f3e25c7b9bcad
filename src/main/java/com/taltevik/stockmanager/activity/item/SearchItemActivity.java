/*
 * Browses a shop's items filtered by keyword and category, loading them in pages of ITEMS_PER_PAGE
 * as the list is scrolled. onCreate calls loadData, which fetches the categories from
 * "search_item/load" and puts a synthetic all-categories entry with id "-1" first. Only after that
 * does it run the first searchItems. Each searchItems call asks "search_item/search_items" for the
 * page at offset pageNo * ITEMS_PER_PAGE with the stored keywords and categoryId. It appends that
 * page to itemList, advances pageNo, decides hasMore and installs a scroll listener that requests
 * the next page at the bottom of the list. searchButtonPress resets the paging state and raises
 * searchNo so replies to an earlier search are dropped, while a category picked in
 * SelectItemCategoryActivity only updates categoryId and its label and takes effect on the next
 * search.
 */
package com.taltevik.stockmanager.activity.item;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltevik.stockmanager.AppGlobal;
import com.taltevik.stockmanager.ImageManager;
import com.taltevik.stockmanager.ItemListAdapter;
import com.taltevik.stockmanager.LoadingIndicatorHelper;
import com.taltevik.stockmanager.R;
import com.taltevik.stockmanager.ServiceAdapter;
import com.taltevik.stockmanager.activity.BasicActivity;
import com.taltevik.stockmanager.data.CategoryItem;
import com.taltevik.stockmanager.data.ItemItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchItemActivity extends BasicActivity {

    private static final int ACTIVITY_SELECT_CATEGORY = 350;
    private static final int ACTIVITY_ITEM = 351;

    /**
     * Page size, used as the request's count, as the offset step, and to judge whether a short
     * page means the end.
     */
    private static final int ITEMS_PER_PAGE = 20;

    private TextView categoryText;
    private EditText keywordEdit;
    private ListView itemListView;
    private ItemListAdapter itemListAdapter;

    private ArrayList<ItemItem> itemList = new ArrayList<>();

    /**
     * Null until loadData succeeds; categoryPress does nothing until then.
     */
    private ArrayList<CategoryItem> categories = null;

    /**
     * Copied from keywordEdit only in searchButtonPress, so later pages of one search use the same
     * keywords even if the field is edited; it is empty for the first search that loadData starts.
     */
    private String keywords = "";
    /**
     * "-1" is the all-categories entry and "0" the uncategorized one, as onActivityResult sets
     * them.
     */
    private String categoryId = "-1";

    /**
     * Pages received so far in the current search; the next request's offset is pageNo *
     * ITEMS_PER_PAGE.
     */
    private int pageNo = 0;
    /**
     * Total matching items as reported by the latest reply's "item_count".
     */
    private int itemCount = 0;
    /**
     * True from the moment searchItems sends a request until its reply is handled; it stops the
     * scroll listener from starting a second page request meanwhile.
     */
    private boolean loadingMore = false;
    private boolean hasMore = true;
    /**
     * Raised only by searchButtonPress, so every page request of one search shares a number and
     * only a new search makes pending replies stale.
     */
    private int searchNo = 0;

    /**
     * Footer shown under the list while more pages remain.
     */
    private View loadingListViewFooter;

    private LoadingIndicatorHelper loadingIndicatorHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_item);

        categoryText = (TextView)findViewById(R.id.searchItemCategoryText);
        itemListView = (ListView)findViewById(R.id.searchItemListView);
        loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);
        loadingIndicatorHelper = new LoadingIndicatorHelper(
                (RelativeLayout)findViewById(R.id.searchItemContentContainer), getLayoutInflater());
        keywordEdit = (EditText)findViewById(R.id.searchItemKeywordEdit);

        itemListAdapter = new ItemListAdapter(this, itemList);
        itemListView.setAdapter(itemListAdapter);
        itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (i < itemList.size()) {
                    ItemItem itemItem = (ItemItem)adapterView.getItemAtPosition(i);
                    Intent intent = new Intent(SearchItemActivity.this, ItemActivity.class);
                    Bundle b = new Bundle();
                    b.putString("itemId", itemItem.getItemId());
                    intent.putExtras(b);
                    startActivityForResult(intent, ACTIVITY_ITEM);
                }
            }
        });

        loadingIndicatorHelper.hideLoadingIndicator();

        keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchButtonPress(null);
                    return true;
                } else {
                    return false;
                }
            }
        });

        loadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ACTIVITY_SELECT_CATEGORY) {
            // 选择分类
            if (resultCode == Activity.RESULT_OK) {
                CategoryItem categoryItem = (CategoryItem)data.getExtras().getSerializable("categoryItem");
                // Id "0" is the uncategorized entry and gets its own label.
                if (categoryItem.getCategoryId().equals("0")) {
                    categoryId = "0";
                    categoryText.setText(getString(R.string.search_item_uncategorized));
                } else {
                    // The all-categories entry is recognized by its name, which loadData set to
                    // this same string, rather than by its id "-1".
                    if (categoryItem.getCategoryName().equals(getString(R.string.search_item_all_categories))) {
                        // 全部分类
                        categoryId = "-1";
                        categoryText.setText(getString(R.string.search_item_all_categories));
                    } else {
                        // Looks the chosen id up in categories and shows that entry's name; if
                        // none matches, the previous selection stays.
                        for (CategoryItem item: categories) {
                            if (categoryItem.getCategoryId().equals(item.getCategoryId())) {
                                categoryId = item.getCategoryId();
                                categoryText.setText(item.getCategoryName());
                            }
                        }
                    }
                }
            }
        } else if (requestCode == ACTIVITY_ITEM) {
            if (resultCode == Activity.RESULT_OK) {
                ItemItem updatedItem = (ItemItem)data.getExtras().getSerializable("itemItem");

                // set() keeps the list size, so replacing during the for-each does not break the
                // iteration.
                for (ItemItem itemItem: itemList) {
                    if (updatedItem.getItemId().equals(itemItem.getItemId())) {
                        itemList.set(itemList.indexOf(itemItem), updatedItem);
                    }
                }

                itemListAdapter.notifyDataSetChanged();

                refreshUI();
            }
        }
    }

    @Override
    public void onBackPressed() {
        ImageManager.getInstance().clearImageCache();
        finish();
    }

    /**
     * An empty list shows the no-items text through the loading indicator; otherwise the indicator
     * is hidden.
     */
    private void refreshUI() {
        if (itemList.size() > 0) {
            loadingIndicatorHelper.hideLoadingIndicator();
        } else {
            loadingIndicatorHelper.showLoadingIndicator(getString(R.string.search_item_no_items_created), false);
        }
    }

    private void loadData() {
        loadingIndicatorHelper.showLoadingIndicator();

        new ServiceAdapter("search_item/load", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject data) {
                if (status.equals("SUCCESS")) {
                    try {
                        JSONObject returnData = data.getJSONObject("return_data");

                        JSONArray categoryArray = returnData.getJSONArray("categories");

                        categories = new ArrayList<>();

                        // “全部分类”
                        CategoryItem allCategories = new CategoryItem();
                        allCategories.setCategoryId("-1");
                        allCategories.setCategoryName(getString(R.string.search_item_all_categories));
                        allCategories.setParentCategoryId("0");
                        allCategories.setPosition("0");
                        categories.add(allCategories);

                        for (int i = 0; i < categoryArray.length(); i++) {
                            CategoryItem categoryItem = new CategoryItem(categoryArray.getJSONObject(i));
                            categories.add(categoryItem);
                        }

                        // The first search waits for the categories; if loading fails, only a
                        // toast is shown and no search is started.
                        searchItems();
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                }
            }
        }).execute(
                new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId())
        );
    }

    private void searchItems() {
        // The scroll listener can fire many times near the bottom; this guard drops calls while a
        // page request is pending.
        if (loadingMore)
            return;

        loadingMore = true;
        // Not incremented here, so a page request belongs to the search that was current when it
        // was sent.
        final int thisSearchNo = searchNo;
        new ServiceAdapter("search_item/search_items", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject data) {
                if (thisSearchNo != searchNo) {
                    // answers a search that a newer one has replaced
                    return;
                }
                if (status.equals("SUCCESS")) {
                    try {
                        JSONObject returnData = data.getJSONObject("return_data");

                        itemCount = returnData.getInt("item_count");

                        JSONArray itemArray = returnData.getJSONArray("items");
                        for (int i = 0; i < itemArray.length(); i++) {
                            ItemItem itemItem = new ItemItem(itemArray.getJSONObject(i));
                            itemList.add(itemItem);
                        }

                        // Example with item_count 45: pages of 20, 20 and 5 leave itemList at 20,
                        // 40 and 45; hasMore is true, true, then false because 5 is below 20. With
                        // item_count 40, the second page ends it, since 40 is not below 40.
                        pageNo++;
                        hasMore = itemArray.length() >= ITEMS_PER_PAGE && itemList.size() < itemCount;

                        if (hasMore) {
                            // The footer is added only when none is present, so repeated pages do
                            // not stack footers.
                            if (itemListView.getFooterViewsCount() == 0) {
                                itemListView.addFooterView(loadingListViewFooter);
                            }
                        } else {
                            itemListView.removeFooterView(loadingListViewFooter);
                        }

                        if (itemCount > 0) {

                            // Re-installed after each successful page; it reads pageNo, hasMore,
                            // loadingMore and itemCount when it fires, so it always sees the
                            // current paging state.
                            itemListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(AbsListView absListView, int i) {}

                                @Override
                                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                    // Fires when the last visible position reaches the adapter's
                                    // total, which counts the footer when one is present.
                                    if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                                        if (!loadingMore && hasMore) {
                                            // E.g. with pageNo 2 and item_count 45, offset 40 is
                                            // below 45, so the third page is requested.
                                            if (pageNo * ITEMS_PER_PAGE < itemCount) {
                                                searchItems();
                                            }
                                        }
                                    }
                                }
                            });

                            loadingIndicatorHelper.hideLoadingIndicator();
                        } else {
                            // With an empty field, "-1" shows the no-items-created text and any
                            // other category the no-items-found text; with text, the message
                            // quotes the field's current content rather than the stored keywords.
                            if (TextUtils.isEmpty(keywordEdit.getText().toString())) {
                                if (categoryId.equals("-1")) {
                                    loadingIndicatorHelper.showStaticMessage(getString(R.string.search_item_no_items_created));
                                } else {
                                    loadingIndicatorHelper.showStaticMessage(getString(R.string.search_item_no_items_found));
                                }
                            } else {
                                loadingIndicatorHelper.showStaticMessage(getString(R.string.search_item_no_result_for) + " “" + keywordEdit.getText().toString() + "”");
                            }
                        }

                        itemListAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                }

                // Stale replies return before this line; searchButtonPress has already cleared the
                // flag for the new search, so it does not stay set.
                loadingMore = false;
            }
        }).execute(
                new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair("keywords", keywords),
                new Pair("category_id", categoryId),
                new Pair("offset", pageNo * ITEMS_PER_PAGE),
                new Pair("count", ITEMS_PER_PAGE)
        );
    }

    /**
     * The list passed on includes the synthetic all-categories entry built in loadData.
     */
    public void categoryPress(View view) {
        if (categories != null) {
            Intent intent = new Intent(this, SelectItemCategoryActivity.class);
            Bundle b = new Bundle();
            b.putSerializable("categoryItems", categories);
            intent.putExtras(b);

            startActivityForResult(intent, ACTIVITY_SELECT_CATEGORY);
        }
    }

    public void backButtonPress(View view) {
        ImageManager.getInstance().clearImageCache();
        finish();
    }

    /**
     * Paging is reset and searchNo raised before the request, so the new search starts at offset 0
     * and any pending reply of the previous search is ignored.
     */
    public void searchButtonPress(View view) {
        keywords = keywordEdit.getText().toString();

        itemList.clear();
        // The footer is removed up front; a reply adds it back only if more pages remain.
        itemListView.removeFooterView(loadingListViewFooter);

        pageNo = 0;
        itemCount = 0;
        searchNo++;
        // Cleared so searchItems runs even if a page request of the old search is still pending.
        loadingMore = false;
        hasMore = true;

        // Notifying now empties the visible list while the searching indicator is shown.
        itemListAdapter.notifyDataSetChanged();

        loadingIndicatorHelper.showLoadingIndicator(getString(R.string.searching), true);
        AppGlobal.dismissKeyboard(this, keywordEdit);

        searchItems();
    }
}
