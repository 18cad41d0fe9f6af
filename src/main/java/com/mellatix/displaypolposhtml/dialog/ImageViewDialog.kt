/*
 * onCreate stacks a fit-centred image view under a Close button in the top end corner of a black
 * frame, and sizes the window to the whole screen. It then hands the file to Glide, which fills
 * the image view.
 */
package com.mellatix.displaypolposhtml.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import java.io.File

/** Full-screen black viewer for one catalogue image. A tap anywhere or Close dismisses it. */
class ImageViewDialog(context: Context, private val file: File) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requested before setContentView, as window features can only be set before any content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val imageView = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setOnClickListener { dismiss() }
        }
        val close = Button(context).apply {
            text = "Close"
            setOnClickListener { dismiss() }
        }
        setContentView(FrameLayout(context).apply {
            setBackgroundColor(Color.BLACK)
            addView(imageView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(close, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        })
        window?.apply {
            // The black window background takes the place of the default dialog background, so no
            // frame shows around the full-screen content.
            setBackgroundDrawable(ColorDrawable(Color.BLACK))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        // Glide loads and decodes off the main thread and sets the image when it is ready; the
        // screen stays black until then.
        Glide.with(context).load(file).into(imageView)
    }
}
