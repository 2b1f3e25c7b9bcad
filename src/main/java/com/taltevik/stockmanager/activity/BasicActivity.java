package com.taltevik.stockmanager.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

// Every screen shows the language chosen in Settings ("CommonPrefs", "Language": "en" or "zh_CN")
public class BasicActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        Locale locale = getChosenLocale(newBase);
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        config.setLocale(locale);
        super.attachBaseContext(newBase.createConfigurationContext(config));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // in case the base context's configuration was replaced on the way
        Locale locale = getChosenLocale(this);
        Resources resources = getResources();
        Configuration current = resources.getConfiguration();
        if (!locale.equals(getLocale(current))) {
            Configuration config = new Configuration(current);
            config.setLocale(locale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
        super.onCreate(savedInstanceState);
    }

    @SuppressWarnings("deprecation")
    private static Locale getLocale(Configuration config) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return config.getLocales().get(0);
        }
        return config.locale;
    }

    private static Locale getChosenLocale(Context context) {
        String language = context.getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE).getString("Language", "zh_CN");
        if (language.equals("en")) {
            return Locale.ENGLISH;
        } else {
            return Locale.SIMPLIFIED_CHINESE;
        }
    }
}
