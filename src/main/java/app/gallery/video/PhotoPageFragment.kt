package app.gallery.video

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import app.secure.ImageExporter
import com.bumptech.glide.Glide
import com.evnemex.photoguard.R
import model.MediaItem

/**
 * One photo page of the viewer: the photo is decrypted on the fly and shown whole. Touches go on
 * to the pager, which toggles the bars and stops a slideshow.
 */
class PhotoPageFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ImageView(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val item: MediaItem = requireArguments().getParcelable("KEY_MEDIA_ITEM")!!
        // Glide.with: the generated ImageLoader entry point does not exist yet while kapt reads
        // the Kotlin sources, so Kotlin callers go through Glide (same registered module).
        Glide.with(this)
            .load(ImageExporter(item.fileName!!))
            .error(R.drawable.ic_clear)
            .into(view as ImageView)
    }

    companion object {
        @JvmStatic
        fun newInstance(item: MediaItem): Fragment = PhotoPageFragment().apply {
            arguments = Bundle().apply { putParcelable("KEY_MEDIA_ITEM", item) }
        }
    }
}
