package com.mellatix.displaypolposhtml.adapter

import android.graphics.Typeface
import android.text.format.Formatter
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/** Lists HTML pages: name on the first line, relative path and size on the second. */
class HtmlPageAdapter(
    private val pages: List<HtmlPageItem>
) : RecyclerView.Adapter<HtmlPageAdapter.PageViewHolder>() {

    class PageViewHolder(row: LinearLayout, val tvName: TextView, val tvInfo: TextView) :
        RecyclerView.ViewHolder(row)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        val ctx = parent.context
        val tvName = TextView(ctx).apply { setTypeface(typeface, Typeface.BOLD) }
        val tvInfo = TextView(ctx)
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            val pad = (8 * resources.displayMetrics.density).toInt()
            setPadding(pad * 2, pad, pad * 2, pad)
            addView(tvName)
            addView(tvInfo)
        }
        return PageViewHolder(row, tvName, tvInfo)
    }

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        val page = pages[position]
        holder.tvName.text = page.name
        holder.tvInfo.text =
            "${page.relativePath} | ${Formatter.formatFileSize(holder.itemView.context, page.sizeBytes)}"
    }

    override fun getItemCount(): Int = pages.size
}
