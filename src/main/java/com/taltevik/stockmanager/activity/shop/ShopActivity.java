/*
 * Shows the current shop from AppGlobal (its name, its stock mode and whether it is the user's
 * default) and lets the user make it the default. The default-shop button opens a one-off context
 * menu. Choosing the set option updates the user's default in AppGlobal straight away and sends it
 * to the service. If the service does not report SUCCESS, the change is rolled back and a toast is
 * shown. refreshUI redraws all three fields from AppGlobal after each change.
 */
package com.taltevik.stockmanager.activity.shop;

import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.taltevik.stockmanager.AppGlobal;
import com.taltevik.stockmanager.R;
import com.taltevik.stockmanager.ServiceAdapter;
import com.taltevik.stockmanager.activity.BasicActivity;

import org.json.JSONObject;

public class ShopActivity extends BasicActivity
{
    private ProgressBar loadingProgressBar;
    private ImageButton backButton;
    private TextView nameText;
    private TextView stockText;
    private TextView defaultShopLabel;
    private TextView defaultShopText;

    /**
     * Marker compared against showingMenu to decide which items the context menu builds;
     * showingMenu starts at 0, so no items are added until defaultShopButtonPress sets it.
     */
    private static final int MENU_DEFAULT_SHOP = 973;
    private int showingMenu = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);

        loadingProgressBar = (ProgressBar) findViewById(R.id.shopProgressBar);
        backButton = (ImageButton) findViewById(R.id.shopBackButton);
        nameText = (TextView) findViewById(R.id.shopNameText);
        stockText = (TextView) findViewById(R.id.shopStockText);
        defaultShopLabel = (TextView) findViewById(R.id.shopDefaultShopLabel);
        defaultShopText = (TextView) findViewById(R.id.shopDefaultShopText);

        refreshUI();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (showingMenu == MENU_DEFAULT_SHOP)
        {
            // Both items share the view's id, so onContextItemSelected tells them apart by title.
            menu.add(0, v.getId(), 0, getString(R.string.store_set_as_default_shop));
            menu.add(0, v.getId(), 0, getString(R.string.cancel));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        super.onContextItemSelected(item);

        // Cancel returns false to let the menu event pass on; every other path returns true.
        if (item.getTitle().equals(getString(R.string.cancel)))
            return false;
        else
        {
            if (showingMenu == MENU_DEFAULT_SHOP)
            {
                if (item.getTitle().equals(getString(R.string.store_set_as_default_shop)))
                {
                    // Updates the default optimistically; the old id is kept in a final local so
                    // the listener can restore it.
                    final String previousDefaultShopId = AppGlobal.getInstance().getUser().getDefaultShopId();
                    AppGlobal.getInstance().getUser().setDefaultShopId(AppGlobal.getInstance().getShop().getShopId());

                    loadingProgressBar.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.GONE);
                    new ServiceAdapter("shop/update_default_shop", true, new ServiceAdapter.Listener()
                    {
                        @Override
                        public void onComplete(String status, JSONObject ret)
                        {
                            // Progress and the back button are restored whatever the status; only
                            // a non-SUCCESS status undoes the change.
                            loadingProgressBar.setVisibility(View.GONE);
                            backButton.setVisibility(View.VISIBLE);
                            if (!status.equals("SUCCESS"))
                            {
                                AppGlobal.getInstance().getUser().setDefaultShopId(previousDefaultShopId);
                                refreshUI();
                                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_update), Toast.LENGTH_LONG).show();
                            }
                        }
                    }).execute(
                            Pair.create("shop_id", AppGlobal.getInstance().getShop().getShopId())
                    );

                    // Redraws right after the request is started, so the screen shows the new
                    // default; a later failure redraws again with the old one.
                    refreshUI();
                }
            }

            return true;
        }
    }

    private void refreshUI()
    {
        nameText.setText(AppGlobal.getInstance().getShop().getShopName());

        // Only PLACE_ORDER and DISABLED have their own text; any other mode shows the unknown
        // string.
        if (AppGlobal.getInstance().getShop().getStockMode().equals("PLACE_ORDER"))
            stockText.setText(getString(R.string.store_stock_control_place_order));
        else if (AppGlobal.getInstance().getShop().getStockMode().equals("DISABLED"))
            stockText.setText(getString(R.string.close));
        else
            stockText.setText(getString(R.string.unknown));

        // Starts from the already-default state, greyed out, and switches to "no" in normal
        // colours when the shop is not the default.
        defaultShopText.setText(getString(R.string.store_default_shop_yes));
        defaultShopLabel.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
        defaultShopText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));

        if (!AppGlobal.getInstance().getShop().getShopId().equals(AppGlobal.getInstance().getUser().getDefaultShopId()))
        {
            defaultShopText.setText(getString(R.string.no));
            defaultShopLabel.setTextColor(getResources().getColor(R.color.colorAppLightText));
            defaultShopText.setTextColor(getResources().getColor(R.color.colorAppLightText));
        }
    }

    public void backButtonPress(View view)
    {
        finish();
    }

    public void defaultShopButtonPress(View view)
    {
        // Does nothing when the shop is already the default. The menu is bound to the view only
        // while it opens, so a later long press on the button does not bring it up.
        if (!AppGlobal.getInstance().getShop().getShopId().equals(AppGlobal.getInstance().getUser().getDefaultShopId()))
        {
            showingMenu = MENU_DEFAULT_SHOP;
            registerForContextMenu(view);
            openContextMenu(view);
            unregisterForContextMenu(view);
        }
    }
}
