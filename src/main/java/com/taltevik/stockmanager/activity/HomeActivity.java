/*
 * Shows the home screen: the current shop's name and logo, the app version, and button handlers
 * that each open another activity. Shop details are read from AppGlobal each time refreshUI runs.
 * That happens at creation and whenever an activity started for result returns RESULT_OK, and here
 * only ChangeShopActivity is started that way. Pressing back finishes this activity and sends a
 * local "ExitEvent" broadcast for other components to receive.
 */
package com.taltevik.stockmanager.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taltevik.stockmanager.AppGlobal;
import com.taltevik.stockmanager.ImageManager;
import com.taltevik.stockmanager.R;
import com.taltevik.stockmanager.activity.item.ScanItemActivity;
import com.taltevik.stockmanager.activity.item.SearchItemActivity;
import com.taltevik.stockmanager.activity.note.NoteActivity;
import com.taltevik.stockmanager.activity.order.OrderActivity;
import com.taltevik.stockmanager.activity.purchaseorder.PurchaseOrderActivity;
import com.taltevik.stockmanager.activity.shop.ChangeShopActivity;
import com.taltevik.stockmanager.activity.shop.ShopActivity;
import com.taltevik.stockmanager.activity.stockrequest.StockRequestActivity;
import com.taltevik.stockmanager.activity.user.UserActivity;
import com.taltevik.stockmanager.data.ShopItem;

public class HomeActivity extends BasicActivity {
    private TextView shopNameText;
    private ImageView shopLogoImageView;
    private TextView versionText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        shopNameText = (TextView) findViewById(R.id.homeShopNameText);
        shopLogoImageView = (ImageView) findViewById(R.id.homeShopLogoImageView);
        versionText = (TextView) findViewById(R.id.homeVersionText);

        // The version comes from this package's PackageInfo; if the lookup fails, the stack trace
        // is printed and versionText keeps whatever the layout gave it.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionText.setText(getString(R.string.home_app_version) + " v" + pInfo.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        refreshUI();
    }

    @Override
    public void onBackPressed() {
        // The broadcast goes through the app-local LocalBroadcastManager, so only receivers
        // registered in this process for the "ExitEvent" action get it.
        finish();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ExitEvent"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is not checked; only changeShopButtonPress starts an activity for
        // result, with code 0.
        if (resultCode == RESULT_OK) {
            refreshUI();
        }

    }

    /**
     * Requires AppGlobal to hold a shop, since its logo and name are read without a null check.
     */
    private void refreshUI() {
        ShopItem shop = AppGlobal.getInstance().getShop();

        // A logo bitmap already stored locally is shown at once. Otherwise the logo is downloaded,
        // and the callback shows it only if the download reports "SUCCESS" and the bitmap can then
        // be loaded.
        if (ImageManager.getInstance().localShopImageBitmap(shop.getShopLogo()) == null) {
            ImageManager.getInstance().downloadShopImage(shop.getShopLogo(), new ImageManager.Listener() {
                @Override
                public void onComplete(String result) {
                    // The callback rereads the shop from AppGlobal instead of using the captured
                    // shop. If the shop changed before the download finished, the new shop's logo
                    // is looked up, and when that one is not stored the old image stays.
                    if (result.equals("SUCCESS") && ImageManager.getInstance().localShopImageBitmap(AppGlobal.getInstance().getShop().getShopLogo()) != null) {
                        shopLogoImageView.setImageBitmap(ImageManager.getInstance().localShopImageBitmap(AppGlobal.getInstance().getShop().getShopLogo()));
                    }
                }
            });
        } else {
            shopLogoImageView.setImageBitmap(ImageManager.getInstance().localShopImageBitmap(AppGlobal.getInstance().getShop().getShopLogo()));
        }

        // The name is set straight away, without waiting for any logo download.
        shopNameText.setText(shop.getShopName());
    }

    public void userButtonPress(View v) {
        startActivity(new Intent(this, UserActivity.class));
    }

    public void changeShopButtonPress(View v) {
        startActivityForResult(new Intent(this, ChangeShopActivity.class), 0);
    }

    public void searchButtonPress(View v) {
        startActivity(new Intent(this, SearchItemActivity.class));
    }

    public void scanButtonPress(View v) {
        startActivity(new Intent(this, ScanItemActivity.class));
    }

    public void shopButtonPress(View v) {
        startActivity(new Intent(this, ShopActivity.class));
    }

    public void orderButtonPress(View v) {
        startActivity(new Intent(this, OrderActivity.class));
    }

    public void stockRequestButtonPress(View v) {
        startActivity(new Intent(this, StockRequestActivity.class));
    }

    public void purchaseOrderButtonPress(View v) {
        startActivity(new Intent(this, PurchaseOrderActivity.class));
    }

    public void notesButtonPress(View v) {
        startActivity(new Intent(this, NoteActivity.class));
    }

    public void settingButtonPress(View v) {
        startActivity(new Intent(this, SettingActivity.class));
    }

}
