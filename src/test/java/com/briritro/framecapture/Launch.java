package com.briritro.framecapture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import device.DeviceMedia;

/**
 * The start: `mvn test -Dtest=Launch -Dmedia=<folder>` runs the app in Robolectric, its host here.
 * It points the device stand-in at the folder, starts the launcher activity, accepts the terms as a
 * first-time user would, prints what the main screen shows and saves it to target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class Launch {
    @Test
    public void start() throws Exception {
        DeviceMedia.install(new File(System.getProperty("media")));
        FirstStart.fresh();
        MainActivity main = FirstStart.acceptTerms().get();
        List<String> rows = VideoGridTest.rows(main);

        System.out.println("Title: " + main.getSupportActionBar().getTitle());
        ListView drawer = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            System.out.println("Drawer: " + ((MenuDrawerItem) drawer.getAdapter().getItem(i)).getTitle());
        for (String row : rows)
            System.out.println("Row: " + row);

        View decor = main.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        File png = new File("target/launch.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
