package filters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.secure.ImageExporter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evnemex.photoguard.R
import ja.burhanrashid52.photoeditor.PhotoFilter

/**
 * The editor's filter list: one entry per PhotoEditor filter, each with a preview of the photo being
 * edited (the vault file [photoFileName]) and the filter's name. A tap hands the filter to [filterListener].
 */
class FilterAdapter(
    private val filterListener: FilterListener,
    private val photoFileName: String
) : RecyclerView.Adapter<FilterAdapter.FilterViewHolder>() {

    private val filters: List<PhotoFilter> = PhotoFilter.values().toList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_filter_view, parent, false)
        return FilterViewHolder(view)
    }

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        val filter = filters[position]
        holder.filterName.text = filter.name.replace('_', ' ').lowercase().replaceFirstChar { it.uppercase() }
        // the decrypted preview is never written to Glide's disk cache
        Glide.with(holder.itemView)
            .load(ImageExporter(photoFileName))
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .centerCrop()
            .into(holder.filterImage)
    }

    override fun getItemCount(): Int = filters.size

    inner class FilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val filterImage = itemView.findViewById<ImageView>(R.id.imgFilterView)!!
        val filterName = itemView.findViewById<TextView>(R.id.txtFilterName)!!

        init {
            itemView.setOnClickListener {
                val position = bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    filterListener.onFilterSelected(filters[position])
                }
            }
        }
    }
}
