/*
 * Serves as the base for encrypted media files: it maps a file name and folder to a file under the
 * app's encrypted-files folder and acts as a Glide cache key for it. A fingerprint of name, length
 * and modification time is taken once, at construction. It drives equals, hashCode and the disk
 * cache key, so two sources are equal exactly when those three values match. Subclasses supply
 * openStream, decryptTo and encrypt, and get their cipher from getCrypto.
 */
package app.secure

import android.os.AsyncTask

import androidx.work.Worker

import com.facebook.crypto.Crypto
import com.facebook.crypto.exception.CryptoInitializationException
import com.facebook.crypto.exception.KeyChainException
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evnemex.EvneMexApp

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.security.MessageDigest

import androidx.documentfile.provider.DocumentFile
import com.bumptech.glide.load.Key

abstract class ImageSource(fileName: String, private val folder: String) : Key {
    protected val file: File = this.resolveFile(fileName, this.folder)
    /**
     * This is read at construction, after file; for a missing file named x.jpg it is "x.jpg@0@0",
     * and the folder is not part of it.
     */
    private val fingerprint: String = file.name + "@" + file.length() + "@" + file.lastModified()

    private fun resolveFile(fileName: String, folder: String): File {
        val storageDir = File(EvneMexApp.requireInstance().encryptedFilesDir, folder)
        // mkdirs returns false when the folder already exists, and that result is ignored.
        storageDir.mkdirs()
        return File(storageDir, fileName)
    }
    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        try {
            messageDigest.update(
                fingerprint.toByteArray(charset("UTF-8"))
            )
        } catch (e: UnsupportedEncodingException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    fun delete(): Boolean {
        return file.delete()
    }

    override fun equals(other: Any?): Boolean {
        if(other is ImageSource){
            return fingerprint == other.fingerprint
        }
        return false
    }

    fun exists(): Boolean{
        return file.exists()
    }

    override fun hashCode(): Int {
        return fingerprint.hashCode()
    }

    fun getFileName(): String {
        return file.name
    }

    fun getFilePath(): String {
        return file.absolutePath
    }

    fun getFileSize() = file.length()

    abstract fun openStream(): InputStream?

    @Throws(IOException::class, KeyChainException::class, CryptoInitializationException::class)
    abstract fun decryptTo(decryptFilePath: DocumentFile, task: AsyncTask<*, *, *>?)

    @Throws(IOException::class, KeyChainException::class, CryptoInitializationException::class)
    abstract fun encrypt(data: InputStream, worker: Worker?, overwrite: Boolean = false)

    /**
     * Builds a new Crypto on each call from the app's encryption key, and throws a
     * RuntimeException when that Crypto reports itself unavailable.
     */
    protected fun getCrypto(): Crypto {
        val crypto = crypto.CryptoProvider.get().createDefaultCrypto(
            EvneMexApp.requireInstance().getEncryptionKey(true))
        if(!crypto.isAvailable){
            throw RuntimeException("Crypto is not Available")
        }
        return crypto
    }

    /**
     * The new name stays in the same folder, and the Boolean from renameTo is returned as the
     * result.
     */
    fun rename(newName: String) = file.renameTo(resolveFile(newName, folder))
}
