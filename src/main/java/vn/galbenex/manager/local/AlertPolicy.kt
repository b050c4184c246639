/*
 * Turns alert event ids into device links and keeps a link only while that device is still listed.
 */
package vn.galbenex.manager.local

fun alertLink(eventId: String): String? {
    if (!Regex("[A-Za-z0-9:_-]{1,160}").matches(eventId)) return null
    val separator = eventId.lastIndexOf(':')
    // For example "abc:12" gives "abc", while ":12", "abc:" or "abc:012" give null.
    if (separator <= 0 || !Regex("[1-9][0-9]*").matches(eventId.substring(separator + 1))) return null
    return eventId.substring(0, separator)
}

fun alertDetail(eventId: String, events: List<Event>, devices: List<Device>): String? {
    val link = events.firstOrNull { event -> event.id == eventId }?.link ?: return null
    return link.takeIf { current -> devices.any { device -> device.id == current } }
}
