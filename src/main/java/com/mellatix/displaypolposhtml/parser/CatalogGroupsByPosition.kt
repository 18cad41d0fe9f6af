/*
 * Casts each element to ManifestImage, so any other element type fails with ClassCastException,
 * and orders positions ascending.
 */
package com.mellatix.displaypolposhtml.parser

import com.mellatix.displaypolposhtml.model.parser.ManifestImage

/** Used to sort [ManifestImage] by [ManifestImage.position]. */
class CatalogGroupsByPosition<T> : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as ManifestImage).position,
        (b as ManifestImage).position
    )
}
