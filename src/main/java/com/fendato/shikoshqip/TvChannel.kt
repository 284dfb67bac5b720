package com.fendato.shikoshqip

import com.google.firebase.database.DataSnapshot

data class TvChannel(
    val key: String,
    val name: String,
    val category: String,
    val media: MediaItem
) {
    companion object {
        /** Reads one entry under `channels`; a missing field reads as an empty string. */
        fun from(snapshot: DataSnapshot): TvChannel {
            fun text(field: String) = snapshot.child(field).value?.toString().orEmpty()
            return TvChannel(snapshot.key.orEmpty(), text("name"), text("category"), MediaItem(text("url"), text("type"), text("mimeType")))
        }
    }
}
