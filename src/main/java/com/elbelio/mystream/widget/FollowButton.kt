package com.elbelio.mystream.widget

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet
import com.elbelio.mystream.R
import com.elbelio.mystream.activity.ApiCallback
import com.elbelio.mystream.service.ApiRequest
import okhttp3.Call
import okhttp3.Response

/**
 * Follows or unfollows one user through the server. The followings list is shared with the
 * other rows of a list, so a change made here shows there too.
 */
class FollowButton : AppCompatButton {

    enum class Type {
        FOLLOW, UNFOLLOW
    }

    private var userId = ""
    /**
     * Replaced by setFollowing with the list the rows share. Until then changes go to this
     * button's own list.
     */
    private var followings = ArrayList<String>()
    private var followType = Type.FOLLOW

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    private fun init() {
        setType(Type.FOLLOW)
        setOnClickListener {
            // The answer is for the action sent now, even if the type was reset meanwhile.
            val type = followType
            // Only a successful answer changes the list and the label. An error answer is shown by
            // ApiCallback, and the type stays.
            val callback = object : ApiCallback(context) {
                override fun onSuccess(call: Call, response: Response) {
                    if (type == Type.FOLLOW) {
                        // The check keeps a repeated follow from adding the uuid twice.
                        if (!followings.contains(userId)) followings.add(userId)
                        setType(Type.UNFOLLOW)
                    } else {
                        followings.remove(userId)
                        setType(Type.FOLLOW)
                    }
                }
            }
            if (type == Type.FOLLOW) ApiRequest.follow(userId, callback) else ApiRequest.unfollow(userId, callback)
        }
    }

    fun initWithUserId(uuid: String) {
        userId = uuid
    }

    fun setFollowing(followings: ArrayList<String>) {
        this.followings = followings
    }

    /**
     * Changes only the label and colour. The server and the followings list change only through a
     * tap.
     */
    fun setType(type: Type) {
        followType = type
        if (type == Type.FOLLOW) {
            setText(R.string.follow)
            setBackgroundColor(ContextCompat.getColor(context, R.color.tiffanyBlue))
        } else {
            setText(R.string.unfollow)
            setBackgroundColor(ContextCompat.getColor(context, R.color.unfollowGrey))
        }
    }
}
