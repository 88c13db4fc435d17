package intro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.evnemex.photoguard.R

/**
 * Intro slide that explains why storage access is asked for; the permission itself is asked for
 * when the user leaves it (askForPermissions of the host).
 */
class IntroSlide : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_intro_storage, container, false)
    }
}
