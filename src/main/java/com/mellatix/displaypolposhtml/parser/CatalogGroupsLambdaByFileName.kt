/*
 * Gives ascending name order via String comparison; a non-File element causes ClassCastException.
 */
package com.mellatix.displaypolposhtml.parser

import java.io.File

/** Sorts files by [File.getName]. */
class CatalogGroupsLambdaByFileName<T> : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as File).name, (b as File).name)
}
