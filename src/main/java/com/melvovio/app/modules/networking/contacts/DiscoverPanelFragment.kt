/*
 * Shows three rotating ring images as a loading panel, and on request drops contact avatars at
 * random points on circles around the container's center. The view lifecycle drives the animation:
 * onViewCreated builds and starts three endless rotations, and onDestroyView cancels them along
 * with any avatar loads still queued. A caller passes contacts to scheduleAvatarLoads. Each queued
 * load turns an image URL into a rounded view, sizes it, and places it at a random angle, half the
 * chosen ring's width from the center. The returned delay tells the caller when the last load has
 * run.
 */
package com.melvovio.app.modules.networking.contacts

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment

import com.aventri.climateworks300001428.R
import com.melvovio.app.utils.Contact
import com.melvovio.app.utils.DisplayUtils
import com.melvovio.app.utils.ImageLoader
import com.melvovio.app.utils.StringUtils
import com.melvovio.app.views.RoundedImageView

class DiscoverPanelFragment : Fragment() {

    /**
     * Built in setupProgressAnimators; starting or stopping before onViewCreated throws because
     * these are lateinit.
     */
    private lateinit var progressBarAnimator1: ObjectAnimator
    private lateinit var progressBarAnimator2: ObjectAnimator
    private lateinit var progressBarAnimator3: ObjectAnimator

    /**
     * Null until scheduleAvatarLoads runs; kept so stopAnimations can drop loads that have not yet
     * run.
     */
    private var handler: Handler? = null

    private fun setupProgressAnimators(view: View) {
        progressBarAnimator1 = ObjectAnimator.ofFloat(view.findViewById<ImageView>(R.id.progressBar1), "rotation", 0f, 360f)
        // Spins opposite to the other two rings.
        progressBarAnimator2 = ObjectAnimator.ofFloat(view.findViewById<ImageView>(R.id.progressBar2), "rotation", 0f, -360f)
        progressBarAnimator3 = ObjectAnimator.ofFloat(view.findViewById<ImageView>(R.id.progressBar3), "rotation", 0f, 360f)

        configureAnimator(progressBarAnimator1)
        configureAnimator(progressBarAnimator2)
        configureAnimator(progressBarAnimator3)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Also cancels queued avatar loads, so none runs against a view that is gone.
        stopAnimations()
    }

    /**
     * Order matters: the animators must exist before startAnimations touches them.
     */
    fun setupViews(view: View) {
        setupProgressAnimators(view)
        startAnimations()
    }

    fun startAnimations() {
        progressBarAnimator1.start()
        progressBarAnimator2.start()
        progressBarAnimator3.start()
    }

    fun stopAnimations() {
        // A null token removes every pending post on this handler.
        handler?.removeCallbacksAndMessages(null)
        progressBarAnimator1.cancel()
        progressBarAnimator2.cancel()
        progressBarAnimator3.cancel()
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.loopd_fragment_discover_panel, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs before super, so the rings start spinning as soon as the view exists.
        setupViews(view)
        super.onViewCreated(view, savedInstanceState)
    }

    private fun configureAnimator(animator: ObjectAnimator) {
        animator.apply {
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
            // One full turn every 2000 ms, repeated at constant speed until cancelled.
            duration = 2000
        }
    }

    private fun loadAvatar(position: Int, imageUrl: String) {
        // Posted loads may fire after the fragment is detached, so each guard returns silently.
        if (!isAdded) return

        // Decoded on every call but used only when the URL is empty.
        val avatarBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_no_profile_picture)
        val context = context ?: return
        val view = view ?: return

