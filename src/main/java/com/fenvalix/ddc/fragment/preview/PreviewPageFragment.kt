/*
 * Builds one preview page from a serialized PreviewPage passed in the fragment arguments under
 * "page". It inflates that page's layout and fills in the title, text, images, background, bullet
 * points and Lottie animations. onCreateView must run first, because setUserVisibleHint, animate
 * and animateFirst work on the view it creates and on the animation it loads. The image view is
 * kept INVISIBLE while the page is hidden and is shown with the page's animation when it becomes
 * visible. A shared Handler delays Lottie playback by one second.
 */
package com.fenvalix.ddc.fragment.preview

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.fenvalix.common.logging.Logger
import com.fenvalix.common.util.ActivityUtils
import com.fenvalix.common.util.ColorUtil
import com.fenvalix.ddc.R
import com.fenvalix.ddc.util.EdgeToEdgeUtil

import kotlin.text.contentEquals

class PreviewPageFragment : Fragment() {

    /**
     * Loaded from page.anim in onCreateView and left null when page.anim is 0 or less; in that
     * case animate only logs.
     */
    private var anim: Animation? = null

    var page: PreviewPage? = null
        private set

    var firstShow: Boolean = false

    /**
     * The no-argument Handler posts the delayed Lottie starts to the Looper of the thread that
     * created the fragment.
     */
    private val handler = Handler();

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Arguments must exist and hold a PreviewPage under "page"; otherwise the !! or the cast
        // throws.
        val bundle = arguments!!
        page = bundle.getSerializable("page") as PreviewPage

        val view = inflater.inflate(page!!.pageLayout, container, false)

        view?.let {
            // The bottom container is also given 64dp, converted to pixels for the device density;
            // the other four views use the default call.
            EdgeToEdgeUtil.insetsBottom(it.findViewById(R.id.bottom), ActivityUtils.getDip(it.context, 64))
            EdgeToEdgeUtil.insetsBottom(it.findViewById(R.id.skip))
            EdgeToEdgeUtil.insetsBottom(it.findViewById(R.id.agree))
            EdgeToEdgeUtil.insetsBottom(it.findViewById(R.id.next))
            EdgeToEdgeUtil.insetsBottom(it.findViewById(R.id.indicator))
        }

        activity?.let { page?.adjustLayout(it, view!!) }

        // A page with an animation starts with its image INVISIBLE. setUserVisibleHint checks for
        // exactly that state before it plays the animation.
        if (page!!.anim > 0) {
            anim = AnimationUtils.loadAnimation(context, page!!.anim)
            view!!.findViewById<View>(R.id.image).visibility = View.INVISIBLE
        }

        // The Lottie view stays GONE for 1000 ms, then becomes visible and loops without end. The
        // callback looks the view up again and skips the step if the layout has none.
        page?.lottie?.let { lottie ->
            view?.findViewById<LottieAnimationView?>(R.id.lottie)?.visibility = View.GONE
            handler.let {
                it.postDelayed({
                    view?.findViewById<LottieAnimationView?>(R.id.lottie)?.let {
                        it.visibility = View.VISIBLE
                        Logger.logInfo("Lottie: " + lottie)
                        it.setAnimation(lottie)
                        it.playAnimation()
                        it.repeatCount = LottieDrawable.INFINITE
                    }
                }, 1000)
            }
        }

        // Same delayed, looping start as above, applied to the background Lottie view.
        page?.lottieBackground?.let { lottie ->
            view?.findViewById<LottieAnimationView?>(R.id.lottieBackground)?.visibility = View.GONE
            handler.let {
                it.postDelayed({
                    view?.findViewById<LottieAnimationView?>(R.id.lottieBackground)?.let {
                        it.visibility = View.VISIBLE
                        Logger.logInfo("Lottie: " + lottie)
                        it.setAnimation(lottie)
                        it.playAnimation()
                        it.repeatCount = LottieDrawable.INFINITE
                    }
                }, 1000)
            }
        }

        if (page!!.title != null) {
            (view!!.findViewById<View>(R.id.title) as TextView).text = page!!.title
        }

