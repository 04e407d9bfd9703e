package com.briritro.framecapture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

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
        final MainActivity main = FirstStart.acceptTerms().get();
        final VideoGridFragment fragment = (VideoGridFragment) main.getSupportFragmentManager().findFragmentByTag("video");
        VideoGridTest.waitFor(() -> !MediaLibrary.getInstance(main).isInprogress() && fragment.getListAdapter().getCount() > 0);
        VideoGridTest.waitFor(() -> {
            for (int i = 0; i < fragment.getListAdapter().getCount(); i++)
                if (Util.getPictureFromCache((Media) fragment.getListAdapter().getItem(i)) == null)
                    return false;
            return true;
        });

        System.out.println("Title: " + main.getSupportActionBar().getTitle());
        ListView drawer = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            System.out.println("Drawer: " + ((MenuDrawerItem) drawer.getAdapter().getItem(i)).getTitle());
        for (int i = 0; i < fragment.getListAdapter().getCount(); i++) {
            View row = fragment.getListAdapter().getView(i, null, fragment.getGridView());
            System.out.println("Row: " + ((TextView) row.findViewById(R.id.ml_item_title)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.ml_item_subtitle)).getText());
        }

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
