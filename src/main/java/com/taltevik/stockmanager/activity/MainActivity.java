/*
 * Entry screen that either resumes a saved session or logs the user in, then loads shop data and
 * moves on to the home screen. In onCreate, a stored user id and token in the default
 * SharedPreferences skip the login form and go straight to loadInitData. Otherwise the form is
 * shown, and loginButtonPress posts the credentials, saves the derived token and then calls
 * loadInitData. loadInitData fills the AppGlobal singleton, may show an update dialog, and ends in
 * checkValidShop, which opens HomeActivity or a forced password change. Each loading failure calls
 * logout, which clears the stored session and brings back the login form.
 */
package com.taltevik.stockmanager.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taltevik.stockmanager.AppGlobal;
import com.taltevik.stockmanager.ImageManager;
import com.taltevik.stockmanager.R;
import com.taltevik.stockmanager.ServiceAdapter;
import com.taltevik.stockmanager.activity.user.ChangePasswordActivity;
import com.taltevik.stockmanager.data.AppVersionItem;
import com.taltevik.stockmanager.data.CurrencyItem;
import com.taltevik.stockmanager.data.ShopItem;
import com.taltevik.stockmanager.data.UserItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BasicActivity  {
    private LinearLayout loginView;
    private LinearLayout loadingView;
    private EditText usernameEdit;
    private EditText passwordEdit;
    private Button loginButton;

    /**
     * Holds the typed password between the login request and its callback, where it is hashed into
     * the session token; it is set only in loginButtonPress.
     */
    private String passwordCache;

    /**
     * Request code for the forced password change; onActivityResult matches on it.
     */
    private final static int ACTIVITY_CHANGE_PASSWORD = 322;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().setStatusBarColor(Color.WHITE);
        // ImageManager is given this app's cache directory path before any data or screens are
        // loaded.
        ImageManager.getInstance().init(this.getCacheDir().getAbsolutePath());

        loginView = (LinearLayout)findViewById(R.id.mainLoginView);
        loadingView = (LinearLayout)findViewById(R.id.mainLoadingView);
        usernameEdit = (EditText)findViewById(R.id.mainUsernameEdit);
        passwordEdit = (EditText)findViewById(R.id.mainPasswordEdit);
        loginButton = (Button)findViewById(R.id.mainLoginButton);

        // Local broadcasts named "LogoutEvent" and "ExitEvent" make this activity log out or
        // finish. Both receivers are unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLogoutEventMessageReceiver,
                new IntentFilter("LogoutEvent"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mExitEventMessageReceiver,
                new IntentFilter("ExitEvent"));

        // A session counts as saved only if both the id and the token are non-empty. logout writes
        // empty strings, so a logged-out state takes the first branch.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String userId = sharedPref.getString("userId", "");
        String userToken = sharedPref.getString("userToken", "");

        UserItem user = new UserItem();
        if(userId.equals("") || userToken.equals("")){
            loginView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }else{
            user.setUserId(userId);
            user.setToken(userToken);
            // Only the id and token are known at this point. loadInitData later replaces this user
            // with the full server record and keeps the token.
            AppGlobal.getInstance().setUser(user);
            //  User id and token are still saved in SharedPreference, so skip the login form and load the initial data.
            loginView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            loadInitData();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLogoutEventMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mExitEventMessageReceiver);
        super.onDestroy();
    }

    BroadcastReceiver mLogoutEventMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logout();
        }
    };

    BroadcastReceiver mExitEventMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * After a forced password change, RESULT_OK continues to HomeActivity. Any other result, such
     * as backing out of that screen, logs the user out.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
            case ACTIVITY_CHANGE_PASSWORD:
                if(resultCode == Activity.RESULT_OK){
                    startActivity(new Intent(MainActivity.this, HomeActivity.class));
                }else{
                    logout();
                }
                break;
        }
    }

    /**
     * Joins the Build fields and the os.version property with spaces. If any of them throws, an
     * empty string is sent instead.
     */
    private String getDeviceInfo(){
        String deviceInfo = "";
        try {
            deviceInfo = Build.DEVICE + " " + Build.MODEL + " " + Build.PRODUCT + " " + System.getProperty("os.version");
        }catch (Exception ex){
        }
        return deviceInfo;
    }

    /**
     * Clears the session by writing an empty id and token, which onCreate treats as logged out. It
     * then resets the button text and state so a new login attempt can be made. The user held in
     * AppGlobal is left unchanged.
     */
    private void logout(){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("userId", "");
        editor.putString("userToken", "");
        editor.apply();
        loginView.setVisibility(View.VISIBLE);
        loginButton.setText(getString(R.string.main_login));
        loginButton.setEnabled(true);
        loadingView.setVisibility(View.GONE);
    }

    private void loadInitData(){
        // On SUCCESS with a non-null user, AppGlobal is filled in this order: resource URLs, user,
        // currencies, shop, then number formatting. Any missing key throws a JSONException, which
        // lands in the catch and logs out.
        ServiceAdapter adapter = new ServiceAdapter("main/load_init_data_2", true, new ServiceAdapter.Listener(){
            @Override
            public void onComplete(String result, JSONObject json){
                if(result.equals("SUCCESS")){
                    try {
                        JSONObject returnData = json.getJSONObject("return_data");
                        // A null user in the response is handled like a failed load, further down.
                        if(!returnData.isNull("user")){
                            AppGlobal.getInstance().setItemResURL(returnData.getString("item_res_url"));
                            AppGlobal.getInstance().setShopResURL(returnData.getString("shop_res_url"));

                            UserItem user = new UserItem(returnData.getJSONObject("user"));
                            // The token of the current global user is copied onto the new record
                            // before it replaces that user, so the session token is kept.
                            user.setToken(AppGlobal.getInstance().getUser().getToken());
                            AppGlobal.getInstance().setUser(user);

                            ArrayList<CurrencyItem> currencies = new ArrayList<CurrencyItem>();
                            JSONArray currenciesJSONArray = returnData.getJSONArray("currencies");
                            for(int i=0; i<currenciesJSONArray.length(); i++){
                                JSONObject currencyJSON = currenciesJSONArray.getJSONObject(i);
                                currencies.add(new CurrencyItem(currencyJSON));
                            }
                            AppGlobal.getInstance().setCurrencies(currencies);
                            AppGlobal.getInstance().setShop(new ShopItem(returnData.getJSONObject("shop")));

                            // The decimal point and the currency symbol position are stored as
                            // strings, taken as the server returns them.
                            JSONObject shopConfigurationJSON = returnData.getJSONObject("shop_configuration");
                            AppGlobal.getInstance().setDecimalPoint(shopConfigurationJSON.getString("decimal_point"));
                            AppGlobal.getInstance().setCurrencySymbolBeforeAmount(shopConfigurationJSON.getString("currency_symbol_before_amount"));

                            // Without an app_version_update entry the flow goes straight to
                            // checkValidShop. With one, a dialog that cannot be cancelled is shown
                            // first.
                            if(!returnData.has("app_version_update")){
                                checkValidShop();
                            }else{
                                JSONObject appUpdateJSON = returnData.getJSONObject("app_version_update");
                                final AppVersionItem appVersion = new AppVersionItem(appUpdateJSON);
                                // When getForceUpdate is "1", the dialog offers only the update
                                // button, so checkValidShop is not reached from that dialog.
                                // Otherwise the skip button continues to checkValidShop.
                                if(appVersion.getForceUpdate().equals("1")){
                                    new AlertDialog.Builder(MainActivity.this)
                                            .setTitle(getString(R.string.main_new_version_available))
                                            .setMessage(appVersion.getWhatsNew())
                                            .setCancelable(false)
                                            .setPositiveButton(getString(R.string.main_update), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Opens the URI from getExtra1 with ACTION_VIEW; the
                                                    // dialog stays up afterwards.
                                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(appVersion.getExtra1()));
                                                    startActivity(i);
                                                }
                                            })
                                            .show();
                                }else{
                                    new AlertDialog.Builder(MainActivity.this)
                                            .setTitle(getString(R.string.main_new_version_available))
                                            .setMessage(appVersion.getWhatsNew())
                                            .setCancelable(false)
                                            .setPositiveButton(getString(R.string.main_update), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(appVersion.getExtra1()));
                                                    startActivity(i);
                                                }
                                            })
                                            .setNegativeButton(getString(R.string.main_skip), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    checkValidShop();
                                                }
                                            })
                                            .show();
                                }
                            }
                        }else{
                            logout();
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                        }
                    }catch (Exception exception){
                        logout();
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                    }
                }else{
                    logout();
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                }
            }
        });
        // app_version is always sent as the fixed string "16", together with the platform and the
        // device description.
        adapter.execute(new Pair<String, String>("platform", "android"),
                new Pair<String, String>("device_info", getDeviceInfo()),
                new Pair<String, String>("app_version", String.valueOf(16)));
    }

    /**
     * A shop id of "-1" logs out with the no-valid-shop message. Otherwise, if isDateAfterToday
     * accepts the password expiry date, HomeActivity opens. If not, ChangePasswordActivity opens
     * with passwordExpired=true, and its result is handled in onActivityResult.
     */
    private void checkValidShop(){
        if(!AppGlobal.getInstance().getShop().getShopId().equals("-1")){
            if(AppGlobal.isDateAfterToday(AppGlobal.getInstance().getUser().getPasswordExpiryDate())){
                startActivity(new Intent(MainActivity.this, HomeActivity.class));
            }else{
                Intent intent = new Intent(this, ChangePasswordActivity.class);
                intent.putExtra("passwordExpired", true);
                startActivityForResult(intent, ACTIVITY_CHANGE_PASSWORD);
            }
        }else{
            logout();
            Toast.makeText(getApplicationContext(), getString(R.string.main_no_valid_shop), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Click handler for the login button. An empty username or password is rejected before any
     * request is made.
     */
    public void loginButtonPress(View view){
        if(usernameEdit.getText().toString().equals("") || passwordEdit.getText().toString().equals("")){
            Toast.makeText(getApplicationContext(), getString(R.string.main_please_enter_username_and_password), Toast.LENGTH_LONG).show();
            return;
        }

        // The button stays disabled while the request runs, so another tap cannot start a second
        // login. Each failure branch below enables it again.
        loginButton.setEnabled(false);
        loginButton.setText(getString(R.string.main_logging_in));

        passwordCache = passwordEdit.getText().toString();

        ServiceAdapter adapter = new ServiceAdapter("main/login", false, new ServiceAdapter.Listener(){
            @Override
            public void onComplete(String result, JSONObject json){
                if(result.equals("SUCCESS")){
                    try {
                        JSONObject returnData = json.getJSONObject("return_data");
                        String loginState = returnData.getString("login_state");
                        // Only a login_state of SUCCESS falls through to building the user.
                        // INCORR_LOGIN_INFO gets its own message, and any other state gets the
                        // general failure message.
                        if(loginState.equals("INCORR_LOGIN_INFO")){
                            loginButton.setText(getString(R.string.main_login));
                            loginButton.setEnabled(true);
                            Toast.makeText(getApplicationContext(), getString(R.string.main_username_or_password_is_incorrect), Toast.LENGTH_LONG).show();
                            return;
                        }else if(loginState.equals("SUCCESS")){

                        }else{
                            loginButton.setText(getString(R.string.main_login));
                            loginButton.setEnabled(true);
                            Toast.makeText(getApplicationContext(), getString(R.string.main_failed_to_login), Toast.LENGTH_LONG).show();
                            return;
                        }

                        UserItem user = new UserItem(returnData);
                        // The token is md5(userId + md5(password)). For example, user id 7 and
                        // password p give md5("7" + md5("p")). It is saved together with the id so
                        // the next launch can skip the login form.
                        user.setToken(AppGlobal.md5(user.getUserId() + AppGlobal.md5(passwordCache)));
                        AppGlobal.getInstance().setUser(user);
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("userId", String.valueOf(user.getUserId()));
                        editor.putString("userToken", String.valueOf(user.getToken()));
                        editor.apply();
                        // The login form stays on screen while loadInitData runs. Any failure
                        // there calls logout, which resets the button.
                        loadInitData();
                    }catch (Exception exception){
                        loginButton.setText(getString(R.string.main_login));
                        loginButton.setEnabled(true);
                        Toast.makeText(getApplicationContext(), getString(R.string.main_failed_to_login), Toast.LENGTH_LONG).show();
                    }
                }else{
                    loginButton.setText(getString(R.string.main_login));
                    loginButton.setEnabled(true);
                    Toast.makeText(getApplicationContext(), getString(R.string.main_failed_to_login), Toast.LENGTH_LONG).show();
                }
            }
        });
        // The raw password, not the token, is sent to main/login.
        adapter.execute(new Pair<String, String>("username", usernameEdit.getText().toString()),
                new Pair<String, String>("password", passwordCache));
    }
}
