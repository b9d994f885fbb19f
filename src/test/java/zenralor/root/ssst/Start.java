/*
 * Drives MyActivity through its full start-up under Robolectric with native graphics, so the
 * window renders as on a device. The decor view is then drawn into a bitmap and walked for visible
 * text. The latest dialog is checked last, after the window has been captured.
 */
package zenralor.root.ssst;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The start command (README): launches MyActivity as the launcher does, saves the window as
 * target/start.png and prints the texts that show. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land") // the screen turned as MyActivity asks
public class Start {
    @Test
    public void start() throws Exception {
        // The launcher's own intent, so the activity receives the same action and category as a
        // real launch.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("zenralor.root.ssst");
        // setup() runs create, start, resume and visible, so the decor view is laid out; without
        // it width and height stay zero and createBitmap throws.
        MyActivity activity = Robolectric.buildActivity(MyActivity.class, launch).setup().get();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("Window (target/start.png): " + texts);
        // Only the most recently created dialog is seen; it is null when none was made.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("Dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    /**
     * Depth-first walk in child order; isShown is false when the view or any ancestor is hidden,
     * so whole hidden subtrees are skipped, and buttons count as TextViews.
     */
    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) texts.append('[').append(((TextView) view).getText()).append("] ");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
