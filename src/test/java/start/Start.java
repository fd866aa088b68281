/*
 * Resolves the app's MAIN/LAUNCHER activity and builds it. It then builds the screen that activity
 * asked to start during setup, or the -Dactivity class instead, since Robolectric only records
 * startActivity calls. Once the main looper is drained, the top decor view is drawn, saved as PNG
 * and walked for its texts.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the app under Robolectric as Android would (the Application, then the launcher
 * activity, or the one named by -Dactivity), shows the screen on top, saves its picture to
 * target/screen.png and prints its visible texts. Not a test: run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // resolveActivity gives null if no activity matches, and reading its activityInfo then
        // throws.
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, info.activityInfo.name);
        Activity top = launch(intent);
        // The first recorded startActivity intent, or null if setup started none.
        Intent next = shadowOf(top).getNextStartedActivity();
        String name = System.getProperty("activity", "");
        if (!name.isEmpty()) {
            // another screen, started from the launcher activity as a user reaches it
            next = new Intent().setClassName(app, name);
        }
        if (next != null && next.getComponent() != null) {
            top = launch(next); // the screen it started (the agreement on first run) is on top
        }
        // Runs tasks posted during setup so their UI changes show in the picture.
        shadowOf(Looper.getMainLooper()).idle();
        View root = top.getWindow().getDecorView();
        // createBitmap rejects zero sizes, so a view that was never laid out still gives a 1x1
        // picture.
        Bitmap picture = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The target folder must already exist under the working directory, or this throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen on top: " + top.getClass().getName() + " (picture: target/screen.png)");
        printTexts(root);
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible in that order, as a real
        // launch would.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Depth first; a view that is not VISIBLE hides its whole subtree, so texts inside a GONE
     * group are not printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
