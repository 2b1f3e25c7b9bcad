/*
 * Lets the user pick which shop the app works in. On creation it requests the shop list from the
 * service and fills three shared collections from the reply: the shops, their subscriptions and
 * per-shop number formatting. It then binds the shops to a list. Each cell is drawn greyed or
 * normal by checking the subscription collection. Tapping a cell whose shop has a valid enterprise
 * subscription or trial writes the shop and its formatting into the AppGlobal singleton and closes
 * the screen. Each exit the screen handles reports RESULT_OK, whether or not the shop changed.
 */
package com.taltevik.stockmanager.activity.shop;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.taltevik.stockmanager.AppGlobal;
import com.taltevik.stockmanager.LoadingIndicatorHelper;
import com.taltevik.stockmanager.R;
import com.taltevik.stockmanager.ServiceAdapter;
import com.taltevik.stockmanager.activity.BasicActivity;
import com.taltevik.stockmanager.data.ShopItem;
import com.taltevik.stockmanager.data.ShopSubscriptionItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeShopActivity extends BasicActivity
{
    /**
     * Covers the content container with a loading state, a static message or nothing; it is
     * created in onCreate before loadShops uses it.
     */
    private LoadingIndicatorHelper loadingIndicatorHelper;

    /**
     * Every shop from the reply in server order, including any entry with id "-1"; the adapter
     * wraps this same list, so positions in it match cell positions.
     */
    private ArrayList<ShopItem> shopList = new ArrayList<ShopItem>();
    /**
     * Holds subscriptions only for shops whose id is not "-1"; checkShopValidSubscription looks
     * them up by shop id, not by position.
     */
    private ArrayList<ShopSubscriptionItem> shopSubscriptionList = new ArrayList<ShopSubscriptionItem>();
    private ListView shopListView;
    private ShopListAdapter shopListAdapter;
    /**
     * Per-shop formatting keyed as shop id plus suffix, e.g. shop "12" gives keys
     * "12_DECIMAL_POINT" and "12_CURRENCY_SYMBOL_BEFORE_AMOUNT"; entries with id "-1" get none.
     */
    private HashMap<String, String> localizations = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_shop);

        shopListView = (ListView) findViewById(R.id.changeShopListView);
        loadingIndicatorHelper = new LoadingIndicatorHelper(
                (RelativeLayout) findViewById(R.id.changeShopContentContainer),
                getLayoutInflater()
        );

        loadShops();
    }

    /**
     * System back also returns RESULT_OK, so the caller cannot tell from the result code whether a
     * new shop was chosen.
     */
    @Override
    public void onBackPressed()
    {
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    private void loadShops()
    {
        // Detaches any adapter so the list shows nothing while the request runs.
        shopListView.setAdapter(null);

        loadingIndicatorHelper.showLoadingIndicator();
        new ServiceAdapter("change_shop/get_shops", true, new ServiceAdapter.Listener()
        {
            @Override
            public void onComplete(String status, JSONObject ret)
            {
                // Any status other than SUCCESS, or any exception while parsing, leaves the list
                // without an adapter and shows the failure message instead.
                if (status.equals("SUCCESS"))
                {
                    try
                    {
                        JSONArray shops = ret.getJSONArray("return_data");
                        for (int i = 0; i < shops.length(); i++)
                        {
                            ShopItem shopItem = new ShopItem(shops.getJSONObject(i));
                            shopList.add(shopItem);

                            // Entries with id "-1" are listed, but their subscription and
                            // formatting fields are never read, so checkShopValidSubscription
                            // finds nothing for them and they are drawn disabled and cannot be
                            // chosen.
                            if (!shopItem.getShopId().equals("-1"))
                            {
                                ShopSubscriptionItem shopSubscriptionItem = new ShopSubscriptionItem(shops.getJSONObject(i).getJSONObject("subscription"));
                                shopSubscriptionList.add(shopSubscriptionItem);

                                localizations.put(shopItem.getShopId()+"_DECIMAL_POINT", shops.getJSONObject(i).getString("decimal_point"));
                                localizations.put(shopItem.getShopId()+"_CURRENCY_SYMBOL_BEFORE_AMOUNT", shops.getJSONObject(i).getString("currency_symbol_before_amount"));
                            }
                        }

                        // An empty return_data array counts as a failure too: the list is hidden
                        // and the same message is shown.
                        if (shopList.size() == 0)
                        {
                            shopListView.setVisibility(View.GONE);
                            loadingIndicatorHelper.showStaticMessage(getString(R.string.failed_to_load));
                        }
                        else
                        {
                            shopListAdapter = new ShopListAdapter(shopList);
                            shopListView.setAdapter(shopListAdapter);
                            shopListView.setVisibility(View.VISIBLE);
                            loadingIndicatorHelper.hideLoadingIndicator();
                        }
                    }
                    catch(Exception e)
                    {
                        loadingIndicatorHelper.showStaticMessage(getString(R.string.failed_to_load));
                        return;
                    }
                }
                else
                {
                    loadingIndicatorHelper.showStaticMessage(getString(R.string.failed_to_load));
                    return;
                }
            }
        }).execute();
    }

    /**
     * Binds shopList to cells; positions are indices into that list, and an item's id is just its
     * position.
     */
    public class ShopListAdapter extends BaseAdapter
    {
        private ArrayList<ShopItem> mList;

        public ShopListAdapter(ArrayList<ShopItem> list)
        {
            mList = list;
        }

        @Override
        public int getCount()
        {
            return mList.size();
        }

        @Override
        public Object getItem(int pos)
        {
            return mList.get(pos);
        }

        @Override
        public long getItemId(int pos)
        {
            return pos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Inflates a new cell on every call instead of reusing convertView, so the click
            // listener and position tag set below always belong to this call.
            View view = getLayoutInflater().inflate(R.layout.listview_shop_cell, parent, false);

            view.setTag(position);
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The tag carries the cell's position, which indexes shopList directly because
                    // it is the same list the adapter wraps.
                    int pos = (Integer) v.getTag();
                    ShopItem selectedShop = shopList.get(pos);

                    if (checkShopValidSubscription(selectedShop.getShopId()))
                    {
                        // Shop, decimal point and currency-symbol placement are written to
                        // AppGlobal together, the last two read from localizations under the keys
                        // built in loadShops.
                        AppGlobal.getInstance().setShop(selectedShop);
                        AppGlobal.getInstance().setDecimalPoint(localizations.get(selectedShop.getShopId()+"_DECIMAL_POINT"));
                        AppGlobal.getInstance().setCurrencySymbolBeforeAmount(localizations.get(selectedShop.getShopId()+"_CURRENCY_SYMBOL_BEFORE_AMOUNT"));
                        setResult(RESULT_OK);
                        finish();
                    }
                    else
                    {
                        Toast.makeText(ChangeShopActivity.this.getApplicationContext(), getString(R.string.change_shop_has_no_valid_subscription), Toast.LENGTH_LONG).show();
                    }
                }
            });

            TextView cellNameText = (TextView) view.findViewById(R.id.shopCellNameText);
            TextView cellCodeText = (TextView) view.findViewById(R.id.shopCellCodeText);
            ImageView cellTickImage = (ImageView) view.findViewById(R.id.shopCellTickImageView);

            ShopItem shop = (ShopItem)getItem(position);
            // Uses the same eligibility test as the click handler, so the greyed cells are exactly
            // the ones that show a toast when tapped.
            if (checkShopValidSubscription(shop.getShopId()))
            {
                cellNameText.setTextColor(ContextCompat.getColor(ChangeShopActivity.this, R.color.colorAppDarkText));
                cellCodeText.setTextColor(ContextCompat.getColor(ChangeShopActivity.this, R.color.colorAppLightText));
            }
            else
            {
                cellNameText.setTextColor(ContextCompat.getColor(ChangeShopActivity.this, R.color.colorAppDisabledText));
                cellCodeText.setTextColor(ContextCompat.getColor(ChangeShopActivity.this, R.color.colorAppDisabledText));
            }
            cellNameText.setText(shop.getShopName());
            cellCodeText.setText(getString(R.string.change_shop_code)+": "+shop.getShopCode());

            // Needs AppGlobal to hold a shop already, since getShopId is called on it; the tick
            // marks that current shop.
            if (AppGlobal.getInstance().getShop().getShopId().equals(shop.getShopId()))
                cellTickImage.setVisibility(View.VISIBLE);
            else
                cellTickImage.setVisibility(View.GONE);

            // The user's default shop gets a suffix, so the code line reads like "<code label>: A1
            // (<default label>)".
            if (shop.getShopId().equals(AppGlobal.getInstance().getUser().getDefaultShopId()))
                cellCodeText.setText(cellCodeText.getText()+"  ("+getString(R.string.change_shop_default_shop)+")");

            return view;
        }
    }

    // Uses the first real subscription entry belonging to the shop
    private boolean checkShopValidSubscription(String shopId)
    {
        // Entries with subscription id "-1" are skipped, so a shop with only such entries, or with
        // no entry at all, falls through to false. Either a valid enterprise subscription or a
        // valid enterprise trial qualifies.
        Iterator<ShopSubscriptionItem> iterator = shopSubscriptionList.iterator();
        while (iterator.hasNext())
        {
            ShopSubscriptionItem shopSubscriptionItem = iterator.next();
            if (shopSubscriptionItem.getShopSubscriptionId().equals("-1"))
                continue;
            if (shopSubscriptionItem.getShopId().equals(shopId))
            {
                return (AppGlobal.shopHasEnterpriseValidSubscription(shopSubscriptionItem) ||
                        AppGlobal.shopHasEnterpriseValidTrial(shopSubscriptionItem));
            }
        }

        return false;
    }

    public void backButtonPress(View view)
    {
        // Returns the same RESULT_OK as the system back path in onBackPressed.
        setResult(RESULT_OK);
        finish();
    }
}
