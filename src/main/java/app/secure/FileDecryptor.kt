/*
 * Stores videos encrypted in the "vids" folder and streams them back out. Every read and write
 * goes through a cipher stream from getCrypto with the same entity name, so data written by
 * encrypt or encryptFromFile is read back through openStream. decryptTo copies openStream's
 * decrypted bytes to a document URI. Both writers copy their source into the target file in
 * 8192-byte chunks. Each copy loop checks its cancel signal after every read and closes its
 * streams before an error leaves.
 */
package app.secure

import android.os.AsyncTask

import androidx.work.Worker

import com.facebook.crypto.Crypto
import com.facebook.crypto.exception.CryptoInitializationException
import com.facebook.crypto.exception.KeyChainException
import com.facebook.crypto.Entity

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream

import androidx.documentfile.provider.DocumentFile
import com.evnemex.EvneMexApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * The file lives at vids/<fileName> under the app's encrypted-files folder, as resolved by
 * ImageSource.
 */
class FileDecryptor(
    fileName: String
) : ImageSource(
    fileName,
    "vids"
) {
    override fun openStream(): InputStream? {
        return getCrypto().getCipherInputStream(
            BufferedInputStream(FileInputStream(file)),
            Entity.create("photoguard_entity")
        )
    }

    @Throws(IOException::class, KeyChainException::class, CryptoInitializationException::class)
    override fun decryptTo(decryptFilePath: DocumentFile, task: AsyncTask<*, *, *>?) {
        val outputStream: OutputStream? = EvneMexApp.requireInstance().contentResolver.openOutputStream(
            decryptFilePath.uri
        )
        val buffer = ByteArray(8192)
        val inputStream = this.openStream()
        var bytesRead: Int

        try {
            // read returns how many bytes it filled, which can be fewer than 8192, so only
            // bytesRead bytes are written; -1 ends the loop.
            while (inputStream!!.read(buffer).also { bytesRead = it } != -1) {
                //Promptly break and do not decrypt any more data.
                if (task != null && task.isCancelled == true) {
                    // The check runs after a read, so one chunk may be decrypted but never
                    // written; InterruptedIOException is an IOException, so it takes the cleanup
                    // path below.
                    throw InterruptedIOException("Async task cancelled while decrypting video")
                }
                outputStream!!.write(buffer, 0, bytesRead)
            }
        } catch (e: IOException) {
            // A cancel or a failed read or write closes both streams before the error goes on.
            outputStream?.close()
            inputStream?.close()
            throw e
        }

        outputStream!!.flush()
        outputStream.close()
        inputStream.close()
    }

    @Throws(IOException::class, KeyChainException::class, CryptoInitializationException::class)
    override fun encrypt(data: InputStream, worker: Worker?, overwrite: Boolean) {
        // An existing target file ends the call with an IOException before the output stream is
        // opened, so that file is not truncated.
        if (file.exists()) {
            throw IOException(java.lang.String.format("Unable to encrypt as this path is already taken: %s", file.path))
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
                if (worker != null && worker.isStopped) {
                    throw InterruptedIOException("Async task cancelled while encrypting video")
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

    fun encryptFromFile(source: File, coroutineScope: CoroutineScope) {
        // Unlike encrypt, this deletes an existing target first, so the call replaces it.
        if (file.exists()) {
            file.delete()
        }

        val outputStream = getCrypto().getCipherOutputStream(
            FileOutputStream(file), Entity.create("photoguard_entity")
        )

        val fileInputStream = FileInputStream(source)
        val buffer = ByteArray(8192)
        var length: Int

        try {
            while (fileInputStream.read(buffer).also { length = it } != -1) {
                // Stops the copy once the scope has been cancelled
                coroutineScope.ensureActive()
                outputStream.write(buffer, 0, length)
            }
        } catch (e: Exception) {
            // A cancel or a failed read closes the file and removes the part already written.
            outputStream.close()
            file.delete()
            throw e
        } finally {
            // The source stream is closed on both the success and the failure path.
            fileInputStream.close()
        }

        // The encrypted file is complete only after the cipher stream is closed here.
        outputStream.flush()
        outputStream.close()
    }
}
