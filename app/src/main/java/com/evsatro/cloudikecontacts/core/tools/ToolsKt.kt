/*
 * Helpers that turn blank strings into null and run blocks only on non-empty lists.
 */
@file:JvmName("Functions")

package com.evsatro.cloudikecontacts.core.tools

fun String.trimToNull(): String? {
    return this.trim().takeIf { it.isNotEmpty() }
}

fun <T> List<T>?.ifNotEmpty(block: (List<T>) -> Unit) {
    if (!this.isNullOrEmpty()) {
        this.let(block)
    }
}
