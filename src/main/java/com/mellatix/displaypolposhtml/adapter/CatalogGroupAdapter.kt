/*
 * Shows catalog groups as one flat list in which each group's header row is followed by one row
 * per media file. The constructor flattens the groups once into rows, and item count, view type
 * and binding all index that same list, so the holder type always matches the cast in
 * onBindViewHolder. Media rows show name, type and size, plus a Glide thumbnail for images or a
 * marker for videos. Taps are reported through onMediaClick with the file and its video flag.
 */
package com.mellatix.displaypolposhtml.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.mellatix.displaypolposhtml.databinding.ItemCatalogGroupHeaderBinding
import com.mellatix.displaypolposhtml.databinding.ItemCatalogMediaBinding
import com.mellatix.displaypolposhtml.parser.ImageCatalogParser
import com.bumptech.glide.Glide

import java.io.File
import java.text.DecimalFormat

import kotlin.math.log10
import kotlin.math.pow

class CatalogGroupAdapter(
    private val context: Context,
    groups: List<ImageCatalogParser.CatalogGroup>,
    private val onMediaClick: (File, Boolean) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** Adapter rows: group headers interleaved with media rows. */
    private sealed class Row {
        data class Header(val name: String, val levelId: Int, val count: Int) : Row()
        data class Media(val file: File) : Row()
    }

    /**
     * Rows go group by group, header first: groups A with 2 files and B with 1 give [Header A,
     * Media, Media, Header B, Media], five rows.
     */
    private val rows: List<Row> = buildList {
        groups.forEach { group ->
            add(Row.Header(group.name, group.levelId, group.files.size))
            group.files.forEach { add(Row.Media(it)) }
        }
    }

    /** Whether the row at [position] is a group header. */
    fun isHeader(position: Int): Boolean = rows[position] is Row.Header

    override fun getItemViewType(position: Int): Int =
        if (rows[position] is Row.Header) TYPE_HEADER else TYPE_MEDIA

    override fun getItemCount(): Int = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        return if (viewType == TYPE_HEADER) {
            HeaderViewHolder(ItemCatalogGroupHeaderBinding.inflate(inflater, parent, false))
        } else {
            MediaViewHolder(ItemCatalogMediaBinding.inflate(inflater, parent, false))
        }
    }

    /**
     * The casts hold because getItemViewType returns TYPE_HEADER exactly for Header rows, so those
     * positions always receive a HeaderViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = rows[position]) {
            is Row.Header -> (holder as HeaderViewHolder).bind(row)
            is Row.Media -> (holder as MediaViewHolder).bind(row.file)
        }
    }

    /**
     * This holder needs no adapter state, so it is not inner. A count of 1 reads "1 file", and any
     * other count, including 0, reads "N files".
     */
    private class HeaderViewHolder(
        private val binding: ItemCatalogGroupHeaderBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(header: Row.Header) {
            binding.tvGroupTitle.text = "${header.name} (Level ${header.levelId})"
            binding.tvGroupCount.text = if (header.count == 1) "1 file" else "${header.count} files"
        }
    }

    private inner class MediaViewHolder(
        private val binding: ItemCatalogMediaBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(file: File) {
            binding.tvFileName.text = file.name
            binding.tvFileInfo.text =
                "Type: ${getFileType(file.extension)} | Size: ${formatFileSize(file.length())}"

            val isVideo = isVideoFile(file.extension)
            // Both views get their visibility set on every bind because holders are recycled;
            // otherwise a holder last used for a video would keep its thumbnail hidden.
            if (isVideo) {
                binding.ivMediaThumbnail.visibility = View.GONE
                binding.llVideoIndicator.visibility = View.VISIBLE
            } else {
                binding.llVideoIndicator.visibility = View.GONE
                binding.ivMediaThumbnail.visibility = View.VISIBLE
                if (file.extension.lowercase() == "gif") {
                    Glide.with(context).asGif().load(file).into(binding.ivMediaThumbnail)
                } else {
                    Glide.with(context).load(file).into(binding.ivMediaThumbnail)
                }
            }

            binding.root.setOnClickListener { onMediaClick(file, isVideo) }
        }
    }

    /**
     * This list matches the video entries of getFileType. Any other extension, including an empty
     * one, takes the image path to Glide.
     */
    private fun isVideoFile(extension: String): Boolean =
        extension.lowercase() in listOf("mp4", "avi", "mkv", "mov", "wmv", "flv", "webm", "3gp", "m4v")

    private fun getFileType(extension: String): String = when (extension.lowercase()) {
        "jpg", "jpeg" -> "JPEG Image"
        "png" -> "PNG Image"
        "gif" -> "GIF Animation"
        "bmp" -> "BMP Image"
        "webp" -> "WebP Image"
        "mp4" -> "MP4 Video"
        "avi" -> "AVI Video"
        "mkv" -> "MKV Video"
        "mov" -> "MOV Video"
        "wmv" -> "WMV Video"
        "flv" -> "FLV Video"
        "webm" -> "WebM Video"
        "3gp" -> "3GP Video"
        "m4v" -> "M4V Video"
        else -> extension.uppercase()
    }

    /**
     * digitGroups, the whole part of the size's log base 1024, picks the unit. For example, 1536
     * bytes gives 1.058, so 1 and "1.5 KB", while 1023 bytes gives 0 and "1,023 B". A missing file
     * has length 0 and shows "0 B".
     */
    private fun formatFileSize(bytes: Long): String {
        if (bytes <= 0) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        val digitGroups = (log10(bytes.toDouble()) / log10(1024.0)).toInt()
        return DecimalFormat("#,##0.#").format(bytes / 1024.0.pow(digitGroups.toDouble())) + " " + units[digitGroups]
    }

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_MEDIA = 1
    }
}
