/*
 * Shows a round profile picture inside a RelativeLayout, with a small indicator set on the
 * circle's top-right edge, a second indicator set partway down, and an optional frame image larger
 * than the view and centred on it. Each constructor inflates the same layout once into mView.
 * setUser, setProfilePictureUrl and setFrame load images into its child views through Glide.
 * onLayout places the two indicators on every pass, but sizes the indicator, and the frame, only
 * on the first pass. The frame is sized only if, by that first pass, the view is attached and
 * isShowFrame is true.
 */
package com.elbelio.mystream.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import com.elbelio.mystream.R
import com.elbelio.mystream.model.User
import com.elbelio.mystream.util.GlideApp
import com.mikhaellopez.circularimageview.CircularImageView

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class ProfileImageView : RelativeLayout {

    lateinit var mView : View
    /**
     * Set on the first onLayout, so indicator and frame sizing run once per instance and later
     * changes to isShowFrame never resize the frame.
     */
    var inited = false
    private var user: User? = null
    private var isAttached = false
    private var isShowFrame:Boolean = true

    private fun initView() {
        // The frame is larger than this view and placed at negative coordinates, so children must
        // be allowed to draw outside its bounds.
        clipChildren = false
        // Inflated with no parent and added by hand, so mView is the single direct child that
        // every lookup goes through.
        mView = View.inflate(context, R.layout.view_profile_image, null)
        addView(mView)
    }

    fun setProfilePictureUrl(url: String?) {
        GlideApp.with(context)
                .load(url)
                .placeholder(R.drawable.placeholder_3)
                .into(mView.findViewById<CircularImageView>(R.id.profilePicture))
    }

    /**
     * Overload with no accessory id; here isShowFrame defaults to false, while the field itself
     * starts true.
     */
    fun setUser(user: User?, isShowFrame:Boolean = false) {
        setUser(user, null, isShowFrame)
    }

    fun setFrame(id:Int) {
        // Only raises the flag; the frame's size is set in the first onLayout, so calling this
        // after that pass does not resize it.
        isShowFrame = true
        GlideApp.with(context)
                .load(id)
                .into(mView.findViewById<OverSizeImageView>(R.id.profileFrame))
    }

    fun setUser(user: User?, accessoryId: String?, isShowFrame:Boolean) {
        this.isShowFrame = isShowFrame

        val profileVjIndicatorView = findViewById<CircularImageView>(R.id.profileVjIndicator)
        // Resource 0 clears the indicator's image on every call, even when user is null.
        profileVjIndicatorView?.setImageResource(0)

        // Either the user's picture URL or, for the system account, the placeholder drawable resource
        var profilePicUrl: Any? = null

        // A null user keeps the previously stored user and picture; only the redraw below runs.
        if (user != null) {
            this.user = user
            profilePicUrl = user.profilePictureUrl

            if (accessoryId != null) {
                when (accessoryId) {
                    "system" -> profilePicUrl = R.drawable.placeholder_3
                }
            }

            GlideApp.with(context)
                    .load(profilePicUrl)
                    .centerCrop()
                    .placeholder(R.drawable.placeholder_3)
                    .into(mView.findViewById<CircularImageView>(R.id.profilePicture))

        }

        invalidate()
        requestLayout()
    }

    fun getProfilePicture(): CircularImageView {
        return mView.findViewById<CircularImageView>(R.id.profilePicture)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)


        // Assumes a square view. Height 100 gives radius 50, and cos/sin of 45 degrees (about
        // 0.707) put the edge point at about (85.4, 14.6).
        val radius = measuredHeight / 2

        // Place the indicator on the circle's edge at the top-right (45 degrees)
        val angle = PI / 4
        val x: Double = radius + cos(angle) * radius
        val y: Double = radius - sin(angle) * radius

        // Subtracting half the indicator width centres it on that point; with width 40 it lands at
        // about (65.4, -5.4).
        val indicatorRadius = findViewById<CircularImageView>(R.id.profileVjIndicator).layoutParams.width / 2
        findViewById<CircularImageView>(R.id.profileVjIndicator).x = x.toFloat() - indicatorRadius
        findViewById<CircularImageView>(R.id.profileVjIndicator).y = y.toFloat() - indicatorRadius

        // Height 100 puts the top of the talent indicator at about 45.5.
        findViewById<ImageView>(R.id.talentIndicator).y = measuredHeight / 2.2f

        if (!inited) {
            inited = true
            // 40% of the size, capped at 60 px: 100 gives 40 and 200 gives 60. The new params take
            // effect on a later layout, so the positioning above used the old width on this pass.
            findViewById<CircularImageView>(R.id.profileVjIndicator).layoutParams.width = Math.min((measuredWidth * 0.4).toInt(), 60)
            findViewById<CircularImageView>(R.id.profileVjIndicator).layoutParams.height = Math.min((measuredHeight * 0.4).toInt(), 60)
            if(isAttached && isShowFrame){
                // The frame is 2.52 times the view, shifted back by half the excess to stay
                // centred: 100 gives 252 with x = -76.
                val newW = measuredWidth * 2.52
                val newH = measuredHeight * 2.52
                mView.findViewById<OverSizeImageView>(R.id.profileFrame).layoutParams?.width = newW.toInt()
                mView.findViewById<OverSizeImageView>(R.id.profileFrame).layoutParams?.height = newH.toInt()
                mView.findViewById<OverSizeImageView>(R.id.profileFrame).setSize(newW.toInt(), newH.toInt())
                mView.findViewById<OverSizeImageView>(R.id.profileFrame).x = -((newW.toFloat() - measuredWidth) / 2)
                mView.findViewById<OverSizeImageView>(R.id.profileFrame).y = -((newH.toFloat() - measuredHeight) / 2)
                // Posting defers the frame's and this view's invalidate and requestLayout until
                // this layout pass has returned.
                mView.findViewById<OverSizeImageView>(R.id.profileFrame).post {
                    mView.findViewById<OverSizeImageView>(R.id.profileFrame).invalidate()
                    mView.findViewById<OverSizeImageView>(R.id.profileFrame).requestLayout()
                    invalidate()
                    requestLayout()
                }
            }
        }


    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // isAttached is only read on the first onLayout, to decide whether the frame is sized.
        isAttached = false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        isAttached = true
    }


    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int)
            : super(context, attrs, defStyle) {
        initView()
    }
}
