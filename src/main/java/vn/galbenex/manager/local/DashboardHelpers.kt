/*
 * Holds small dashboard helpers: wrapping a name onto two lines with a caller-supplied width
 * measure, a check that a pin result still matches current state, and a column count by font
 * scale.
 */
package vn.galbenex.manager.local

// Fills the first line with as many words as fit in maxWidth; the remaining words go on a second line.
fun mapNameLines(name: String, maxWidth: Float, width: (String) -> Float): String {
    val words = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.isEmpty()) return ""
    var line = words.first()
    var i = 1
    // The first word is kept even if wider than maxWidth, and the second line is never measured,
    // so it may overflow.
    while (i < words.size && width("$line ${words[i]}") <= maxWidth) {
        line = "$line ${words[i]}"
        i++
    }
    if (i == words.size) return line
    return line + "\n" + words.drop(i).joinToString(" ")
}

/**
 * Epochs match only by identity (===), so an equal but distinct epoch object counts as stale.
 */
fun pinResultCurrent(owner: String, currentOwner: String?, epoch: Any, currentEpoch: Any, linked: Set<String>, currentLinked: Set<String>) = owner == currentOwner && epoch === currentEpoch && linked == currentLinked

/**
 * For example, 2.0 gives 1 column, 1.3 gives 2, and exactly 1.0 gives 4.
 */
fun mapDeviceColumns(fontScale: Float): Int = when {
    fontScale >= 1.75f -> 1
    fontScale > 1f -> 2
    else -> 4
}
