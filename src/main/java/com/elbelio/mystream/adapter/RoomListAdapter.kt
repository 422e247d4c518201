/*
 * Binds a list of users into item_room_user rows, each showing a display name, a profile picture
 * and a follow button. The row count and order come from the users list passed in. The followings
 * list of followed uuids is handed to every follow button and also decides which type each button
 * shows. A tap on a profile picture goes to the listener set through setOnItemClickListener, if
 * one was set before the tap.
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

class RoomListAdapter(private val mContext: Context, private val users: ArrayList<User>, private val followings: ArrayList<String>, private val currentUserUuid: String) : RecyclerView.Adapter<RoomListAdapter.ViewHolder>() {

    private var clickListener: ProfileClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_room_user, parent, false)
        return ViewHolder(view)
    }

    /**
     * Holders are reused, so each branch below sets visibility explicitly; otherwise a row that
     * once showed the current user would keep a hidden button.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = users[position]
        holder.displayName.text = user.displayName
        holder.profilePicture.setUser(user, true)
        holder.followButton.initWithUserId(user.uuid)
        holder.followButton.setFollowing(followings)
        // The current user cannot follow themselves
        if (currentUserUuid == user.uuid) {
            holder.followButton.visibility = View.GONE
        } else {
            holder.followButton.visibility = View.VISIBLE
            // For example, with followings holding "a1", a row for uuid "a1" gets UNFOLLOW and any
            // other uuid gets FOLLOW.
            if (followings.contains(user.uuid)) {
                holder.followButton.setType(FollowButton.Type.UNFOLLOW)
            } else {
                holder.followButton.setType(FollowButton.Type.FOLLOW)
            }
        }
        holder.profilePicture.setOnClickListener {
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
        /**
         * The !! makes holder creation throw if the inflated layout lacks any of these ids.
         */
        internal val profilePicture = view.findViewById<ProfileImageView>(R.id.profileImage)!!
        internal val displayName = view.findViewById<TextView>(R.id.displayName)!!
        internal val followButton = view.findViewById<FollowButton>(R.id.followBtn)!!
    }

    interface ProfileClickListener {
        fun onItemClick(position: Int, view: View)
    }

}
