/*
 * Loads the image whose path arrives in the "parameters" extra and derives a second bitmap from it
 * with Util.cropBorders. Both bitmaps go into a ListView through ImageEditAdapter, original first.
 * The derived bitmap stays in a field so that a tap on the second row can write it next to the
 * source file under a derived name. A successful write closes the activity; a failed one leaves it
 * open with a message.
 */
package com.briritro.framecapture.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.briritro.framecapture.R;
import com.briritro.framecapture.Util;
import com.briritro.framecapture.util.ImageEditAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows an image above its copy with the black borders cropped. A tap on the copy saves it beside
 * the original as <name>_crop.<ext>.
 */
public class EditionActivity extends Activity {
    public static final String TAG = "FC/EditionActivity";

    /**
     * Screen height in pixels, refreshed from the default display on every onCreate; being static,
     * it is shared by all instances.
     */
    public static int mHeight;
    private String mPath;
    private Bitmap mCropped;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edition);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mHeight = metrics.heightPixels;

        // The path is kept because saveCropped builds the output file name and folder from it.
        mPath = getIntent().getStringExtra("parameters");
        Bitmap original = BitmapFactory.decodeFile(mPath);
        mCropped = Util.cropBorders(original, original.getWidth(), original.getHeight());

        ImageEditAdapter adapter = new ImageEditAdapter(this);
        // The order of adding fixes the row positions: original at 0, cropped copy at 1, which the
        // click listener relies on.
        adapter.add(original);
        adapter.add(mCropped);
        ListView list = findViewById(R.id.edition_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 is the cropped copy.
                if (position == 1) {
                    saveCropped();
                }
            }
        });
    }

    private void saveCropped() {
        File source = new File(mPath);
        String name = source.getName();
        // Gallery images always carry an extension, since the gallery lists them by it.
        String extension = name.substring(name.lastIndexOf("."));
        // The last dot splits the name from the extension, so photo.v2.jpg becomes
        // photo.v2_crop.jpg in the same folder.
        File target = new File(source.getParentFile(), name.substring(0, name.lastIndexOf(".")) + "_crop" + extension);
        // PNG images stay PNG, everything else is written as JPEG, as captures are.
        Bitmap.CompressFormat format = extension.equalsIgnoreCase(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try {
            FileOutputStream fos = new FileOutputStream(target);
            // Quality 100 matters only for JPEG, since PNG is lossless and ignores it.
            mCropped.compress(format, 100, fos);
            fos.close();
            Toast.makeText(this, R.string.edition_saved, Toast.LENGTH_SHORT).show();
            // Reached only after the write and close succeed; an IOException skips it and keeps
            // the screen open.
            finish();
        } catch (IOException e) {
            Log.e(TAG, "Could not save " + target, e);
            Toast.makeText(this, R.string.storage, Toast.LENGTH_LONG).show();
        }
    }
}
