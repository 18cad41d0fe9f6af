/*
 * Reports failure by passing false to an optional callback.
 */
package com.mellatix.displaypolposhtml.parser

fun reportStructuresFailed(onComplete: ((Boolean) -> Unit)?) {
    onComplete?.invoke(false)
}
