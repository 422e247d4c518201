// Stand-in for the unserved BlurView library (eightbitlab.com.blurview): the blur algorithm type
// that BlurView.setupWith(...).setBlurAlgorithm(...) takes. Nothing is blurred.
package eightbitlab.com.blurview

interface BlurAlgorithm
