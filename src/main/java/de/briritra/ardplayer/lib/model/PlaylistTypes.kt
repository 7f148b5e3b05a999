package de.briritra.ardplayer.lib.model

operator fun Playlist.get(index: Int) = itemForIndex(index)

/**
 * Matches in items win over moreOf.
 */
fun Playlist.itemForId(id: String) = items.find { it.id == id } ?: moreOf.find { it.id == id }

fun Playlist.itemForId(id: Long) = items.find { it.longId == id } ?: moreOf.find { it.longId == id }

// Indices past the end of items continue into moreOf
fun Playlist.itemForIndex(index: Int) = items.getOrNull(index) ?: moreOf.getOrNull(index - items.size)

// Falls back to the hash of the id when it isn't numeric
val PlaylistItem.longId: Long
    get() = try {
        id.toLong(10)
    } catch (e: Exception) {
        // Hashes may collide; lookup by Long then returns the first match.
        id.hashCode().toLong()
    }
