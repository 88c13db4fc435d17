/*
 * Shows four fixed search sites as tappable cards in a RecyclerView and passes the tapped site's
 * URL to homePageClickCallback. Binding only sets each card's icon and name. The click handler is
 * attached once, when a holder is created, and it looks up the site from the holder's current
 * adapter position.
 */
package app.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.evnemex.photoguard.R

class BrowserHomePageAdapter(
    context: Context,
    val homePageClickCallback: (String) -> Unit
) :
    RecyclerView.Adapter<BrowserHomePageAdapter.HomePageViewHolder>() {
    /**
     * The inflater is built once from the constructor context and reused for every holder, so the
     * context itself is not kept as a field.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    data class BrowserData(val resId: Int, val name: String, val url: String)

    /**
     * The array order is the display order, and getItemCount, onBindViewHolder and the click
     * handler all index into it, so adding an entry here is enough to show another card.
     */
    private val browsers = arrayOf(
        BrowserData(
            R.drawable.google_search,
            "Google",
            "https://www.google.com"
        ),
        BrowserData(
            R.drawable.bing,
            "Bing",
            "https://www.bing.com"
        ),
        BrowserData(
            R.drawable.yahoo,
            "Yahoo",
            "https://www.yahoo.com"
        ),
        BrowserData(
            R.drawable.duckduckgo,
            "DuckDuckGo",
            "https://www.duckduckgo.com"
        )
    )

    inner class HomePageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.homePageTxt)
        val iconView: ImageView = itemView.findViewById(R.id.homePageImg)
        private val cardView: CardView = itemView.findViewById(R.id.homePageCardView)

        init {
            cardView.setOnClickListener {
                // The position is read when the tap happens, not captured at bind time, so a
                // recycled holder always reports the site it currently shows.
                homePageClickCallback(browsers[bindingAdapterPosition].url)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomePageViewHolder {
        // attachToRoot is false because RecyclerView attaches the returned view itself.
        val view = inflater.inflate(R.layout.browser_home_page_card_adapter, parent, false)
        return HomePageViewHolder(view)
    }

    override fun getItemCount() = browsers.size

    override fun onBindViewHolder(holder: HomePageViewHolder, position: Int) {
        val browser = browsers[position]
        holder.iconView.setImageResource(browser.resId)
        holder.title.text = browser.name
    }
}
