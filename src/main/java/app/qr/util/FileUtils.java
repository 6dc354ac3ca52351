/*
 * Holds helpers for files and content URIs. It copies a file into a directory, resolves a
 * document, content or file URI to a file-system path, builds a shareable URI for a file, turns
 * text into a valid file name, reads an exact number of bytes from a stream, and filters or sorts
 * directory listings. Path resolution branches on the URI's scheme and provider authority. For
 * MediaStore, downloads and plain content URIs, it queries the "_data" column through
 * getDataColumn.
 */
package app.qr.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.syderix.qrscanner.ScannerApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;

public class FileUtils {
    /**
     * Compares lower-cased names, so "b.txt" sorts before "C.txt", and "Readme" and "readme"
     * compare as equal.
     */
    public static Comparator<File> nameComparator = new Comparator<File>() {
        @Override
        public int compare(File f1, File f2) {
            return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
        }
    };

    /**
     * The target path is dstDirPath and copyName joined with no separator. So dstDirPath must end
     * in "/": "/sdcard/out/" plus "a.png" gives "/sdcard/out/a.png", but "/sdcard/out" would give
     * "/sdcard/outa.png".
     */
    public static boolean copyFileToDir(String srcPath, String dstDirPath,
                                        String copyName) {
        File src = new File(srcPath);
        File dstDir = new File(dstDirPath);
        byte[] buf = new byte[2048];
        // Returns false before opening anything unless the source is a regular file and the target
        // is a writable directory.
        if (!src.isFile() || !dstDir.isDirectory() || !dstDir.canWrite()) {
            return false;
        }
        // An existing file at this path is truncated and overwritten by the FileOutputStream.
        File dst = new File(dstDirPath + copyName);
        try (BufferedOutputStream out = new BufferedOutputStream(
                    new FileOutputStream(dst));
             BufferedInputStream in = new BufferedInputStream(new FileInputStream(
                    src))) {
            // Copies in 2048-byte chunks. Both streams are closed on every path, a failed read or
            // write included.
            while (true) {
                int len = in.read(buf, 0, buf.length);
                if (len == -1) {
                    out.flush();
                    return true;
                }
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the "_data" string of the first row. It returns null when the query gives no cursor
     * or no rows, and the cursor is closed in every case. A provider without that column makes
     * getColumnIndexOrThrow throw IllegalArgumentException.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column = "_data";
        String[] projection = new String[]{"_data"};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(column));
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Document URIs are checked first, from API 19 on; then content URIs, then file URIs. A
     * document URI from a provider whose authority equals the given authority returns its document
     * id unchanged as the path.
     */
    public static String getFilePath(Context context, String authority, Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            if (!TextUtils.isEmpty(authority) && authority.equals(uri.getAuthority())) {
                return DocumentsContract.getDocumentId(uri);
            }
            String[] split;
            String type;
            if (isExternalStorageDocument(uri)) {
                split = DocumentsContract.getDocumentId(uri).split(":");
                // Only the primary volume is mapped: "primary:DCIM/a.jpg" becomes the external
                // storage directory plus "/DCIM/a.jpg". Ids from other volumes fall through to the
                // final null.
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument(uri)) {
                // Only a numeric downloads document id is looked up. Another id, such as the
                // "msf:12" or "raw:/path" of newer providers, gives null.
                try {
                    return getDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(DocumentsContract.getDocumentId(uri))), null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if (isMediaDocument(uri)) {
                // Media ids look like "image:42". The prefix picks the MediaStore collection and
                // the number is matched against _id. A prefix other than image, video or audio
                // gives null.
                split = DocumentsContract.getDocumentId(uri).split(":");
                type = split[0];
                Uri contentUri = null;
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                return contentUri == null ? null : getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // For this photos provider the last path segment is returned as is, with no query.
            if (isGooglePhotosUri(uri)) {
                return uri.getLastPathSegment();
            }
            return getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Reached for non-primary storage volumes, other document authorities and schemes other
        // than content and file.
        return null;
    }

    public static Uri getUriForFile(File imageFile) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(ScannerApplication.getInstance(), "com.syderix.qrscanner.qrcodescanner.qrcodegenerator.fileProvider", imageFile) : Uri.fromFile(imageFile);
    }

    /**
     * Each authority check is an exact string match, so a URI with a null authority gives false.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /** The name with each character a file name can't hold, such as the "/" of a URL, as "_". */
    public static String toFileName(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * Loops because a single read may return fewer bytes than asked. A negative size throws
     * IllegalArgumentException, and zero returns an empty array without reading. With size 10,
     * reads of 6 then 4 return the data; reads of 6 then -1 throw an IOException with current 6.
     */
    public static byte[] readStreamBytes(InputStream in, int size) throws IOException {
        if (size < 0) {
            throw new IllegalArgumentException("Size must be equal or greater than zero: " + size);
        } else if (size == 0) {
            return new byte[0];
        } else {
            byte[] data = new byte[size];
            int bytesRead = 0;
            while (bytesRead < size) {
                int len = in.read(data, bytesRead, size - bytesRead);
                if (len == -1) {
                    break;
                }
                bytesRead += len;
            }
            if (bytesRead == size) {
                return data;
            }
            throw new IOException("Unexpected readed size. current: " + bytesRead + ", excepted: " + size);
        }
    }

    /**
     * Accepts regular files whose names do not start with ".". Directories and hidden files are
     * left out.
     */
    public static FileFilter visibleFileFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            String name = file.getName();
            if (file.isFile() && !name.startsWith(".")) {
                return true;
            }
            return false;
        }
    };
    /**
     * Accepts directories whose names do not start with ".". Files and hidden directories are left
     * out.
     */
    public static FileFilter directoryFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            String name = file.getName();
            if (file.isDirectory() && !name.startsWith(".")) {
                return true;
            }
            return false;
        }
    };

}
