/*
 * Stores photos encrypted in the "pics" folder and moves them in or out through cipher streams
 * from getCrypto, all with the same entity name. openStream is the one read path, and decryptTo
 * copies its output to a document URI in 8192-byte chunks. encrypt copies an input stream into a
 * new file, or into a replaced one when overwrite is set. writeBytes encrypts a whole byte array
 * at once. The copy loops check their cancel signal after each read and clean up before the error
 * leaves.
 */
package app.secure

import android.os.AsyncTask

import androidx.work.Worker

import com.facebook.crypto.Crypto
import com.facebook.crypto.exception.CryptoInitializationException
import com.facebook.crypto.exception.KeyChainException
import com.facebook.crypto.Entity
import com.evnemex.EvneMexApp

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream

import androidx.documentfile.provider.DocumentFile

class ImageExporter(fileName: String) : ImageSource(fileName, "pics") {

    override fun openStream(): InputStream {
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
        val inputStream = openStream()
        var bytesRead: Int

        try {
            // There is no null check on inputStream here, because openStream in this class returns
            // a non-null type.
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                //Promptly break and do not decrypt any more data.
                if (task?.isCancelled == true) {
                    throw InterruptedIOException("Async task cancelled while decrypting photo")
                }
                outputStream!!.write(buffer, 0, bytesRead)
            }
        } catch (e: IOException) {
            // A cancel or a failed read or write closes both streams before the error goes on.
            outputStream?.close()
            inputStream.close()
            throw e
        }

        outputStream!!.flush()
        outputStream.close()
        inputStream.close()
    }

    @Throws(IOException::class, KeyChainException::class, CryptoInitializationException::class)
    override fun encrypt(data: InputStream, worker: Worker?, overwrite: Boolean) {
        // With overwrite set, the existence check is skipped; FileOutputStream then truncates the
        // existing file and the new ciphertext replaces it.
        if(!overwrite){
            if (file.exists()) {
                throw IOException(java.lang.String.format("Unable to encrypt as this path is already taken: %s", file.path))
            }
        }

        val crypto: Crypto = getCrypto()
        val outputStream: OutputStream = crypto.getCipherOutputStream(
            FileOutputStream(file),
            Entity.create("photoguard_entity")
        )

        val buffer = ByteArray(8192)

        var bytesRead: Int
        // Each read below asks the buffered stream for at most 8192 bytes, which is the size of
        // the buffer.
        val inputStream = BufferedInputStream(data)

        try {
            while (inputStream.read(buffer, 0, 8192).also { bytesRead = it } != -1) {
                //Promptly break and do not write any more data.
                if (worker != null && worker.isStopped) {
                    throw InterruptedIOException("Async task cancelled while encrypting photo")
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

    fun writeBytes(bytes: ByteArray) {
        // Any earlier file is removed, so the new ciphertext starts from an empty file.
        if (file.exists()) {
            file.delete()
        }

        val outputStream: OutputStream = getCrypto().getCipherOutputStream(
            BufferedOutputStream(FileOutputStream(file)),
            Entity.create("photoguard_entity")
        )
        // The whole array is encrypted in one write with no cancel check, so the caller holds the
        // full plain image in memory.
        outputStream.write(bytes)
        outputStream.close()
    }
}
