/*
 * Casts both elements to File and compares their names with compareValues.
 */
package com.mellatix.displaypolposhtml.parser

import java.io.File

class CatalogGroupsByFileNameThird<T> : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as File).name, (b as File).name)
}
