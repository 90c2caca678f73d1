package com.melvovio.app.views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import androidx.appcompat.app.AlertDialog
import com.melvovio.app.utils.ActionItem

object AlertDialogs {
    interface OnItemClickListener {
        fun onItemClick(id: Int, title: String)
    }

    /** Shows the items' titles as a list; a click hands the chosen item's id and title to [listener]. */
    fun show(context: Context, items: List<ActionItem?>, listener: OnItemClickListener) {
        val actions = items.filterNotNull()
        AlertDialog.Builder(context)
            .setItems(actions.map { it.title }.toTypedArray()) { _, which ->
                listener.onItemClick(actions[which].id, actions[which].title)
            }
            .show()
    }

    fun show(
        context: Context,
        cancelable: Boolean,
        title: String,
        message: String,
        button: String,
        listener: AlertDialogView.ConfirmDialogListener
    ) {
        AlertDialogView(context, cancelable, title, message, button, listener).show()
    }

    /** [filled] non-zero fills the shape with [fill]; zero leaves it transparent (only the stroke shows). */
    fun createRoundedDrawable(filled: Int, fill: Int, radius: Int, strokeWidth: Int, strokeColour: Int): GradientDrawable {
        val drawable = GradientDrawable()
        drawable.cornerRadius = radius.toFloat()
        drawable.setColor(if (filled != 0) fill else Color.TRANSPARENT)
        drawable.setStroke(strokeWidth, strokeColour)
        return drawable
    }

    fun createRoundedBackground(filled: Int, fill: Int, radius: Int, strokeWidth: Int, strokeColour: Int): GradientDrawable =
        createRoundedDrawable(filled, fill, radius, strokeWidth, strokeColour)
}
