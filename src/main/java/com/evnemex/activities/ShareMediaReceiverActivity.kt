/*
 * Receives media shared from other apps and hands it to AuthActivity. onCreate collects the stream
 * URIs from an ACTION_SEND or ACTION_SEND_MULTIPLE intent. If a lock type is stored, it logs the
 * count, turns the URIs into UriItems through toUriItems and queryUriItem, and starts AuthActivity
 * with a read-URI grant. Every path ends by finishing this activity, with a toast when the share
 * is unsupported or no lock is configured.
 */
package com.evnemex.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.gallery.imports.UriItem
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evnemex.AuthActivity
import com.evnemex.EvneMexApp
import com.evnemex.photoguard.R

class ShareMediaReceiverActivity : AppCompatActivity() {

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EvneMexApp.requireInstance().setResumeOnForeground(false)
        var uris: ArrayList<Uri>? =null
        val action: String? = intent.action
        val type: String? = intent.type
        // Another action or a share without a MIME type leaves uris null, which leads to the
        // unsupported toast below. So does a multiple share with no stream extra.
        if (action == Intent.ACTION_SEND_MULTIPLE && type != null) {
            uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)
        }else if(action == Intent.ACTION_SEND && type != null) {
            val singleFile = intent.getParcelableExtra<Uri?>(Intent.EXTRA_STREAM)
            if(singleFile != null) {
                uris = ArrayList()
                uris.add(singleFile)
            }
        }


        if(uris != null) {
            // check if lock is configured
            // only if it is configured then pass selected images to auth activity

            val sharedPref = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
            val lockType = sharedPref.getInt("lock_type", -1)

            if (lockType != -1) {
                val bundle = Bundle()
                // This is logged before the empty check, so a share of three files sends value 3
                // and an empty one sends 0.
                bundle.putInt("value", uris.size)
                FirebaseAnalytics.getInstance(EvneMexApp.requireInstance())
                    .logEvent("share_from_outside", bundle)

                val intent = Intent(this, AuthActivity::class.java).apply {
                    putExtra("KEY_IS_STARTED_FROM_EXTERNAL_SHARE", true)
                }

                // An empty list finishes quietly, with no toast and no AuthActivity.
                if (uris.size == 0) {
                    finish()
                } else {
                    // toUriItems can drop URIs that fail both lookups, so the list passed on may
                    // be shorter than uris.
                    intent.putExtra("KEY_URI_ITEMS_LIST", toUriItems(uris))
                    // this is granting temporary permission
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent)
                    finish()
                }

            } else {
                Toast.makeText(
                    this,
                    getString(R.string.app_name) + " is not configured, please open the app to configure it",
                    Toast.LENGTH_LONG
                ).show()
                finish()
            }
        } else {
            Toast.makeText(this, getString(R.string.app_name) + " does not support adding these files", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    // turn the shared uris into uri items for the auth activity; when the query fails,
    // fall back to the intent's or the extension's mime type and the current time
    private fun toUriItems(uris: List<Uri>): ArrayList<UriItem> {
        // Items keep the input order. A URI that fails both the query and the fallback is skipped
        // after a toast and a Crashlytics record.
        val items = arrayListOf<UriItem>()
        uris.forEach {
            try {
                items.add(queryUriItem(it))
            } catch (ex: Exception) {
                try {
                    var mimeType = intent?.type
                    // A type that contains neither "image" nor "video" is replaced by a guess from
                    // the extension of the URI string. For example, a path ending in .jpg gives
                    // image/jpeg, and an unknown extension leaves mimeType null.
                    if (mimeType == null || (!mimeType!!.contains("image") && !mimeType!!.contains("video"))) {
                        mimeType =
                            MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                MimeTypeMap.getFileExtensionFromUrl(it.toString())
                            )
                    }
                    // With no date from the provider, the current time is recorded as the date.
                    items.add(
                        UriItem(
                            it,
                            mimeType,
                            System.currentTimeMillis()
                        )
                    )
                } catch (exp: Exception) {
                    Toast.makeText(
                        this,
                        getString(R.string.real_app_name) + " doesn't support adding following uri: " + it,
                        Toast.LENGTH_LONG
                    ).show()
                    FirebaseCrashlytics.getInstance().log("Problematic uri: " + it)
                    FirebaseCrashlytics.getInstance().recordException(exp)
                }
            }
        }
        return items
    }

    /**
     * Reads the date taken and MIME type from the first row. Either one is null when the provider
     * lacks that column. Throws when the query returns null or no rows, which sends toUriItems
     * to its fallback.
     */
    fun queryUriItem(uri: Uri): UriItem {
        val cols = arrayOf(
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.MIME_TYPE
        )
        // use closes the cursor whether the block returns or throws. A null cursor makes the check
        // false and leads to the exception.
        contentResolver.query(uri, cols, null, null, null).use {
            if (it?.moveToFirst() == true) {
                // getColumnIndex gives -1 for a column the cursor lacks, so each value is read
                // only for an index above -1.
                var colIndex = it.getColumnIndex(cols[0])
                val dateTaken = if (colIndex > -1) it.getLong(colIndex) else null
                colIndex = it.getColumnIndex(cols[1])
                val mimeType = if (colIndex > -1) it.getString(colIndex) else null
                return UriItem(
                    uri,
                    mimeType,
                    dateTaken
                )
            } else {
                throw Exception("Couldn't find uri")
            }
        }
    }
}
