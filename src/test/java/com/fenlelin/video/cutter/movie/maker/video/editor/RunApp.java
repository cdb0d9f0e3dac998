package com.fenlelin.video.cutter.movie.maker.video.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.media.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Starts the app in Robolectric, its host here: `mvn -q test -Dtest=RunApp -Dvideos=DIR`. It is no
 * test, and the default run leaves it out. The videos of DIR are copied into the Movies folder of
 * the external storage, where the gallery finds them; the launcher's screen is printed and saved as
 * target/app.png.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        File[] videos = new File(System.getProperty("videos", ".")).listFiles();
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        movies.mkdirs();
        for (File video : videos == null ? new File[0] : videos) {
            if (video.isFile()) {
                Files.copy(video.toPath(), new File(movies, video.getName()).toPath());
            }
        }
        ActivityMainLauncher launcher = Robolectric.buildActivity(ActivityMainLauncher.class).setup().get();
        View screen = launcher.getWindow().getDecorView();
        print(screen);
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/app.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Videos in " + movies + ": " + movies.list().length + "; screen saved as target/app.png");
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