        // Position 0 maps to progressBar1, 1 to progressBar2 and any other value to progressBar3;
        // all use a 35 dp square.
        if (position == 0) {
            val avatarSize = DisplayUtils.dpToPx(35f, context).toInt()
            val progressView = view.findViewById<ImageView>(R.id.progressBar1)
            placeAvatar(progressView, imageUrl, avatarBitmap, avatarSize, avatarSize)
        } else if (position == 1) {
            val avatarSize = DisplayUtils.dpToPx(35f, context).toInt()
            val progressView = view.findViewById<ImageView>(R.id.progressBar2)
            placeAvatar(progressView, imageUrl, avatarBitmap, avatarSize, avatarSize)
        } else {
            val avatarSize = DisplayUtils.dpToPx(35f, context).toInt()
            val progressView = view.findViewById<ImageView>(R.id.progressBar3)
            placeAvatar(progressView, imageUrl, avatarBitmap, avatarSize, avatarSize)
        }
    }


    private fun placeAvatar(
        progressView: View,
        imageUrl: String,
        placeholder: Bitmap,
        avatarWidth: Int,
        avatarHeight: Int
    ) {
        val context = this.context ?: return
        val view = this.view ?: return

        // A random value in [0, 360) that cos and sin read as radians, so it spans many full turns
        // and any direction can result.
        val angleRad = 360.0 * Math.random()
        // Integer half-width; for example, a 101 px ring gives 50.
        val radius = (progressView.width / 2).toDouble()

        val avatarView = createAvatarView(context, avatarWidth, avatarHeight, imageUrl, placeholder)
        val container = view.findViewById<RelativeLayout>(R.id.avatarsContainer)
        positionAvatar(container, avatarView, radius, angleRad)
    }

    private fun createAvatarView(
        context: Context,
        avatarWidth: Int,
        avatarHeight: Int,
        imageUrl: String,
        placeholder: Bitmap
    ): ImageView {
        val view = RoundedImageView(context)
        if (StringUtils.isEmpty(imageUrl))
            view.setImageBitmap(placeholder)
        else {
            ImageLoader.load(view, imageUrl, R.drawable.ic_no_profile_picture)
        }
        // x and y briefly hold the size; positionAvatar reads them back as width and height before
        // overwriting them.
        view.x = avatarWidth.toFloat()
        view.y = avatarHeight.toFloat()
        view.layoutParams = ViewGroup.LayoutParams(avatarWidth, avatarHeight)
        return view
    }

    private fun positionAvatar(
        container: ViewGroup,
        avatarView: View,
        radius: Double,
        angleRad: Double
    ) {
        // Zero if the container has not been measured yet, which pulls the avatar toward the
        // top-left corner.
        val centerX = (container.measuredWidth / 2).toDouble()
        val xOffset = radius * Math.cos(angleRad)
        // Half of the width that createAvatarView stashed in x.
        val imageHalfWidth = avatarView.x / 2.0

        val centerY = (container.measuredHeight / 2).toDouble()
        val yOffset = radius * Math.sin(angleRad)
        val imageHalfHeight = avatarView.y / 2.0

        // Posicionar el avatar
        avatarView.x = (centerX + xOffset - imageHalfWidth).toFloat()
        // Example: a 400x400 container, radius 50, angle 0 and a 70 px avatar give x = 200 + 50 -
        // 35 = 215 and y = 200 + 0 - 35 = 165.
        avatarView.y = (centerY + yOffset - imageHalfHeight).toFloat()

        container.addView(avatarView)
    }

    fun scheduleAvatarLoads(contactList: List<Contact>): Long {
        // Binds to the calling thread's looper, so this must run on a thread that has one,
        // typically the main thread.
        val handler = Handler()
        this.handler = handler
        // Each present contact adds 500 ms, so loads fire in sequence at 500, 1000, 1500 and 2000
        // ms.
        var delay = 0L
        if (contactList.size >= 1) {
            delay += 500L
            handler.postDelayed(
                { loadAvatar(0, contactList.get(0).get("imageurl", "")) },
                delay
            )
        }
        if (contactList.size >= 2) {
            delay += 500L
            handler.postDelayed(
                { loadAvatar(1, contactList.get(1).get("imageurl", "")) },
                delay
            )
        }
        if (contactList.size >= 3) {
            delay += 500L
            handler.postDelayed(
                { loadAvatar(2, contactList.get(2).get("imageurl", "")) },
                delay
            )
        }
        // Only the first four contacts are used; the fourth is placed around progressBar3, like
        // the third.
        if (contactList.size >= 4) {
            delay += 500L
            handler.postDelayed(
                { loadAvatar(2, contactList.get(3).get("imageurl", "")) },
                delay
            )
        }
        // One step past the last load: three contacts return 2000 and an empty list returns 500.
        delay += 500L
        return delay
    }

    companion object {
        fun createInstance(): DiscoverPanelFragment {
            return DiscoverPanelFragment()
        }
    }
}
