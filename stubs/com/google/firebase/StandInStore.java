// Shared ground of the Firebase stand-ins (Auth, Firestore, Storage, Functions, Installations,
// Remote Config). None of Firebase is served here, so the "server" side is kept in files on this
// machine: under the folder named by the system property "firebase.standin.dir" when it is set,
// otherwise under <app files dir>/firebase_stand_in. The device side (signed-in user, installation
// id) is kept in the app's own SharedPreferences, so a fresh install starts signed out while the
// server folder keeps its data. Work is done on a small background pool, like the real SDK's calls.
package com.google.firebase;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInStore {

    public static final String DIR_PROPERTY = "firebase.standin.dir";

    /** One lock for every read-modify-write of the server files in this process. */
    public static final Object LOCK = new Object();

    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "firebase-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private StandInStore() { }

    public static Context appContext() {
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app != null) {
                return (Context) app;
            }
        } catch (ReflectiveOperationException ignored) {
        }
        throw new IllegalStateException("No application is running");
    }

    /** The server folder. */
    public static File base() {
        String dir = System.getProperty(DIR_PROPERTY);
        return dir != null && !dir.isEmpty()
                ? new File(dir)
                : new File(appContext().getFilesDir(), "firebase_stand_in");
    }

    /** A part of the server folder: firestore, storage, server/..., mail. */
    public static File root(String part) {
        File file = new File(base(), part);
        file.mkdirs();
        return file;
    }

    public static String readText(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Writes through a temporary file and a rename, so a reader never sees half a file. */
    public static void writeText(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("Cannot write " + file);
        }
    }

    public static void appendText(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
