/*
 * Fills a list of five premium-feature cards, each with a Lottie animation, a title and a
 * description chosen by its position. onBindViewHolder is one switch over positions 0 to 4, and
 * getItemCount returns the same fixed count. Each branch hides the action button and replaces its
 * click listener. The listener either clears the previous action, opens an activity, or shows a
 * toast. The fake-vault card reads the saved lock type from shared preferences each time it is
 * bound, so its description names the current unlock method.
 */
package app.ui.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.evnemex.activities.BreakInAlertsActivity
import com.evnemex.activities.FakeVaultPreferenceActivity
import com.evnemex.activities.PrivateCloudActivity
import com.evnemex.photoguard.R
import lock.LockType

class PremiumFeatureAdapter : RecyclerView.Adapter<PremiumFeatureAdapter.PremiumFeatureViewHolder>() {

    inner class PremiumFeatureViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val animation: LottieAnimationView = itemView.findViewById(R.id.animationView)
        val title: TextView = itemView.findViewById(R.id.premiumFeatureTitle)
        val desc: TextView = itemView.findViewById(R.id.premiumFeatureDesc)
        val button: FloatingActionButton = itemView.findViewById(R.id.showFeatureBtn)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): PremiumFeatureViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_premium_feature_layout,parent,false)

        return PremiumFeatureViewHolder(view)
    }

    override fun getItemCount(): Int {
        // This must equal the number of when branches below, because a position without a branch
        // would leave a recycled holder showing another card's content.
        return 5
    }

    override fun onBindViewHolder(holder: PremiumFeatureViewHolder, position: Int) {

        // Every branch sets the animation, title, description, button visibility and listener, so
        // nothing is left over from the card the holder showed before.
        when(position) {
            0 -> {
                holder.animation.setAnimation(R.raw.no_ads)
                holder.title.text = holder.desc.context.resources.getText(R.string.no_ads)
                holder.desc.text = holder.button.context.getString(R.string.unlimited_access_no_ads)
                holder.button.visibility = View.GONE
                // Setting the listener to null drops any action that a recycled holder carried
                // from a card at another position.
                holder.button.setOnClickListener(null)
            }

            1 -> {
                holder.animation.setAnimation(R.raw.private_cloud)
                holder.title.text = holder.desc.context.resources.getText(R.string.private_cloud)
                holder.desc.text = holder.desc.context.resources.getText(R.string.unlimited_private_cloud_space)
                holder.button.visibility = View.GONE
                holder.button.setOnClickListener {

                    val intent = Intent(holder.button.context,PrivateCloudActivity::class.java)
                    holder.button.context.startActivity(intent)
                }
            }

            2 -> {
                holder.animation.setAnimation(R.raw.intruder_selfie)
                holder.title.text = holder.desc.context.resources.getText(R.string.break_in_alerts)
                holder.desc.text = holder.desc.context.resources.getText(R.string.break_in_alerts_info)
                holder.button.visibility = View.GONE
                holder.button.setOnClickListener {

                    val intent = Intent(holder.button.context,BreakInAlertsActivity::class.java)
                    holder.button.context.startActivity(intent)
                }
            }

            3 -> {
                holder.animation.setAnimation(R.raw.sshh)

                // The lock type is read at bind time rather than cached, so a changed setting
                // appears the next time this card is bound.
                val sharedPreferences = holder.desc.context.getSharedPreferences("AppPreferences",Context.MODE_PRIVATE)
                // -1 is the default when no value was saved. fromValue can return null, and that
                // null is handled on the description line below.
                val lockType = LockType.fromValue(sharedPreferences.getInt("lock_type",-1))

                holder.title.text = holder.desc.context.resources.getText(R.string.fake_vault)
                // fake_vault_desc takes one argument, the lock type's display name. If the stored
                // value matches no LockType, for example the -1 default, the R.string.password
                // text is used instead.
                holder.desc.text = holder.desc.context.resources.getString(R.string.fake_vault_desc,lockType?.getDisplayName() ?: holder.desc.context.resources.getString(R.string.password))
                holder.button.visibility = View.GONE
                holder.button.setOnClickListener {

                    val intent = Intent(holder.button.context,FakeVaultPreferenceActivity::class.java)
                    holder.button.context.startActivity(intent)
                }
            }

            4 -> {
                holder.animation.setAnimation(R.raw.album_lock)
                holder.title.text = holder.desc.context.resources.getText(R.string.set_album_lock)
                holder.desc.text = holder.desc.context.resources.getText(R.string.lock_your_albums_desc)
                holder.button.visibility = View.GONE
                holder.button.setOnClickListener {

                    // Unlike the other cards, this one opens no screen. Its listener only shows a
                    // long toast with instructions.
                    Toast.makeText(holder.button.context, holder.button.context.getString(R.string.long_press_album_set_password), Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
