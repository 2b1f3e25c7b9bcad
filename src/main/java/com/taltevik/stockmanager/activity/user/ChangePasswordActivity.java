/*
 * Lets the signed-in user change their password, either by choice or when launched with the
 * passwordExpired extra set to true. onCreate adapts the screen for the expired case.
 * saveButtonPress checks the three fields locally and then sends the old and new passwords to
 * change_password/update_password. On a SUCCESS reply the user's token is recomputed from the new
 * password and stored in default shared preferences along with the user id, and the activity
 * finishes with RESULT_OK. While a request is pending, the inputs and the save button are
 * disabled.
 */
package com.taltevik.stockmanager.activity.user;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taltevik.stockmanager.AppGlobal;
import com.taltevik.stockmanager.R;
import com.taltevik.stockmanager.ServiceAdapter;
import com.taltevik.stockmanager.activity.BasicActivity;

import org.json.JSONObject;

public class ChangePasswordActivity extends BasicActivity {

    private ImageButton backButton;
    private TextView titleText;
    private TextView hintText;
    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        backButton = (ImageButton) findViewById(R.id.changePasswordBackButton);
        titleText = (TextView) findViewById(R.id.changePasswordTitleText);
        hintText = (TextView) findViewById(R.id.changePasswordHintText);
        oldPasswordEdit = (EditText) findViewById(R.id.passwordExpiredOldPasswordEdit);
        newPasswordEdit = (EditText) findViewById(R.id.passwordExpiredNewPasswordEdit);
        confirmPasswordEdit = (EditText) findViewById(R.id.passwordExpiredConfirmPasswordEdit);
        saveButton = (Button) findViewById(R.id.passwordExpiredSaveButton);

        // In the expired case the back button is hidden, and onBackPressed later reads that
        // visibility to tell which mode the screen is in.
        if (getIntent().getBooleanExtra("passwordExpired", false)){
            backButton.setVisibility(View.INVISIBLE);
            titleText.setText(getString(R.string.change_password_password_expired));
            hintText.setVisibility( View.VISIBLE);
        }
    }

    /**
     * Back always closes this screen. If the back button is invisible, meaning the screen was
     * opened for an expired password, an ExitEvent is also broadcast locally.
     */
    public void onBackPressed() {
        finish();
        if (backButton.getVisibility() == View.INVISIBLE){
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ExitEvent"));
        }
    }

    public void backButtonPress(View view) {
        finish();
    }

    /**
     * Checks run in a fixed order and only the first failing one is reported: old password empty,
     * then new or confirmation empty, then a new password of three characters or fewer, then new
     * and confirmation differing.
     */
    public void saveButtonPress(View view) {
        if (oldPasswordEdit.getText().toString().equals("")){
            Toast.makeText(getApplicationContext(), getString(R.string.change_password_enter_old_password), Toast.LENGTH_LONG).show();
        } else if (newPasswordEdit.getText().toString().equals("") || confirmPasswordEdit.getText().toString().equals("")){
            Toast.makeText(getApplicationContext(), getString(R.string.change_password_enter_new_password), Toast.LENGTH_LONG).show();
        } else if (newPasswordEdit.getText().length() <= 3){
            Toast.makeText(getApplicationContext(), getString(R.string.change_password_enter_new_password_minimum_chars), Toast.LENGTH_LONG).show();
        } else if (!newPasswordEdit.getText().toString().equals(confirmPasswordEdit.getText().toString())){
            Toast.makeText(getApplicationContext(), getString(R.string.change_password_entered_not_match), Toast.LENGTH_LONG).show();
        } else{
            // The fields stay disabled until the reply arrives, which also keeps newPasswordEdit
            // unchanged for the token calculation done in the callback.
            oldPasswordEdit.setEnabled(false);
            newPasswordEdit.setEnabled(false);
            confirmPasswordEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText(getString(R.string.updating));

            new ServiceAdapter("change_password/update_password", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String result, JSONObject data) {
                    // The outer result reports on the call itself. The server's verdict on the
                    // change is the return_data string checked below, and any value it does not
                    // list falls through to the generic failure toast.
                    if (result.equals("SUCCESS")){
                        try{
                            String returnData = data.getString("return_data");
                            if (returnData.equals("SUCCESS")){
                                // The new token is md5 of the user id concatenated with md5 of the
                                // new password; for user id 42 that is md5("42" +
                                // md5(newPassword)), with the password read from the
                                // still-disabled field.
                                AppGlobal.getInstance().getUser().setToken(AppGlobal.md5( AppGlobal.getInstance().getUser().getUserId() + AppGlobal.md5(newPasswordEdit.getText().toString())));

                                // Save token locally
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ChangePasswordActivity.this).edit();
                                // The id and the token are written together in one editor, so the
                                // stored pair matches the in-memory user.
                                editor.putString("userId", String.valueOf(AppGlobal.getInstance().getUser().getUserId()));
                                editor.putString("userToken", String.valueOf(AppGlobal.getInstance().getUser().getToken()));
                                editor.apply();

                                setResult(RESULT_OK);
                                finish();
                            } else if (returnData.equals("INCORR_PASSWORD")){
                                Toast.makeText(getApplicationContext(), getString(R.string.change_password_old_password_incorrect), Toast.LENGTH_LONG).show();
                            } else if (returnData.equals("PASSWORDS_SAME")){
                                Toast.makeText(getApplicationContext(), getString(R.string.change_password_new_password_used_before), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_update), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e){
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_update), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_update), Toast.LENGTH_LONG).show();
                    }

                    // Controls are restored after every outcome, including success, where finish()
                    // has already been called.
                    oldPasswordEdit.setEnabled(true);
                    newPasswordEdit.setEnabled(true);
                    confirmPasswordEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText(getString(R.string.change_password_update_password));
                }
            }).execute(new Pair("old_password", oldPasswordEdit.getText().toString()),
                       new Pair("new_password", newPasswordEdit.getText().toString()));

        }

    }
}