        // A value of -1 or lower means no background. If the top and bottom resources are equal,
        // the resource is applied directly. Otherwise both are resolved to colors and drawn as a
        // top-to-bottom gradient, for example blue fading into white.
        if (page!!.backgroundResource > -1) {
            if (page!!.backgroundResource == page!!.bottomBackgroundResource) {
                view!!.findViewById<View>(R.id.background).setBackgroundResource(page!!.backgroundResource)
            } else {
                val bg = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(ColorUtil.getColor(context, page!!.backgroundResource), ColorUtil.getColor(context, page!!.bottomBackgroundResource)))
                view!!.findViewById<View>(R.id.background).background = bg
            }
        }

        if (view!!.findViewById<View>(R.id.text) != null) {
            // Null or empty text hides the view. Otherwise LinkMovementMethod makes any links in
            // the text clickable.
            if (page!!.text != null && !"".contentEquals(page!!.text)) {
                (view!!.findViewById<View>(R.id.text) as TextView).text = page!!.text
                (view!!.findViewById<View>(R.id.text) as TextView).movementMethod = LinkMovementMethod.getInstance()
            } else {
                view!!.findViewById<View>(R.id.text).visibility = View.GONE
            }
        }

        view.context.let {
            // A missing image leaves the view GONE. That means setUserVisibleHint, which looks
            // only for INVISIBLE, never animates it.
            if (page!!.imageResource > -1) {
                (view!!.findViewById<View>(R.id.image) as ImageView).setImageResource(page!!.imageResource)
            } else {
                view!!.findViewById<View>(R.id.image).visibility = View.GONE
            }
        }
        if (view!!.findViewById<View>(R.id.imageBottom) != null) {
            if (page!!.imageBottomResource > -1) {
                (view!!.findViewById<View>(R.id.imageBottom) as ImageView).setImageResource(page!!.imageBottomResource)
            } else {
                view!!.findViewById<View>(R.id.imageBottom).visibility = View.GONE
            }
        }

        // At most five points are shown. With seven points, the first five fill point1 to point5.
        // Layouts that lack a point id skip that slot.
        if (page!!.points.size > 0) {
            val ids = intArrayOf(R.id.point1, R.id.point2, R.id.point3, R.id.point4, R.id.point5)

            val min = Math.min(page!!.points.size, 5)
            for (i in 0 until min) {
                val view = view!!.findViewById<View>(ids[i]) as TextView?
                if (view != null) {
                    view.visibility = View.VISIBLE
                    view.text = page!!.points[i]
                    // A single point gets an info icon drawn to the left of its text.
                    if (page!!.points.size == 1) {
                        view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_achievement_info, 0, 0, 0)
                    }
                }
            }
        }

        return view
    }


    /**
     * When the page becomes visible, the image animates only if it is still INVISIBLE. When the
     * page is hidden, the image is reset to INVISIBLE so the animation plays again on the next
     * visit.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if (isVisibleToUser) {
            Logger.logInfo("Preview: visible to user")
            if (view != null) {
                if (view!!.findViewById<View>(R.id.image) != null && view!!.findViewById<View>(R.id.image).visibility == View.INVISIBLE) {
                    animate(view!!)
                }
            }
        } else {
            if (view != null) {
                if (view!!.findViewById<View>(R.id.image) != null) {
                    view!!.findViewById<View>(R.id.image).visibility = View.INVISIBLE
                }
            }
        }


    }

    /**
     * The image is made VISIBLE even when anim is null. In that case it simply appears without the
     * animation.
     */
    private fun animate(view: View) {
        Logger.logInfo("Preview: animate")
        view.findViewById<View>(R.id.image).visibility = View.VISIBLE
        if (anim != null && view.findViewById<View>(R.id.image) != null) {
            view.findViewById<View>(R.id.image).startAnimation(anim)
            view.findViewById<View>(R.id.image).visibility = View.VISIBLE
        } else {
            Logger.logInfo("Animate view null")
        }
    }

    fun refresh() {}

    /**
     * Unlike animate, this skips the INVISIBLE and null-anim checks and starts the animation
     * directly. It does nothing before onCreateView has produced a view.
     */
    fun animateFirst() {
        Logger.logInfo("Preview: Animate first" + view)
        if (view != null) {
            view!!.findViewById<View>(R.id.image).startAnimation(anim)
            view!!.findViewById<View>(R.id.image).visibility = View.VISIBLE
        }
    }

}
