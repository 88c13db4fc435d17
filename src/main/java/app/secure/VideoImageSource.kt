/*
 * Keeps a video's thumbnail as an encrypted JPEG in the "vid_thumbnails" folder, named after the
 * video with ".jpg" added, so "clip" maps to "clip.jpg". writeThumbnail compresses a Bitmap and
 * encrypts it in a single write. encrypt copies a stream in 8192-byte chunks, and openStream
 * decrypts the stored thumbnail for display. Decrypting to a document is not offered.
 */
package app.secure

import android.graphics.Bitmap
import android.os.AsyncTask

import androidx.work.Worker

import com.facebook.crypto.Crypto
import com.facebook.crypto.exception.CryptoInitializationException
import com.facebook.crypto.exception.KeyChainException
import com.facebook.crypto.Entity

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream

import androidx.documentfile.provider.DocumentFile

class VideoImageSource(vidFileName: String) : ImageSource(
    String.format(
        "%s.%s",
        vidFileName,
        "jpg"
    ), "vid_thumbnails"
) {
    override fun openStream(): InputStream? {
        return getCrypto().getCipherInputStream(
            BufferedInputStream(FileInputStream(file)),
            Entity.create("photoguard_entity")
        )
    }

    @Throws(IOException::class, KeyChainException::class, CryptoInitializationException::class)
    override fun decryptTo(decryptFilePath: DocumentFile, task: AsyncTask<*, *, *>?) {
        // Thumbnails cannot be exported; every call fails with UnsupportedOperationException.
        throw UnsupportedOperationException("Unsupported operation")
    }

    @Throws(IOException::class, KeyChainException::class, CryptoInitializationException::class)
    override fun encrypt(data: InputStream, worker: Worker?, overwrite: Boolean) {
        // An existing thumbnail ends the call with an IOException, whereas writeThumbnail replaces
        // it.
        if (file.exists()) {
            throw IOException(
                String.format(
                    "Unable to encrypt as this path is already taken: %s",
                    file.path
                )
            )
        }

        val crypto: Crypto = getCrypto()
        val outputStream: OutputStream = crypto.getCipherOutputStream(
            FileOutputStream(file),
            Entity.create("photoguard_entity")
        )

        val buffer = ByteArray(8192)
        var bytesRead: Int

        try {
            while (data.read(buffer).also { bytesRead = it } != -1) {
                // The stop flag is checked after each chunk is read and before that chunk is
                // written, so a stop leaves at most one unwritten chunk.
                if (worker != null && worker.isStopped) {
                    throw InterruptedIOException("Async task cancelled while encrypting video thumbnail")
                }
                outputStream.write(buffer, 0, bytesRead)
            }
        } catch (e: IOException) {
            // A stop or a failed read closes the file and removes the part already written.
            outputStream.close()
            file.delete()
            throw e
        }

        outputStream.flush()
        outputStream.close()
    }

    fun writeThumbnail(vidThumbnail: Bitmap) {
        // An old thumbnail is removed first, so a new one always starts from an empty file.
        if (file.exists()) {
            file.delete()
        }

        val byteArrayOutputStream = ByteArrayOutputStream()
        // The image is compressed as JPEG at quality 90 into memory first, so the encrypted write
        // below is a single call.
        vidThumbnail.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream)
        val vidThumbnailBytes = byteArrayOutputStream.toByteArray()

        val outputStream: OutputStream = getCrypto().getCipherOutputStream(
            BufferedOutputStream(FileOutputStream(file)),
            Entity.create("photoguard_entity")
        )
        // The thumbnail is encrypted in one write with no cancel check, and closing the stream
        // ends the cipher stream.
        outputStream.write(vidThumbnailBytes)
        outputStream.close()
    }
}
