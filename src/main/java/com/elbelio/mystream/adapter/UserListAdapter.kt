/*
 * Binds search-result users into item_search_result rows with a name, a follower count, a profile
 * image and a follow button. The followings list of followed uuids is handed to every button and
 * also sets each button's type to FOLLOW or UNFOLLOW. A tap on the profile image goes, with the
 * row position, to the listener set through setOnItemClickListener, if one is set.
 */
package com.elbelio.mystream.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elbelio.mystream.R
import com.elbelio.mystream.model.User
import com.elbelio.mystream.widget.FollowButton
import com.elbelio.mystream.widget.ProfileImageView

class UserListAdapter(private val mContext: Context, private val users: ArrayList<User>, private val followings: ArrayList<String>) : RecyclerView.Adapter<UserListAdapter.ViewHolder>() {

    private var clickListener: ProfileClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_search_result, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Marks this holder as not recyclable, so RecyclerView does not put it back into its pool
        // to be rebound for another user.
        holder.setIsRecyclable(false)

        val user = users[position]
        holder.displayName.text = user.displayName
        holder.followerCount.text = user.followerCount.toString()

        holder.profileImage.setUser(user)
        holder.followButton.initWithUserId(user.uuid)
        holder.followButton.setFollowing(followings)
        // For example, with followings ["u1", "u2"], user.uuid "u2" gives UNFOLLOW and "u3" gives
        // FOLLOW. No row here hides the button.
        holder.followButton.setType(if (followings.contains(user.uuid)) {
            FollowButton.Type.UNFOLLOW
        } else {
            FollowButton.Type.FOLLOW
        })

        // The lambda captures the position from this bind call, and that is the value onItemClick
        // receives.
        holder.profileImage.setOnClickListener {
            if (clickListener != null) {
                clickListener!!.onItemClick(position, it)
            }
        }
    }

    override fun getItemCount(): Int {
        return users.size
    }

    fun setOnItemClickListener(listener: ProfileClickListener) {
        this.clickListener = listener
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal val profileImage = view.findViewById<ProfileImageView>(R.id.search_profile_image)!!
        internal val displayName = view.findViewById<TextView>(R.id.display_name)!!
        internal val followerCount = view.findViewById<TextView>(R.id.follower_count)!!
        internal val followButton = view.findViewById<FollowButton>(R.id.follow_btn)!!
    }

    interface ProfileClickListener {
        fun onItemClick(position: Int, view: View)
    }

}
