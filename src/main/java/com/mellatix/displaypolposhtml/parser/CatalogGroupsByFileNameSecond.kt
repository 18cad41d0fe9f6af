/*
 * Orders elements cast to File by their name strings, lexicographically and case-sensitively.
 */
package com.mellatix.displaypolposhtml.parser

import java.io.File

class CatalogGroupsByFileNameSecond<T> : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as File).name, (b as File).name)
}
