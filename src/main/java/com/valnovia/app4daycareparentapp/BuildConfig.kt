/*
 * A single read-only list holding one version string, readable anywhere through the object.
 */
package com.valnovia.app4daycareparentapp

/**
 * What Gradle would generate as BuildConfig: here only the server mobile_version values that this
 * build supports.
 */
object BuildConfig {
    val apiVersionMap = listOf("1.0")
}
