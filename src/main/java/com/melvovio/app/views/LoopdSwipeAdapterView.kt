/*
 * Shows at most three adapter views stacked and centred; item 0 is added last, so it draws on top
 * and is the only card given the drag listener. Drags report progress to onScroll, and a card that
 * leaves hands adapter item 0 to the FlingListener, then calls onCardRemoved. The stack is rebuilt
 * only when the adapter reports a change, so a card that left stays on screen until then.
 */
package com.melvovio.app.views

import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.Adapter
import android.widget.AdapterView

/**
 * A stack of cards over an [Adapter]; the top card is item 0. A card leaves by [topCardListener] or by
 * being dragged past a quarter of the view's width to the left or right.
 */
class LoopdSwipeAdapterView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AdapterView<Adapter>(context, attrs) {

    interface FlingListener {
        fun onCardRemoved()
        fun onCardLeft(data: Any)
        fun onCardRight(data: Any)
        fun onScroll(scrollProgressPercent: Float)
        fun onPositionChanged(i: Int)
    }

    /**
     * swipeTopCard removes the card without either direction callback; all three do nothing once
     * the top card is gone.
     */
    inner class TopCardListener {
        fun swipeLeft() = removeTopCard { flingListener?.onCardLeft(it) }

        fun swipeRight() = removeTopCard { flingListener?.onCardRight(it) }

        fun swipeTopCard() = removeTopCard { }
    }

    val topCardListener = TopCardListener()

    private var cardAdapter: Adapter? = null
    private var flingListener: FlingListener? = null
    /**
     * Null when no card is shown or the top one was already removed; removeTopCard checks it so
     * that one card leaves only once.
     */
    private var topCard: View? = null

    /**
     * Both changes and invalidation rebuild the whole stack from position 0.
     */
    private val observer = object : DataSetObserver() {
        override fun onChanged() = showCards()

        override fun onInvalidated() = showCards()
    }

    override fun getAdapter(): Adapter? = cardAdapter

    override fun setAdapter(adapter: Adapter?) {
        // Unregistered first so that the previous adapter's changes no longer rebuild this view.
        cardAdapter?.unregisterDataSetObserver(observer)
        cardAdapter = adapter
        adapter?.registerDataSetObserver(observer)
        showCards()
    }

    override fun getSelectedView(): View? = topCard

    /**
     * Ignored, since the top card is always item 0.
     */
    override fun setSelection(position: Int) {
    }

    fun setFlingListener(listener: FlingListener) {
        flingListener = listener
    }

    private fun showCards() {
        removeAllViewsInLayout()
        topCard = null
        val adapter = cardAdapter ?: return
        // With 5 items this adds items 2, 1 and 0 in that order; no view is reused, since each
        // rebuild passes null.
        for (i in minOf(adapter.count, MAX_VISIBLE) - 1 downTo 0) {
            val card = adapter.getView(i, null, this)
            // Each card is added without a layout request; showCards requests one after the loop.
            addViewInLayout(card, -1, card.layoutParams ?: generateDefaultLayoutParams(), true)
        }
        topCard = if (childCount > 0) getChildAt(childCount - 1) else null
        topCard?.setOnTouchListener(DragListener())
        requestLayout()
        invalidate()
    }

    private fun removeTopCard(exit: (Any) -> Unit) {
        val adapter = cardAdapter ?: return
        if (topCard == null || adapter.count == 0) return
        // Cleared before the callbacks, so a second swipe before the rebuild does nothing.
        topCard = null
        exit(adapter.getItem(0))
        flingListener?.onCardRemoved()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        for (i in 0 until childCount) {
            val card = getChildAt(i)
            card.measure(
                getChildMeasureSpec(widthMeasureSpec, paddingLeft + paddingRight, card.layoutParams.width),
                getChildMeasureSpec(heightMeasureSpec, paddingTop + paddingBottom, card.layoutParams.height)
            )
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        for (i in 0 until childCount) {
            val card = getChildAt(i)
            val x = (width - card.measuredWidth) / 2
            val y = (height - card.measuredHeight) / 2
            card.layout(x, y, x + card.measuredWidth, y + card.measuredHeight)
        }
    }

    private inner class DragListener : OnTouchListener {
        private var downX = 0f

        override fun onTouch(card: View, event: MotionEvent): Boolean {
            // With a width of 400 the border is 100: a drag of -50 reports -0.5, a release at -150
            // swipes left, and a release at 60 snaps back.
            val border = width / 4f
            val dx = event.rawX - downX
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> downX = event.rawX
                MotionEvent.ACTION_MOVE -> {
                    card.translationX = dx
                    flingListener?.onScroll((dx / border).coerceIn(-1f, 1f))
                }
                // ACTION_CANCEL always snaps the card back, however far it moved.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> when {
                    event.actionMasked == MotionEvent.ACTION_UP && dx < -border -> topCardListener.swipeLeft()
                    event.actionMasked == MotionEvent.ACTION_UP && dx > border -> topCardListener.swipeRight()
                    else -> {
                        card.translationX = 0f
                        flingListener?.onScroll(0f)
                    }
                }
            }
            // Consuming every event, including the down, keeps the later moves and the up coming
            // to this listener.
            return true
        }
    }

    private companion object {
        const val MAX_VISIBLE = 3
    }
}
