package com.mellatix.displaypolposhtml.parser

/**
 * Generic completion callback for structure deletion operations.
 */
fun reportStructuresDeleted(onComplete: ((Boolean) -> Unit)?, success: Boolean) {
    // This runs on the caller's thread, and a null callback does nothing.
    onComplete?.invoke(success)
}
