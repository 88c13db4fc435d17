package permissions

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import base.BaseIntroActivity
import com.evnemex.photoguard.R

/**
 * Last intro slide. The host locks its buttons, swiping and back here, so this slide ends the
 * intro itself: "Continue" asks for access to the photos and videos (when not granted yet) and
 * then finishes the intro, whatever the answer (the vault works without it; only imports need it).
 */
class PermissionsFragment : Fragment() {

    private val requestPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            finishIntro()
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_permissions, container, false)
        view.findViewById<View>(R.id.permissions_continue_btn)!!.setOnClickListener {
            val missing = mediaPermissions().filter {
                ContextCompat.checkSelfPermission(requireContext(), it) != PackageManager.PERMISSION_GRANTED
            }
            if (missing.isEmpty()) {
                finishIntro()
            } else {
                requestPermissions.launch(missing.toTypedArray())
            }
        }
        return view
    }

    private fun mediaPermissions(): List<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    private fun finishIntro() {
        val host = activity as? BaseIntroActivity ?: return
        // This is the last slide, so the (hidden) done button ends the intro.
        host.doneButton.performClick()
    }
}
