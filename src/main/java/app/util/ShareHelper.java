/*
 * Both methods build a send intent carrying subject, text and the files as content URIs from
 * toUri. They add a read grant so the receiving app can open the files, and start the intent
 * wrapped in a chooser. shareFiles passes a one-item list to shareFile, so a single file always
 * goes out the same way.
 */
package app.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shares local files with other apps through the system chooser. Files are handed over as
 * content URIs of the app's FileProvider with a read grant.
 */
public class ShareHelper {

    /**
     * Must equal the authority of the FileProvider the app declares; getUriForFile throws
     * IllegalArgumentException for a file outside that provider's configured paths.
     */
    public static final String AUTHORITY = "com.inseal.CarDVR.fileprovider";

    /** One file: ACTION_SEND in a chooser titled title. */
    public static void shareFile(Activity activity, String title, String subject, String text,
                                 String path, String mime) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mime);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_STREAM, toUri(activity, path));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, title));
    }

    /** One file goes as ACTION_SEND, several as ACTION_SEND_MULTIPLE; an empty list does nothing. */
    public static void shareFiles(Activity activity, String title, String subject, String text,
                                  List<String> paths, String mime) {
        if (paths == null || paths.size() == 0) {
            return;
        }
        if (paths.size() == 1) {
            shareFile(activity, title, subject, text, paths.get(0), mime);
            return;
        }
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (String path : paths) {
            uris.add(toUri(activity, path));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType(mime);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The URIs go as a list extra, as ACTION_SEND_MULTIPLE expects, and all the files share
        // the one mime type.
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, title));
    }

    private static Uri toUri(Activity activity, String path) {
        return FileProvider.getUriForFile(activity, AUTHORITY, new File(path));
    }
}
