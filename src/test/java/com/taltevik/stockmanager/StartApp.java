/*
 * A single JUnit method serves as the entry point: it starts MainActivity, signs in from system
 * properties when a username is given, then prints and draws whatever screen is current.
 */
package com.taltevik.stockmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltevik.stockmanager.activity.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test: the README's start command (mvn test -Dtest=StartApp -Dusername=… -Dpassword=…).
 * Starts the stand-in service and MainActivity as the launcher does, signs in when given a user,
 * then prints the texts of the screen it reaches and saves it as target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        // Without a username property only the sign-in screen is printed and saved.
        Activity screen = start(MainActivity.class);
        String username = System.getProperty("username");
        if (username != null) {
            type(screen, R.id.mainUsernameEdit, username);
            // The password defaults to the empty string when its property is missing.
            type(screen, R.id.mainPasswordEdit, System.getProperty("password", ""));
            click(screen, R.id.mainLoginButton);
            // screen is reassigned below, so the lambda captures this effectively final copy.
            Activity main = screen;
            // Sign-in ends either in a started screen or, when refused, in a toast; peek leaves
            // the intent for the next line to take.
            waitFor(() -> shadowOf(main).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null) {
                // A started screen is built from the intent's class name and taken to resumed by
                // setup(); with only a toast the sign-in screen stays current.
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            settle();
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; native graphics mode makes draw()
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }

    /**
     * Prints each non-empty text in view order, skipping any view that is not VISIBLE together
     * with all of its children.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
