/*
 * File helpers for storage on removable volumes. Writes to the SD card go through the Storage
 * Access Framework tree URI stored in preferences. getDocumentFile maps a java.io.File onto a
 * DocumentFile under that tree. It first locates the root path that the tree URI covers, then
 * walks or creates the path segments below that root. The root is found by matching the tree's
 * volume id to a mounted volume, or failing that by getExternalStorageRoots. The remaining helpers
 * delete directory trees and test whether a file can be written.
 */
package app.vault;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evnemex.EvneMexApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class StorageUtils {
    /**
     * Children are deleted before their directory, so the directory is empty when its own delete
     * runs; a null listing counts as empty, and the results of each delete are ignored.
     */
    public static void deleteRecursively(final File file) {
        if (file.isDirectory()) {
            final File[] listFiles = file.listFiles();
            final int length = listFiles == null ? 0 : listFiles.length;
            int i = 0;
            while (i < length) {
                deleteRecursively(listFiles[i]);
                ++i;
            }
        }
        file.delete();
    }

    /**
     * Returns null when no tree URI is stored, when the path can't be resolved or when no matching
     * root is found. Missing intermediate folders are created only if createParents is set, and a
     * missing last segment is created as a directory or as a file depending on isDirectory.
     */
    public static androidx.documentfile.provider.DocumentFile getDocumentFile(final File file, final boolean isDirectory, final boolean createParents) {
        final Uri extSdCardUri = getExtSdCardUri();
        if (extSdCardUri == null) {
            return null;
        }
        final String canonicalPath;
        try {
            canonicalPath = file.getCanonicalPath();
        }
        catch (IOException ex) {
            return null;
        }
        String storageRootFor;
        // On API levels above 26, the volume that holds the file is used only if its UUID equals
        // the tree URI's volume id.
        if (Build.VERSION.SDK_INT > 26) {
            final StorageVolume storageVolume = ((StorageManager)EvneMexApp.Companion.requireInstance().getSystemService(Context.STORAGE_SERVICE)).getStorageVolume(file);
            if (storageVolume != null && storageVolume.getUuid() != null && storageVolume.getUuid().equals(getVolumeId(extSdCardUri))) {
                // Reads the volume path out of the parcelled StorageVolume
                final Parcel parcel = Parcel.obtain();
                storageVolume.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                // The first string and the int are read only to advance the parcel position, so
                // the next read returns the volume path; this depends on the platform's field
                // order for StorageVolume.
                parcel.readString();
                parcel.readInt();
                final String volumePath = parcel.readString();
                parcel.recycle();
                storageRootFor = joinStoragePath(extSdCardUri, volumePath);
                // A root the file doesn't lie under is discarded, so the fallback below is tried.
                if (storageRootFor != null && !canonicalPath.startsWith(storageRootFor)) {
                    storageRootFor = null;
                }
            }
            else {
                storageRootFor = null;
            }
        }
        else {
            // On older levels, the volume path is looked up by id through reflection and then
            // extended with the tree's relative path.
            storageRootFor = joinStoragePath(extSdCardUri, getVolumePath(getVolumeId(extSdCardUri)));
            if (storageRootFor == null || !canonicalPath.startsWith(storageRootFor)) {
                storageRootFor = null;
            }
        }
        if (storageRootFor == null) {
            storageRootFor = getStorageRootFor(file);
        }
        if (storageRootFor == null) {
            return null;
        }
        // The extra 1 skips the separator after the root; for example, "/storage/X/DCIM/a.jpg"
        // under the root "/storage/X" leaves "DCIM/a.jpg", which splits into "DCIM" and "a.jpg".
        final String substring = canonicalPath.substring(1 + storageRootFor.length());
        androidx.documentfile.provider.DocumentFile documentFile = androidx.documentfile.provider.DocumentFile.fromTreeUri(EvneMexApp.Companion.requireInstance(), extSdCardUri);
        if (documentFile == null) {
            FirebaseCrashlytics.getInstance().log(String.format("Failed to locate tree URI for %s", extSdCardUri.toString()));
            return null;
        }
        final String[] split = substring.split("\\/");
        for (int i = 0; i < split.length; ++i) {
            androidx.documentfile.provider.DocumentFile documentFile2 = documentFile.findFile(split[i]);
            if (documentFile2 == null) {
                // Every segment except the last is a parent folder.
                if (i < split.length - 1) {
                    if (!createParents) {
                        return null;
                    }
                    documentFile2 = documentFile.createDirectory(split[i]);
                }
                else if (isDirectory) {
                    documentFile2 = documentFile.createDirectory(split[i]);
                }
                else {
                    // New files get the MIME type "image" whatever their name.
                    documentFile2 = documentFile.createFile("image", split[i]);
                }
            }
            documentFile = documentFile2;
        }
        return documentFile;
    }

    /**
     * Returns the first external root that prefixes the file's canonical path, or null when there
     * is none or canonicalisation fails.
     */
    public static String getStorageRootFor(final File file) {
        final String[] externalStorageRoots = getExternalStorageRoots();
        try {
            for (final String root : externalStorageRoots) {
                if (file.getCanonicalPath().startsWith(root)) {
                    return root;
                }
            }
        }
        catch (IOException ex) {}
        return null;
    }

    /**
     * Lists the root folders of the secondary external volumes. The primary volume is skipped
     * because its files dir equals getExternalFilesDir. Each other dir is cut at "/Android/data",
     * so "/storage/X/Android/data/pkg/files/external" becomes "/storage/X". A dir without that
     * marker is skipped.
     */
    public static String[] getExternalStorageRoots() {
        final ArrayList<String> list = new ArrayList<String>();
        final File[] externalFilesDirs = EvneMexApp.Companion.requireInstance().getExternalFilesDirs("external");
        for (int length = externalFilesDirs.length, i = 0; i < length; ++i) {
            final File file = externalFilesDirs[i];
            if (file != null && !file.equals(EvneMexApp.Companion.requireInstance().getExternalFilesDir("external"))) {
                final int index = file.getAbsolutePath().lastIndexOf("/Android/data");
                if (index < 0) {
                    continue;
                }
                final String substring = file.getAbsolutePath().substring(0, index);
                String s;
                try {
                    s = new File(substring).getCanonicalPath();
                }
                catch (IOException ex) {
                    s = substring;
                }
                list.add(s);
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Appends the tree URI's relative path to a volume path with exactly one separator between
     * them; for example, "/storage/X/" with tree id "X:Pictures" gives "/storage/X/Pictures", and
     * tree id "X:" leaves just "/storage/X". Returns null if either input is null.
     */
    private static String joinStoragePath(final Uri uri, final String str) {
        if (uri == null) {
            return null;
        }
        if (str == null) {
            return null;
        }
        final String separator = File.separator;
        String trimmedPath = str;
        if (str.endsWith(separator)) {
            trimmedPath = str.substring(0, str.length() - 1);
        }
        String relativePath = getTreeRelativePath(uri);
        if (relativePath.endsWith(separator)) {
            relativePath = relativePath.substring(0, relativePath.length() - 1);
        }
        if (relativePath.length() > 0) {
            if (relativePath.startsWith(separator)) {
                return trimmedPath + relativePath;
            }
            return trimmedPath + separator + relativePath;
        }
        return trimmedPath;
    }

    /**
     * Returns the tree URI saved under "KEY_INTERNAL_URI_EXT_SD_CARD", or null if none has been
     * stored.
     */
    public static Uri getExtSdCardUri() {
        final String string = EvneMexApp.Companion.requireInstance().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).getString("KEY_INTERNAL_URI_EXT_SD_CARD", null);
        if (string == null) {
            return null;
        }
        return Uri.parse(string);
    }

    /**
     * A tree document id has the form volume:path, so "X:Pictures" gives "X".
     */
    private static String getVolumeId(final Uri uri) {
        final String[] split = DocumentsContract.getTreeDocumentId(uri).split(":");
        if (split.length > 0) {
            return split[0];
        }
        return null;
    }

    /**
     * Looks up a volume's mount path by calling hidden StorageManager and StorageVolume methods
     * through reflection; any failure, including missing methods, yields null.
     */
    private static String getVolumePath(final String s) {
        try {
            final StorageManager storageManager = (StorageManager)EvneMexApp.Companion.requireInstance().getSystemService(Context.STORAGE_SERVICE);
            final Class<?> forName = Class.forName("android.os.storage.StorageVolume");
            final Method method = storageManager.getClass().getMethod("getVolumeList");
            final Method method2 = forName.getMethod("getUuid");
            final Method method3 = forName.getMethod("getPath");
            final Method method4 = forName.getMethod("isPrimary");
            final Object invoke = method.invoke(storageManager);
            final int length = Array.getLength(invoke);
            int i = 0;
            while (i < length) {
                final Object value = Array.get(invoke, i);
                final String s2 = (String)method2.invoke(value);
                // The id "primary" matches the primary volume; any other id must equal the
                // volume's UUID.
                if (((Boolean)method4.invoke(value) && "primary".equals(s)) || (s2 != null && s2.equals(s))) {
                    return (String)method3.invoke(value);
                }
                ++i;
            }
            return null;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the part after the colon of the tree document id, or the separator when there is
     * none; split drops a trailing empty part, so "X:" also yields the separator.
     */
    public static String getTreeRelativePath(final Uri uri) {
        final String[] split = DocumentsContract.getTreeDocumentId(uri).split(":");
        if (split.length >= 2) {
            final String s = split[1];
            if (s != null) {
                return s;
            }
        }
        return File.separator;
    }

    /**
     * Tests writability by opening the file for append, which creates it if it is missing. If the
     * file could not be opened it returns false; otherwise it reads canWrite and removes any file
     * the test itself created.
     */
    public static boolean isWritable(final File file) {
        final boolean exists = file.exists();
        try {
            new FileOutputStream(file, true).close();
        }
        catch (FileNotFoundException ex) {
            return false;
        }
        catch (IOException ex2) {}
        final boolean canWrite = file.canWrite();
        if (!exists) {
            file.delete();
        }
        return canWrite;
    }
}
