/*
 * Builds each subclass's base context with the saved locale before the activity is attached, so
 * every string and layout resource loads in that language.
 */
package com.taltevik.stockmanager.activity;

import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

// Every screen shows the language chosen in Settings ("CommonPrefs", "Language": "en" or "zh_CN")
public class BasicActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Unset defaults to "zh_CN", and any value other than "en" also gives Simplified Chinese.
        String language = newBase.getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE).getString("Language", "zh_CN");
        // Copies the current configuration so only the locale changes and the shared resources'
        // configuration is left untouched.
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        config.setLocale(language.equals("en") ? Locale.ENGLISH : Locale.SIMPLIFIED_CHINESE);
        super.attachBaseContext(newBase.createConfigurationContext(config));
    }
}
