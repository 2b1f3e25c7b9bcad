/*
 * Settings screen that shows the current language and switches between Simplified Chinese and
 * English. The choice is stored under "Language" in the private CommonPrefs preferences, with
 * "zh_CN" as the default. Tapping the language row opens a context menu registered on that row.
 * After the user confirms, every activity in the task is finished and the process exits, so the
 * new language takes effect on the next start.
 */
package com.taltevik.stockmanager.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.taltevik.stockmanager.R;

public class SettingActivity extends BasicActivity {
    private LinearLayout changeLanguageLayout;
    private TextView languageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        changeLanguageLayout = findViewById(R.id.settingsChangeLanguageView);
        languageText = findViewById(R.id.settingLanguageText);

        // Any stored value other than "en", including the default zh_CN, is shown as Simplified
        // Chinese.
        SharedPreferences prefs = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
        String s = prefs.getString("Language", "zh_CN");
        if(s.equals("en")){
            languageText.setText("English");
        }else {
            languageText.setText("简体中文");
        }

        registerForContextMenu(changeLanguageLayout);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // All three items share the view's id and differ only in their titles, which
        // onContextItemSelected compares. The cancel item matches neither label and just closes
        // the menu.
        menu.add(0, v.getId(), 0, "简体中文");
        menu.add(0, v.getId(), 0, "English");
        menu.add(0, v.getId(), 0, getString(R.string.cancel));
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Both languages use the same confirm dialog and differ only in the value written. Cancel
        // in the dialog leaves the stored setting as it was.
        if(menuItem.getTitle() == "简体中文"){
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(getString(R.string.settings_language_app_will_be_restarted_after_language_is_changed))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            SharedPreferences prefs = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("Language", "zh_CN");
                            // commit writes synchronously, so the choice is saved before
                            // System.exit ends the process.
                            editor.commit();

                            finishAffinity();
                            System.exit(0);
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), null)
                    .show();
        }else if(menuItem.getTitle() == "English"){
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(getString(R.string.settings_language_app_will_be_restarted_after_language_is_changed))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            SharedPreferences prefs = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("Language", "en");
                            editor.commit();

                            finishAffinity();
                            System.exit(0);
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), null)
                    .show();
        }

        // Returns true for every item, cancel included, so the selection is treated as handled
        // here.
        return true;
    }

    public void backButtonPress(View view){
        finish();
    }

    public void changeLanguagePress(View view){
        // Opens the context menu that onCreate registered for this row.
        openContextMenu(view);
    }
}
