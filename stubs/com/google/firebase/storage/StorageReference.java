// Stand-in for a Cloud Storage object handle (com.google.firebase.storage.StorageReference). The
// object's bytes are the file <store>/storage/<path>; its metadata (path, size, Base64 MD5, custom
// metadata) is the JSON file <store>/storage/<path>.metadata.json beside it.
package com.google.firebase.storage;

import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandInStore;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

public class StorageReference {

    interface Progress {
        void onProgress(long done, long total);
    }

    private static final int CHUNK = 256 * 1024;

    private final String path;

    StorageReference(String location) {
        String path = location;
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private File objectFile() {
        return new File(StandInStore.root("storage"), path);
    }

    private File metadataFile() {
        return new File(StandInStore.root("storage"), path + ".metadata.json");
    }

    private StorageMetadata readMetadata() throws Exception {
        File file = metadataFile();
        if (!file.isFile() || !objectFile().isFile()) {
            // A missing object fails getMetadata, updateMetadata, delete and getFile with this
            // FileNotFoundException, where Cloud Storage for Firebase fails them with a
            // StorageException whose code is ERROR_OBJECT_NOT_FOUND.
            throw new FileNotFoundException("Object does not exist at location: " + path);
        }
        return StorageMetadata.fromJson(new JSONObject(StandInStore.readText(file)));
    }

    public UploadTask putFile(Uri file, StorageMetadata metadata, Uri existingUploadUri) {
        return new UploadTask(this, file, metadata, existingUploadUri);
    }

    public FileDownloadTask getFile(File destinationFile) {
        return new FileDownloadTask(this, destinationFile);
    }

    public Task<StorageMetadata> getMetadata() {
        return Tasks.call(StandInStore.EXECUTOR, () -> {
            synchronized (StandInStore.LOCK) {
                return readMetadata();
            }
        });
    }

    public Task<StorageMetadata> updateMetadata(StorageMetadata changes) {
        return Tasks.call(StandInStore.EXECUTOR, () -> {
            synchronized (StandInStore.LOCK) {
                StorageMetadata metadata = readMetadata();
                for (Map.Entry<String, String> entry : changes.customMetadata.entrySet()) {
                    if (entry.getValue() == null) {
                        metadata.customMetadata.remove(entry.getKey());
                    } else {
                        metadata.customMetadata.put(entry.getKey(), entry.getValue());
                    }
                }
                StandInStore.writeText(metadataFile(), metadata.toJson().toString());
                return metadata;
            }
        });
    }

    public Task<Void> delete() {
        return Tasks.call(StandInStore.EXECUTOR, () -> {
            synchronized (StandInStore.LOCK) {
                readMetadata();
                objectFile().delete();
                metadataFile().delete();
            }
            return null;
        });
    }

    /** The upload's work: copy, hash, then store bytes and metadata together. */
    <R> R storeFrom(Uri source, StorageMetadata given, Progress progress, BooleanSupplier cancelled,
                    Function<StorageMetadata, R> result) throws Exception {
        File object = objectFile();
        object.getParentFile().mkdirs();
        File partial = new File(object.getPath() + ".upload-" + UUID.randomUUID());
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        long total;
        long done = 0;
        try (InputStream in = open(source); OutputStream out = new FileOutputStream(partial)) {
            total = "file".equals(source.getScheme()) ? new File(source.getPath()).length() : in.available();
            progress.onProgress(0, total);
            byte[] buffer = new byte[CHUNK];
            int n;
            while ((n = in.read(buffer)) > 0) {
                if (cancelled.getAsBoolean()) {
                    throw new CancellationException("Upload cancelled");
                }
                out.write(buffer, 0, n);
                md5.update(buffer, 0, n);
                done += n;
                progress.onProgress(done, Math.max(total, done));
            }
        } catch (Exception e) {
            partial.delete();
            throw e;
        }
        StorageMetadata stored = new StorageMetadata();
        stored.path = path;
        stored.sizeBytes = done;
        stored.md5Hash = Base64.encodeToString(md5.digest(), Base64.NO_WRAP);
        if (given != null) {
            for (Map.Entry<String, String> entry : given.customMetadata.entrySet()) {
                if (entry.getValue() != null) {
                    stored.customMetadata.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // The cancel check and the rename share the store lock, so a cancel that arrives after the
        // last chunk still leaves no object behind, unlike Cloud Storage, where a finished upload
        // stays stored.
        synchronized (StandInStore.LOCK) {
            if (cancelled.getAsBoolean()) {
                partial.delete();
                throw new CancellationException("Upload cancelled");
            }
            if (!partial.renameTo(object)) {
                partial.delete();
                throw new IOException("Cannot store " + path);
            }
            StandInStore.writeText(metadataFile(), stored.toJson().toString());
        }
        return result.apply(stored);
    }

    /** The download's work: copy the stored bytes into the destination; returns their size. */
    long copyTo(File destination, Progress progress, BooleanSupplier cancelled) throws Exception {
        File partial = new File(destination.getPath() + ".download");
        long total;
        long done = 0;
        synchronized (StandInStore.LOCK) {
            total = readMetadata().sizeBytes;
        }
        destination.getAbsoluteFile().getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(objectFile()); OutputStream out = new FileOutputStream(partial)) {
            progress.onProgress(0, total);
            byte[] buffer = new byte[CHUNK];
            int n;
            while ((n = in.read(buffer)) > 0) {
                if (cancelled.getAsBoolean()) {
                    throw new CancellationException("Download cancelled");
                }
                out.write(buffer, 0, n);
                done += n;
                progress.onProgress(done, Math.max(total, done));
            }
        } catch (Exception e) {
            partial.delete();
            throw e;
        }
        if (!partial.renameTo(destination)) {
            partial.delete();
            throw new IOException("Cannot write " + destination);
        }
        return done;
    }

    private static InputStream open(Uri source) throws IOException {
        if ("file".equals(source.getScheme()) || source.getScheme() == null) {
            return new FileInputStream(source.getPath());
        }
        InputStream in = StandInStore.appContext().getContentResolver().openInputStream(source);
        if (in == null) {
            throw new FileNotFoundException(source.toString());
        }
        return in;
    }
}
