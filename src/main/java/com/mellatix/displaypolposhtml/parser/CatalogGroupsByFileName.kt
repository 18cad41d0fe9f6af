/*
 * Compares elements as Files by name; non-File elements throw ClassCastException.
 */
package com.mellatix.displaypolposhtml.parser

import java.io.File

class CatalogGroupsByFileName<T> : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as File).name, (b as File).name)
}
