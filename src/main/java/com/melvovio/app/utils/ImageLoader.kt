package com.melvovio.app.utils

import android.content.Context
import android.widget.ImageView
import com.squareup.picasso.Picasso
import java.util.WeakHashMap

/**
 * Shows a placeholder, then the image from a url (Picasso).
 */
object ImageLoader {
    // Built here rather than taken from Picasso.get(), whose ContentProvider the manifest does not declare.
    private val instances = WeakHashMap<Context, Picasso>()

    fun load(imageView: ImageView, url: String?, placeholder: Int) = load(imageView, url, 0, 0, placeholder)

    fun load(imageView: ImageView, url: String?, height: Int, width: Int, placeholder: Int) {
        if (url.isNullOrBlank()) {
            imageView.setImageResource(placeholder)
            return
        }
        val context = imageView.context.applicationContext
        val picasso = instances.getOrPut(context) { Picasso.Builder(context).build() }
        val request = picasso.load(url).placeholder(placeholder)
        if (height > 0 && width > 0) {
            request.resize(width, height).centerCrop()
        }
        request.into(imageView)
    }
}
