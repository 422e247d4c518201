// Stand-in for the unserved BlurView library (eightbitlab.com.blurview): the RenderScript blur
// algorithm, here only a marker; no RenderScript is used and nothing is blurred.
package eightbitlab.com.blurview

import android.content.Context

/**
 * Context is ignored here; the library builds its RenderScript from it.
 */
class RenderScriptBlur(@Suppress("UNUSED_PARAMETER") context: Context) : BlurAlgorithm
