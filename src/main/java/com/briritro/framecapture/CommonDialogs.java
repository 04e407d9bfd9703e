/*
 * Builds the app's alert dialogs through three private builders: message gives one positive button
 * that runs the FCRunnable with null, confirm adds a Cancel button, and list shows a string array
 * in a ListView instead of buttons. The public factories pick the title, text and button label,
 * and deleteMedia wraps the caller's runnable so the deletion happens first. Each factory returns
 * the dialog without showing it.
 */
package com.briritro.framecapture;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;

/**
 * The app's dialogs. A list dialog runs its FCRunnable with the chosen position (an Integer), which
 * closes it; the others run it with null on OK, and Cancel only closes them.
 */
public class CommonDialogs extends AlertDialog {
    public final static String TAG = "FC/CommonDialogs";

    /**
     * Private, so dialogs come only from the static factories.
     */
    private CommonDialogs(Context context, int title) {
        super(context);
        setTitle(title);
    }

    /**
     * target is a folder, a file path or a "file://" location (not encoded). A folder is deleted
     * with its contents. The file's MediaStore row goes too, so a rescan does not bring it back.
     */
    public static CommonDialogs deleteMedia(Context context, String target, final FCRunnable runnable) {
        // A target starting with Util.SCHEME_FILE_AND_SEPARATOR has that prefix cut off, so File
        // gets a plain path.
        final File file = new File(target.startsWith(Util.SCHEME_FILE_AND_SEPARATOR) ? target.substring(Util.SCHEME_FILE_AND_SEPARATOR.length()) : target);
        String message = context.getString(R.string.dialog_delete_message, file.getName());
        return confirm(context, R.string.dialog_delete, message, android.R.string.ok, new FCRunnable() {
            @Override
            public void run(Object o) {
                // Order matters: the files go first, then the MediaStore row, and only then the
                // caller's runnable, so it sees the deletion done.
                delete(file);
                removeFromGallery(file);
                runnable.run(o);
            }
        });
    }

    /**
     * The runnable reads the new name from the view and renames.
     */
    public static CommonDialogs renameFile(Context context, File file, View view, FCRunnable runnable) {
        CommonDialogs dialog = confirm(context, R.string.dialog_rename, null, android.R.string.ok, runnable);
        // The caller's view becomes the dialog content, above the OK and Cancel buttons that
        // confirm adds.
        dialog.setView(view);
        return dialog;
    }

    public static void removeFromGallery(File file) {
        // Deletes rows in the external Files table whose DATA column equals the path exactly.
        FCApplication.getAppContext().getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                MediaStore.MediaColumns.DATA + "=?", new String[] { file.getPath() });
    }

    public static CommonDialogs audioPermissionConfirm(Activity activity, FCRunnable runnable) {
        // The positive button carries the settings label; what it opens is up to the runnable,
        // which gets null.
        return confirm(activity, R.string.dialog_permission, activity.getText(R.string.dialog_audio_permission_message),
                R.string.dialog_settings, runnable);
    }

    public static CommonDialogs storagePermissionConfirm(Activity activity, FCRunnable runnable) {
        return confirm(activity, R.string.dialog_permission, activity.getText(R.string.dialog_storage_permission_message),
                R.string.dialog_settings, runnable);
    }

    /**
     * Positions 0, 1 and 2 are 90, 180 and 270 degrees.
     */
    public static CommonDialogs rotateDialog(Activity activity, FCRunnable runnable) {
        return list(activity, R.string.dialog_rotate, R.array.dialog_rotate_options, runnable);
    }

    public static CommonDialogs rotateDialogConfirm(Activity activity, FCRunnable runnable) {
        return confirm(activity, R.string.dialog_rotate, activity.getText(R.string.dialog_rotate_message),
                android.R.string.ok, runnable);
    }

    /**
     * Position 0 removes the audio, 1 loads a track from a file, 2 records one.
     */
    public static CommonDialogs audioDialog(Activity activity, FCRunnable runnable) {
        return list(activity, R.string.dialog_audio, R.array.dialog_audio_options, runnable);
    }

    /**
     * position is the position chosen in audioDialog, as text.
     */
    public static CommonDialogs audioDialogConfirm(String position, Activity activity, FCRunnable runnable) {
        // position must be decimal text within the messages array, so "1" picks the second
        // message; other text throws NumberFormatException and an out-of-range number throws
        // ArrayIndexOutOfBoundsException.
        String message = activity.getResources().getStringArray(R.array.dialog_audio_messages)[Integer.parseInt(position)];
        return confirm(activity, R.string.dialog_audio, message, android.R.string.ok, runnable);
    }

    /**
     * OK is the only way out.
     */
    public static CommonDialogs videoErrorDialog(Activity activity, FCRunnable runnable) {
        CommonDialogs dialog = message(activity, R.string.dialog_video_error, activity.getText(R.string.dialog_video_error_message),
                android.R.string.ok, runnable);
        // Back and taps outside the dialog do not dismiss it.
        dialog.setCancelable(false);
        return dialog;
    }

    private static CommonDialogs message(Context context, int title, CharSequence message, int ok, final FCRunnable runnable) {
        CommonDialogs dialog = new CommonDialogs(context, title);
        dialog.setMessage(message);
        dialog.setButton(BUTTON_POSITIVE, context.getText(ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // The dialog closes after the click, as usual for an AlertDialog button, and the
                // runnable gets null.
                runnable.run(null);
            }
        });
        return dialog;
    }

    private static CommonDialogs confirm(Context context, int title, CharSequence message, int ok, FCRunnable runnable) {
        CommonDialogs dialog = message(context, title, message, ok, runnable);
        // A null listener still dismisses the dialog when Cancel is pressed, without running
        // anything.
        dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (DialogInterface.OnClickListener) null);
        return dialog;
    }

    private static CommonDialogs list(Context context, int title, int items, final FCRunnable runnable) {
        CommonDialogs dialog = new CommonDialogs(context, title);
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
                context.getResources().getStringArray(items)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is boxed to an Integer; nothing here dismisses the dialog, so closing
                // it is left to the runnable.
                runnable.run(position);
            }
        });
        dialog.setView(list);
        return dialog;
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file, so the recursion stops there; children go first
        // because a folder must be empty before it can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                delete(child);
        }
        // A failure is only logged; the remaining entries are still attempted.
        if (!file.delete())
            Log.w(TAG, "Could not delete " + file.getPath());
    }
}
