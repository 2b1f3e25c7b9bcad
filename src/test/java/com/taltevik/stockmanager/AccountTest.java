/*
 * Drives sign-in, new-version prompts, expired and changed passwords, the profile screen, log out
 * and back navigation through the real activities against the stub web service that AppTest starts
 * for each test. Each check reads toasts, view visibility, the default shared preferences and the
 * service's stored user records. When a screen starts another, the test reads the recorded intent
 * and starts the next activity by hand with it; a child's result is handed back with
 * receiveResult. Failures come from stopping the service or pointing the endpoint property at a
 * throwaway local server.
 */
package com.taltevik.stockmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;
import com.taltevik.stockmanager.activity.HomeActivity;
import com.taltevik.stockmanager.activity.MainActivity;
import com.taltevik.stockmanager.activity.user.ChangePasswordActivity;
import com.taltevik.stockmanager.activity.user.UserActivity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {
    /**
     * Set by openUser and read afterwards by the tests that go through the user screen.
     */
    private UserActivity user;

    /**
     * Waits through nextStarted until a start is recorded, then answers the for-result record,
     * whose intent the test uses to start the child by hand.
     */
    private static ShadowActivity.IntentForResult startedForResult(Activity activity) {
        nextStarted(activity);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * A non-empty username is the sign that the profile has arrived from the service.
     */
    private UserActivity openUser(Intent homeIntent) {
        HomeActivity home = home(homeIntent);
        clickText(home, R.string.activity_home_user);
        user = start(UserActivity.class, nextStarted(home));
        waitFor(() -> !text(user, R.id.userUsernameText).isEmpty());
        return user;
    }

    /**
     * From the user screen the back button is visible, unlike the expired-password path, where the
     * same screen hides it.
     */
    private ChangePasswordActivity openChangePassword() {
        openUser(signIn());
        clickText(user, R.string.activity_user_change_password);
        ShadowActivity.IntentForResult request = startedForResult(user);
        assertEquals(ChangePasswordActivity.class.getName(), request.intent.getComponent().getClassName());
        ChangePasswordActivity change = start(ChangePasswordActivity.class, request.intent);
        assertEquals(View.VISIBLE, change.findViewById(R.id.changePasswordBackButton).getVisibility());
        return change;
    }

    /**
     * The three fields carry passwordExpired ids on both paths into ChangePasswordActivity; the
     * tap runs the screen's checks before anything is sent.
     */
    private static void save(ChangePasswordActivity change, String old, String next, String confirm) {
        type(change, R.id.passwordExpiredOldPasswordEdit, old);
        type(change, R.id.passwordExpiredNewPasswordEdit, next);
        type(change, R.id.passwordExpiredConfirmPasswordEdit, confirm);
        click(change, R.id.passwordExpiredSaveButton);
    }

    /** Empty fields and a wrong password keep the form with their messages. */
    @Test
    public void signInRejectsEmptyFieldsAndWrongPassword() {
        // An empty password is refused locally with a toast; the second attempt uses a wrong
        // password that does reach the service.
        MainActivity main = submitSignInForm("demo", "");
        assertEquals(main.getString(R.string.main_please_enter_username_and_password), ShadowToast.getTextOfLatestToast());
        type(main, R.id.mainPasswordEdit, "wrong");
        click(main, R.id.mainLoginButton);
        assertToast(main, R.string.main_username_or_password_is_incorrect);
        assertTrue(main.findViewById(R.id.mainLoginButton).isEnabled());
        assertEquals(main.getString(R.string.main_login), text(main, R.id.mainLoginButton));
        assertNull(shadowOf(main).getNextStartedActivity());
        // No token is saved after either failure.
        assertEquals("", prefs().getString("userToken", ""));
    }

    /** ServiceAdapter's ERROR path: a service that is down or answers a state other than "success". */
    @Test
    public void signInReportsServiceFailures() throws Exception {
        // With the service stopped, the request fails outright.
        service.stop();
        MainActivity main = submitSignInForm("demo", "demo123");
        assertToast(main, R.string.main_failed_to_login);
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/", ex -> {
            // The outer state is "fail" while the inner login_state says SUCCESS, so this shows
            // the outer state alone decides.
            byte[] body = "{\"state\":\"fail\",\"return_data\":{\"login_state\":\"SUCCESS\",\"user_id\":\"1\"}}"
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        fake.start();
        try {
            // The endpoint is read at request time, so the same MainActivity now talks to the
            // throwaway server.
            System.setProperty("stockmanager.endpoint", "http://127.0.0.1:" + fake.getAddress().getPort());
            // Cleared so the identical toast from the first failure can't satisfy the next
            // assertToast on its own.
            ShadowToast.reset();
            click(main, R.id.mainLoginButton);
            assertToast(main, R.string.main_failed_to_login);
            assertTrue(main.findViewById(R.id.mainLoginButton).isEnabled());
            // Nothing from the rejected answer, such as its user_id, is stored.
            assertEquals("", prefs().getString("userId", ""));
        } finally {
            fake.stop(0);
        }
    }

    /** The token saved by signing in skips the form next time; a token the service refuses logs out. */
    @Test
    public void savedTokenSkipsFormAndBadTokenLogsOut() {
        signIn();
        // A fresh MainActivity with the saved token hides the form and goes straight to Home.
        MainActivity again = start(MainActivity.class);
        assertEquals(View.GONE, again.findViewById(R.id.mainLoginView).getVisibility());
        assertEquals(HomeActivity.class.getName(), nextStarted(again).getComponent().getClassName());
        // A well-formed 32-character hex token that matches no user, in the same shape as the md5
        // token the service checks.
        prefs().edit().putString("userToken", "0123456789abcdef0123456789abcdef").commit();
        MainActivity refused = start(MainActivity.class);
        assertToast(refused, R.string.failed_to_load);
        assertEquals(View.VISIBLE, refused.findViewById(R.id.mainLoginView).getVisibility());
        // The default "x" would come back if the key were missing, so these show both keys are
        // stored as empty strings.
        assertEquals("", prefs().getString("userToken", "x"));
        assertEquals("", prefs().getString("userId", "x"));
        assertNull(shadowOf(refused).getNextStartedActivity());
    }

    /**
     * Set by versionDialog so each version test can read the intents that MainActivity starts
     * after the dialog.
     */
    private MainActivity updating;

    private AlertDialog versionDialog(String force) throws Exception {
        // The stub service reads its data on its own thread, so changes are made under the same
        // lock that record uses.
        synchronized (service.data()) {
            // force_update is "0" for a skippable version and "1" for a forced one; the dialog's
            // message must be whats_new.
            service.data().getJSONArray("app_versions").put(new JSONObject().put("app_version_id", "9")
                    .put("platform", "android").put("version_value", "17").put("whats_new", "Faster search.")
                    .put("release_date", "2024-05-01 00:00:00").put("force_update", force)
                    .put("extra_1", "https://example.com/stockmanager/android17"));
        }
        updating = submitSignInForm("demo", "demo123");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Faster search.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Not cancelable, so the user has to choose a button.
        assertFalse(shadowOf(dialog).isCancelable());
        return dialog;
    }

    /** A newer skippable version offers Skip, which goes on to Home. */
    @Test
    public void newVersionCanBeSkipped() throws Exception {
        AlertDialog dialog = versionDialog("0");
        assertEquals(updating.getString(R.string.main_skip), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(HomeActivity.class.getName(), nextStarted(updating).getComponent().getClassName());
    }

    /** A forced version offers only Update, which opens the store address. */
    @Test
    public void forcedNewVersionOffersOnlyUpdate() throws Exception {
        AlertDialog dialog = versionDialog("1");
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent store = nextStarted(updating);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("https://example.com/stockmanager/android17"), store.getData());
        // After settling, nothing else is started: Update does not go on to Home.
        settle();
        assertNull(shadowOf(updating).getNextStartedActivity());
    }

    /** An expired password opens the expired-password screen; changing it leads to Home. */
    @Test
    public void expiredPasswordMustBeChangedBeforeHome() throws Exception {
        // The seeded "expired" account signs in and MainActivity asks for a password change before
        // anything else.
        MainActivity main = submitSignInForm("expired", "expired123");
        ShadowActivity.IntentForResult request = startedForResult(main);
        assertEquals(ChangePasswordActivity.class.getName(), request.intent.getComponent().getClassName());
        ChangePasswordActivity change = start(ChangePasswordActivity.class, request.intent);
        assertEquals(change.getString(R.string.change_password_password_expired), text(change, R.id.changePasswordTitleText));
        // Invisible rather than gone, so the screen's layout stays as on the user-screen path
        // while there is no way back.
        assertEquals(View.INVISIBLE, change.findViewById(R.id.changePasswordBackButton).getVisibility());
        assertEquals(View.VISIBLE, change.findViewById(R.id.changePasswordHintText).getVisibility());
        save(change, "expired123", "renewed9", "renewed9");
        waitFor(change::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        // The seeded record with user_id 2 is the expired account; its new password and an expiry
        // date after today are both stored.
        assertEquals("renewed9", record("users", "user_id", "2", false).getString("password"));
        assertTrue(AppGlobal.isDateAfterToday(record("users", "user_id", "2", false).getString("password_expiry_date")));
        // Robolectric does not deliver the child's result to MainActivity, so RESULT_OK is handed
        // back by hand, after which Home starts.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(HomeActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    /** Back on the expired-password screen leaves the app instead of reaching Home. */
    @Test
    public void backOnExpiredPasswordScreenExitsApp() {
        MainActivity main = submitSignInForm("expired", "expired123");
        ChangePasswordActivity change = start(ChangePasswordActivity.class, startedForResult(main).intent);
        // Backing out of the forced change finishes MainActivity too, and Home is never started.
        change.onBackPressed();
        waitFor(main::isFinishing);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** The four input checks answer without the service; a service that is down fails the update. */
    @Test
    public void changePasswordChecksInput() throws Exception {
        ChangePasswordActivity change = openChangePassword();
        // Each save trips one check, in this order: empty old password, empty confirmation, a new
        // password of three characters (four passes), and confirmation not matching.
        save(change, "", "abcd", "abcd");
        assertEquals(change.getString(R.string.change_password_enter_old_password), ShadowToast.getTextOfLatestToast());
        save(change, "demo123", "abcd", "");
        assertEquals(change.getString(R.string.change_password_enter_new_password), ShadowToast.getTextOfLatestToast());
        save(change, "demo123", "abc", "abc");
        assertEquals(change.getString(R.string.change_password_enter_new_password_minimum_chars), ShadowToast.getTextOfLatestToast());
        save(change, "demo123", "abcd", "abce");
        assertEquals(change.getString(R.string.change_password_entered_not_match), ShadowToast.getTextOfLatestToast());
        // After settling the stored password is unchanged, so none of the four checks reached the
        // service.
        settle();
        assertEquals("demo123", record("users", "user_id", "1", false).getString("password"));
        // With valid input and the service stopped, the update fails, the save button is usable
        // again and the screen stays open.
        service.stop();
        save(change, "demo123", "abcd", "abcd");
        assertToast(change, R.string.failed_to_update);
        assertTrue(change.findViewById(R.id.passwordExpiredSaveButton).isEnabled());
        assertFalse(change.isFinishing());
    }

    /** Wrong old password and the same password are refused; a new one is stored and its token kept. */
    @Test
    public void changePasswordFromUserScreen() throws Exception {
        ChangePasswordActivity change = openChangePassword();
        // Wrong old password, then the new password equal to the old; both answers come from the
        // service.
        save(change, "nope123", "fresh123", "fresh123");
        assertToast(change, R.string.change_password_old_password_incorrect);
        save(change, "demo123", "demo123", "demo123");
        assertToast(change, R.string.change_password_new_password_used_before);
        save(change, "demo123", "fresh123", "fresh123");
        waitFor(change::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        assertEquals("fresh123", record("users", "user_id", "1", false).getString("password"));
        // A fresh MainActivity still goes straight to Home, so the token saved after the change is
        // accepted.
        MainActivity again = start(MainActivity.class);
        assertEquals(HomeActivity.class.getName(), nextStarted(again).getComponent().getClassName());
    }

    /** The profile shows the user; a time zone chosen from the menu is stored; a token the service no longer accepts fails the load. */
    @Test
    public void profileShowsUserAndStoresTimeZone() throws Exception {
        openUser(signIn());
        assertEquals("demo", text(user, R.id.userUsernameText));
        assertEquals("demo@example.com", text(user, R.id.userEmailText));
        // The seeded time zone is shown by its label, and picking another label stores its zone
        // id.
        assertEquals("(GMT+08:00) 北京，上海", text(user, R.id.userTimezoneText));
        ((View) user.findViewById(R.id.userTimezoneText).getParent()).performClick();
        pickMenuItem("(GMT+09:00) 东京");
        assertEquals("(GMT+09:00) 东京", text(user, R.id.userTimezoneText));
        // The back button is visible again once the save has answered, and only then is the stored
        // zone checked.
        waitFor(() -> user.findViewById(R.id.userBackButton).getVisibility() == View.VISIBLE);
        assertEquals("Asia/Tokyo", record("users", "user_id", "1", false).getString("timezone"));
        synchronized (service.data()) {
            // Changing the password on the service side makes the saved token, which is built from
            // the password, match no longer.
            record("users", "user_id", "1", false).put("password", "changedElsewhere");
        }
        UserActivity refused = start(UserActivity.class, new Intent(user, UserActivity.class));
        assertMessage(refused, R.string.failed_to_load);
        // On a failed load the content stays hidden and only the loading indicator's message
        // shows.
        assertEquals(View.GONE, refused.findViewById(R.id.userContentView).getVisibility());
    }

    /** Logging out from the user screen returns MainActivity to the form and forgets the token. */
    @Test
    public void logOutReturnsToSignInForm() {
        MainActivity main = submitSignInForm("demo", "demo123");
        openUser(nextStarted(main));
        // Log out asks for confirmation first; the positive button confirms.
        clickText(user, R.string.activity_user_log_out);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The sign-in button enabled again shows MainActivity has returned to its form.
        waitFor(() -> main.findViewById(R.id.mainLoginButton).isEnabled());
        assertEquals(main.getString(R.string.main_login), text(main, R.id.mainLoginButton));
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainLoginView).getVisibility());
        assertEquals("", prefs().getString("userToken", "x"));
        Intent back = nextStarted(user);
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // The user screen starts MainActivity with CLEAR_TOP, which brings back the existing
        // MainActivity instead of stacking a new one.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /** Back on Home closes MainActivity too, through the ExitEvent. */
    @Test
    public void backOnHomeExitsApp() {
        MainActivity main = submitSignInForm("demo", "demo123");
        HomeActivity home = home(nextStarted(main));
        // Home finishes at once, and MainActivity finishes after the exit event reaches it.
        home.onBackPressed();
        assertTrue(home.isFinishing());
        waitFor(main::isFinishing);
    }
}
