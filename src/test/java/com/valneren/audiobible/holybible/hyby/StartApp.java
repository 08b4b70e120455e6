/*
 * Boots the launcher screen under Robolectric with native graphics and sizes its decor view to a
 * fixed 480 by 1600 pixels. It then walks the view tree to print the texts that are shown, and
 * renders the same tree into a bitmap of that size. Measuring and layout must come before drawing,
 * since a view that was never laid out has zero size and draws nothing.
 */
package com.valneren.audiobible.holybible.hyby;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the README's start command. Starts the app as Android does (the manifest's
 * Application, then its launcher), prints the texts on the screen and draws it to
 * target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity launcher = LauncherTest.startLauncher();
        System.out.println("Application: " + launcher.getApplication().getClass().getName());
        System.out.println("Screen: " + launcher.getClass().getName() + " \"" + launcher.getTitle() + "\"");
        View root = launcher.getWindow().getDecorView();
        // The EXACTLY specs make the decor view take the bitmap's size, whatever size its content
        // asks for.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 1600, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is resolved against the working directory, and FileOutputStream throws
        // FileNotFoundException if the target folder does not exist.
        File png = new File("target/launcher.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so hidden texts are
        // skipped; subclasses such as Button and EditText also count as TextView here.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
