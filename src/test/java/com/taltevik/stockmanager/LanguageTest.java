/*
 * Checks that the language chosen in Settings is stored as "Language" in the CommonPrefs
 * preferences and that a fresh start through MainActivity shows it. choose drives the language
 * menu and its confirmation, then catches the process exit the app performs. It does this by
 * installing a SecurityManager whose checkExit records the status and throws, so the test JVM
 * keeps running. The previous manager is restored in a finally block, whatever happens.
 */
package com.taltevik.stockmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.taltevik.stockmanager.activity.HomeActivity;
import com.taltevik.stockmanager.activity.MainActivity;
import com.taltevik.stockmanager.activity.SettingActivity;

import java.security.Permission;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LanguageTest extends ShopFlowTest {
    private static final Locale EN = Locale.ENGLISH;
    private static final Locale ZH = Locale.SIMPLIFIED_CHINESE;

    private static String savedLanguage() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE).getString("Language", null);
    }

    private static HomeActivity restart() {
        return next(start(MainActivity.class), HomeActivity.class);
    }

    private static int choose(SettingActivity settings, String language) {
        click(settings, R.id.settingsChangeLanguageView);
        pickMenuItem(language);
        // Stays -1 unless checkExit runs, so a change that never exits the app returns -1 and
        // fails the callers' equality with 0.
        int[] exit = {-1};
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Both permission checks allow everything, so installing the manager and the rest of
            // the test are not refused; only exit is intercepted.
            @Override public void checkPermission(Permission permission) { }

            @Override public void checkPermission(Permission permission, Object context) { }

            @Override public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            confirm(settings, R.string.settings_language_app_will_be_restarted_after_language_is_changed);
            // Idling the main looper runs work the confirmation queued; the exit may come from
            // confirm or from here, and both are inside the try.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (SecurityException e) {
            // Any other SecurityException carries a different message and fails this check.
            assertEquals("exit " + exit[0], e.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
        assertTrue(settings.isFinishing());
        return exit[0];
    }

    /** Chinese by default; English chosen in Settings is saved, the app exits, and every screen of the next start is English; and back. */
    @Test
    public void chosenLanguageShowsAfterRestart() {
        HomeActivity home = home();
        assertTrue(shows(home, string(ZH, R.string.activity_home_orders)));
        SettingActivity settings = open(home, R.string.activity_home_settings, SettingActivity.class);
        assertTrue(shows(settings, string(ZH, R.string.activity_setting_title)));
        assertEquals("简体中文", text(settings, R.id.settingLanguageText));

        // Exit status 0 after English is chosen; the saved value is "en", while Chinese is saved
        // as "zh_CN".
        assertEquals(0, choose(settings, "English"));
        assertEquals("en", savedLanguage());
        home = restart();
        assertTrue(shows(home, string(EN, R.string.activity_home_orders)));
        settings = open(home, R.string.activity_home_settings, SettingActivity.class);
        assertTrue(shows(settings, string(EN, R.string.activity_setting_language)));
        assertEquals("English", text(settings, R.id.settingLanguageText));

        assertEquals(0, choose(settings, "简体中文"));
        assertEquals("zh_CN", savedLanguage());
        assertTrue(shows(restart(), string(ZH, R.string.activity_home_orders)));
    }
}
