// Stand-in for the unserved BlurView library (eightbitlab.com.blurview): a FrameLayout with a
// translucent dark background in place of a real blur, so its content stays readable.
package eightbitlab.com.blurview

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout

class BlurView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /** Settings chain returned by setupWith; the settings have no effect without a real blur. */
    interface BlurViewFacade {
        fun setFrameClearDrawable(frameClearDrawable: Drawable?): BlurViewFacade
        fun setBlurAlgorithm(algorithm: BlurAlgorithm): BlurViewFacade
        fun setBlurRadius(radius: Float): BlurViewFacade
        fun setHasFixedTransformationMatrix(hasFixedTransformationMatrix: Boolean): BlurViewFacade
        fun setBlurAutoUpdate(enabled: Boolean): BlurViewFacade
    }

    private val facade = object : BlurViewFacade {
        override fun setFrameClearDrawable(frameClearDrawable: Drawable?): BlurViewFacade = this
        override fun setBlurAlgorithm(algorithm: BlurAlgorithm): BlurViewFacade = this
        override fun setBlurRadius(radius: Float): BlurViewFacade = this
        override fun setHasFixedTransformationMatrix(hasFixedTransformationMatrix: Boolean): BlurViewFacade = this
        override fun setBlurAutoUpdate(enabled: Boolean): BlurViewFacade = this
    }

    init {
        setBackgroundColor(0xAA000000.toInt())
    }

    /** Would blur root behind this view; here it only keeps the dark translucent background. */
    fun setupWith(@Suppress("UNUSED_PARAMETER") root: ViewGroup): BlurViewFacade {
        setBackgroundColor(0xAA000000.toInt())
        return facade
    }
}
