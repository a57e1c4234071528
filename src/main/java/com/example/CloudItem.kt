/*
 * Immutable value holding one entry's name, time, background, URL and optional script text.
 */
package com.example

data class CloudItem(
    val name: String,
    val time: String,
    val background: String,
    val url: String,
    val jsCode: String = ""
)
