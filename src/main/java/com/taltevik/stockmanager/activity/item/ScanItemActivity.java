/*
 * Looks up shop items by SKU and lists the matches, with the SKU either typed (keyboard search
 * action or search button) or returned from ScannerActivity. searchItems sends the shop id and the
 * current text of keywordEdit to "scan_item/search_items_by_sku" and refills itemList, which the
 * adapter displays. refreshUI then shows either the list or a no-result message. Each search takes
 * a new searchNo, so replies to older searches are dropped. Tapping a row opens ItemActivity for
 * that item id, and an updated item it hands back replaces the matching row.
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
import com.taltevik.stockmanager.activity.ScannerActivity;
import com.taltevik.stockmanager.data.ItemItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScanItemActivity extends BasicActivity {

    /**
     * Request codes that onActivityResult uses to tell the item screen's result from the
     * scanner's; they only need to differ from each other.
     */
    private static final int ACTIVITY_ITEM = 351;
    private static final int ACTIVITY_SCAN = 872;

    private EditText keywordEdit;
    private ListView itemListView;
    private ItemListAdapter itemListAdapter;

    /**
     * The adapter is built over this same list instance, so rows change by mutating it and calling
     * notifyDataSetChanged; assigning a new list would leave the adapter showing the old one.
     */
    private ArrayList<ItemItem> itemList = new ArrayList<>();

    private LoadingIndicatorHelper loadingIndicatorHelper;

    /**
     * Raised by each searchItems call; a reply whose captured number no longer matches is ignored.
     */
    private int searchNo = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_item);

        itemListView = (ListView)findViewById(R.id.scanItemListView);
        loadingIndicatorHelper = new LoadingIndicatorHelper(
                (RelativeLayout)findViewById(R.id.scanItemContentContainer), getLayoutInflater());
        keywordEdit = (EditText)findViewById(R.id.scanItemKeywordEdit);

        itemListAdapter = new ItemListAdapter(this, itemList);
        itemListView.setAdapter(itemListAdapter);
        itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions past the end of itemList are ignored, so only item rows open
                // ItemActivity.
                if (i < itemList.size()) {
                    ItemItem itemItem = (ItemItem)adapterView.getItemAtPosition(i);
                    Intent intent = new Intent(ScanItemActivity.this, ItemActivity.class);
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
                // Only the keyboard's search action starts a search and is consumed; other actions
                // return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchButtonPress(null);
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Before any search the list area shows the prompt to scan or enter a SKU.
        loadingIndicatorHelper.showStaticMessage(getString(R.string.scan_item_please_scan_enter_item_sku));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ACTIVITY_ITEM) {
            if (resultCode == Activity.RESULT_OK) {
                ItemItem updatedItem = (ItemItem)data.getExtras().getSerializable("itemItem");

                // set() replaces an element without changing the list's size, so the for-each loop
                // goes on without a ConcurrentModificationException.
                for (ItemItem itemItem: itemList) {
                    if (updatedItem.getItemId().equals(itemItem.getItemId())) {
                        itemList.set(itemList.indexOf(itemItem), updatedItem);
                    }
                }

                itemListAdapter.notifyDataSetChanged();

                refreshUI();
            }
        } else if (requestCode == ACTIVITY_SCAN) {
            if (resultCode == Activity.RESULT_OK) {
                // The scanned text is written into keywordEdit because searchItems reads the SKU
                // from there; unlike searchButtonPress, this path checks neither for empty text
                // nor for a pending search.
                String scanResult = data.getStringExtra("scan_result");
                keywordEdit.setText(scanResult);

                itemList.clear();
                loadingIndicatorHelper.showLoadingIndicator(getString(R.string.searching), true);
                AppGlobal.dismissKeyboard(this, keywordEdit);
                searchItems();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The image cache is cleared before leaving; back is handled by finish() without calling
        // super.
        ImageManager.getInstance().clearImageCache();
        finish();
    }

    /**
     * With no rows the list is hidden and the message quotes the searched text, e.g. a search for
     * ABC shows the no-result text followed by “ABC”.
     */
    private void refreshUI() {
        if (itemList.size() > 0) {
            itemListView.setVisibility(View.VISIBLE);
            loadingIndicatorHelper.hideLoadingIndicator();
        } else {
            itemListView.setVisibility(View.GONE);
            loadingIndicatorHelper.showStaticMessage(getString(R.string.scan_item_no_result_for) + " “" + keywordEdit.getText().toString() + "”");
        }
    }

    private void searchItems() {
        itemListView.setVisibility(View.GONE);
        loadingIndicatorHelper.showLoadingIndicator(getString(R.string.searching), true);

        itemList.clear();

        // While disabled, the field also makes searchButtonPress ignore presses until the reply
        // arrives.
        keywordEdit.setEnabled(false);

        // Example: a first search gets 1; if a second starts before the first answers, searchNo
        // becomes 2 and the first reply is discarded below.
        final int thisSearchNo = ++searchNo;
        // The SKU sent is the field's text at the moment the request is built.
        new ServiceAdapter("scan_item/search_items_by_sku", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject data) {
                if (thisSearchNo != searchNo) {
                    // answers a search that a newer one has replaced
                    return;
                }
                // Only the status "SUCCESS" is parsed; any other status or a parse exception shows
                // the load-failure toast and hides the indicator.
                if (status.equals("SUCCESS")) {
                    try {
                        JSONObject returnData = data.getJSONObject("return_data");

                        JSONArray itemArray = returnData.getJSONArray("items");
                        for (int i = 0; i < itemArray.length(); i++) {
                            ItemItem itemItem = new ItemItem(itemArray.getJSONObject(i));
                            itemList.add(itemItem);
                        }

                        itemListAdapter.notifyDataSetChanged();

                        refreshUI();
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                        loadingIndicatorHelper.hideLoadingIndicator();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                    loadingIndicatorHelper.hideLoadingIndicator();
                }

                keywordEdit.setEnabled(true);
            }
        }).execute(
                new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair("sku", keywordEdit.getText().toString())
        );
    }

    public void backButtonPress(View view) {
        ImageManager.getInstance().clearImageCache();
        finish();
    }

    /**
     * Presses while a search is pending (field disabled) do nothing; an empty field gets the
     * prompt toast instead of a request.
     */
    public void searchButtonPress(View view) {
        if (keywordEdit.isEnabled()) {
            if (TextUtils.isEmpty(keywordEdit.getText().toString())) {
                Toast.makeText(getApplicationContext(), getString(R.string.scan_item_please_scan_enter_item_sku), Toast.LENGTH_LONG).show();
            } else {
                searchItems();
            }
        }
    }

    /**
     * The scanner's answer comes back in onActivityResult under ACTIVITY_SCAN as the "scan_result"
     * extra.
     */
    public void scanButtonPress(View view) {
        Intent intent = new Intent(this, ScannerActivity.class);
        startActivityForResult(intent, ACTIVITY_SCAN);
    }
}
