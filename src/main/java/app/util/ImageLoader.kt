/*
 * Hands out the Picasso singleton from Picasso.get() under three names. Callers chain load and
 * into on the result.
 */
package app.util

import com.squareup.picasso.Picasso

/**
 * The app's image loader: Picasso. `ImageLoader.get().load(url).into(imageView)`.
 */
object ImageLoader {

    @JvmStatic
    fun get(): Picasso = Picasso.get()

    @JvmStatic
    fun getInstance(): Picasso = Picasso.get()

    @JvmStatic
    fun instance(): Picasso = Picasso.get()
}
