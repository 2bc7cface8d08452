package com.zenvanix.smartlocker;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvanix.smartlocker.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start example: does the host's part (a device with a few launcher apps), opens the app's
 * launcher screen, prints the texts it shows and saves a screenshot to target/start.png.
 * Run it with the README's start command; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        // Three apps, so the screenshot shows a list of more than one row.
        TestSupport.installLauncherApp("com.example.mail", "Mail");
        TestSupport.installLauncherApp("com.example.camera", "Camera");
        TestSupport.installLauncherApp("com.example.bank", "Bank");

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The app list is read on a background thread and shown through the main looper.
        for (int i = 0; i < 50 && activity.findViewById(R.id.fab_lock).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("Title: " + activity.getTitle());
        printTexts(root);

        // The decor view must have a non-zero size, or createBitmap throws. NATIVE graphics mode
        // makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, taken from the working directory; the target folder must exist or the
        // stream cannot be opened.
        File screenshot = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + screenshot.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Hidden and gone views are skipped with all their children, so only what is on screen is
        // printed.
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
