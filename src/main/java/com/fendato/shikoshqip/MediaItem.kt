/*
 * Plain value holder pairing a media URL with its type and MIME type.
 */
package com.fendato.shikoshqip

data class MediaItem(
    val url: String, 
    val type: String,
    val mimeType: String
)
