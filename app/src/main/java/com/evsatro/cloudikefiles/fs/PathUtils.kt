/*
 * Path helpers where a path with no parent, such as "/" or "a.txt", gets the root "/" as its
 * parent.
 */
@file:JvmName("PathUtilsKt")
package com.evsatro.cloudikefiles.fs

import java.io.File

fun String.safeParentPath(): String = File(this).safeParentFile().absolutePath

fun String.safeParentPath2(): String = safeParentPath()

/**
 * Any run of trailing slashes becomes one, so "a//" gives "a/".
 */
fun String.withTrailingSlash(): String = trimEnd('/') + "/"

fun File.safeParentFile(): File = parentFile ?: File("/")
