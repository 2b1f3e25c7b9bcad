/*
 * Shows the current user's name, email and timezone, and lets the user pick a new timezone, open
 * the password change screen or log out. onCreate hides the content behind a loading indicator and
 * calls loadData, which fetches the timezone list for the current shop from user/load; the content
 * is shown only after that list is built. The list is shared state: the context menu, the
 * selection handler and the display-name lookup all iterate it, and lang picks English names when
 * it is "en". A timezone change is applied locally first and rolled back if the update_timezone
 * call does not report SUCCESS.
 */
package com.taltevik.stockmanager.activity.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taltevik.stockmanager.AppGlobal;
import com.taltevik.stockmanager.LoadingIndicatorHelper;
import com.taltevik.stockmanager.R;
import com.taltevik.stockmanager.ServiceAdapter;
import com.taltevik.stockmanager.activity.BasicActivity;
import com.taltevik.stockmanager.activity.MainActivity;
import com.taltevik.stockmanager.data.TimeZoneItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserActivity extends BasicActivity {

    private LinearLayout contentView;
    private ImageButton backButton;
    private ProgressBar loadingProgressBar;
    private TextView usernameText;
    private TextView timezoneText;
    private TextView emailText;

    /**
     * Filled by loadData and stays null until a load succeeds.
     */
    private ArrayList<TimeZoneItem> timezones;

    private LoadingIndicatorHelper loadingIndicatorHelper;
    /**
     * Read from CommonPrefs in onCreate, defaulting to zh_CN. Only the value "en" switches to
     * English display names; any other value uses getDisplayName.
     */
    private String lang = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.userContentContainer), getLayoutInflater());
        contentView = (LinearLayout)findViewById(R.id.userContentView);
        backButton = (ImageButton)findViewById(R.id.userBackButton);
        loadingProgressBar = (ProgressBar)findViewById(R.id.userProgressBar);
        usernameText = (TextView)findViewById(R.id.userUsernameText);
        timezoneText = (TextView)findViewById(R.id.userTimezoneText);
        emailText = (TextView)findViewById(R.id.userEmailText);

        lang = getSharedPreferences("CommonPrefs", MODE_PRIVATE).getString("Language", "zh_CN");

        contentView.setVisibility(View.GONE);
        loadingIndicatorHelper.showLoadingIndicator();

        loadData();
    }

    /**
     * Builds one entry per loaded timezone plus a final cancel entry. Every entry uses the clicked
     * view's id and order 0, so entries can only be told apart by their titles.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(getString(R.string.user_choose_timezone));

        for(TimeZoneItem item : timezones) {
            if (lang.equals("en")){
                menu.add(Menu.NONE, v.getId(), 0, item.getDisplayNameEN());
            } else{
                menu.add(Menu.NONE, v.getId(), 0, item.getDisplayName());
            }
        }

        menu.add(Menu.NONE, v.getId(), 0, getString(R.string.cancel));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Selections are matched by title: first against the cancel text, then against each
        // timezone's display name in the current language.
        if (item.getTitle().equals(getString(R.string.cancel))){
            return false;
        } else{
            for(final TimeZoneItem timeZoneItem : timezones) {
                String displayName = timeZoneItem.getDisplayName();
                if (lang.equals("en")){
                    displayName = timeZoneItem.getDisplayNameEN();
                }

                if (item.getTitle().equals(displayName)) {
                    // The old value is captured so that the failure callback can restore it.
                    final String previousTimezone = AppGlobal.getInstance().getUser().getTimezone();
                    timezoneText.setText(item.getTitle());
                    // The user object is updated before the server answers, and the progress bar
                    // replaces the back button until the reply arrives.
                    AppGlobal.getInstance().getUser().setTimezone(timeZoneItem.getTimeZone());
                    loadingProgressBar.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.GONE);

                    new ServiceAdapter("user/update_timezone", true, new ServiceAdapter.Listener() {
                        @Override
                        public void onComplete(String result, JSONObject data) {
                            loadingProgressBar.setVisibility(View.GONE);
                            backButton.setVisibility(View.VISIBLE);
                            // On any result other than SUCCESS, the previous timezone is put back
                            // and redrawn. Success needs no UI change, because the new value is
                            // already shown.
                            if (!result.equals("SUCCESS")){
                                AppGlobal.getInstance().getUser().setTimezone(previousTimezone);
                                refreshUI();
                                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_update), Toast.LENGTH_LONG).show();
                            }
                        }
                    }).execute(new Pair("timezone", timeZoneItem.getTimeZone()));

                    // Redraws from the user object right after the request starts, so the chosen
                    // zone shows at once.
                    refreshUI();
                }
            }

            // Returns true, marking the selection as handled, even when no timezone title matched.
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code with RESULT_OK triggers a redraw. Here only the password screen is
        // started for a result.
        if (resultCode == RESULT_OK){
            refreshUI();
        }
    }

    private void loadData(){
        new ServiceAdapter("user/load", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject data) {
                // Each entry of return_data.timezones becomes a TimeZoneItem. A parse failure
                // anywhere leaves the content hidden and shows the load failure message instead.
                if (result.equals("SUCCESS")){
                    try {
                        JSONObject returnData = data.getJSONObject("return_data");

                        timezones = new ArrayList<TimeZoneItem>();
                        JSONArray timezoneArray = returnData.getJSONArray("timezones");
                        for(int i = 0; i < timezoneArray.length(); i++) {
                            JSONObject timeZone = timezoneArray.getJSONObject(i);
                            TimeZoneItem newItem = new TimeZoneItem(timeZone);
                            timezones.add(newItem);
                        }

                        contentView.setVisibility(View.VISIBLE);
                        loadingIndicatorHelper.hideLoadingIndicator();
                        refreshUI();
                    } catch (Exception e){
                        loadingIndicatorHelper.showLoadingIndicator(getString(R.string.failed_to_load), false);
                    }
                } else{
                    loadingIndicatorHelper.showLoadingIndicator(getString(R.string.failed_to_load), false);
                }
            }
        }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    /**
     * Reads every value from the shared user object, so it also reflects a local timezone change
     * that the server has not confirmed yet.
     */
    private void refreshUI(){
        usernameText.setText(AppGlobal.getInstance().getUser().getUserName());
        timezoneText.setText(getTimezoneDisplayName(AppGlobal.getInstance().getUser().getTimezone(), lang));
        emailText.setText(AppGlobal.getInstance().getUser().getEmail());
    }

    /**
     * Returns the name of the first item whose zone id equals timeZone, or an empty string when
     * none matches, so an unknown stored zone shows a blank field.
     */
    public String getTimezoneDisplayName(String timeZone, String lang){
        for(TimeZoneItem item : timezones) {
            if (item.getTimeZone().equals(timeZone)){
                if (lang.equals("en")){
                    return item.getDisplayNameEN();
                } else{
                    return item.getDisplayName();
                }
            }
        }

        return "";
    }

    /**
     * The view is registered only for the duration of the call, so a tap opens the menu without
     * leaving the view registered for long-press menus afterwards.
     */
    public void timezonePress(View view) {
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void changePasswordButtonPress(View view) {
        Intent intent = new Intent(this, ChangePasswordActivity.class);
        // Request code 0 is not checked; onActivityResult reacts to RESULT_OK alone.
        startActivityForResult(intent, 0);
    }

    /**
     * Only the positive button acts. It broadcasts LogoutEvent locally and starts MainActivity
     * with FLAG_ACTIVITY_CLEAR_TOP, which clears the activities above an existing MainActivity in
     * the task. Cancel just dismisses the dialog.
     */
    public void exitButtonPress(View view) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.confirm))
                .setMessage(getString(R.string.user_are_you_sure_you_want_to_exit))
                .setPositiveButton(getString(R.string.user_exit), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        LocalBroadcastManager.getInstance(UserActivity.this).sendBroadcast(new Intent("LogoutEvent"));
                        Intent intent = new Intent(UserActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }
}
