/*
 * Holds a storage root path computed once, when the class first loads; the tests reassign it in
 * AppState.reset.
 */
package app.qr.scanner.core.contact;

import android.os.Environment;

import java.io.File;

public class ContactFieldKeys {
    /** The external storage root with a trailing separator, for example "/sdcard/". */
    public static String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
}
