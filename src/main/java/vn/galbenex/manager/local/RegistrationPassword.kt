/*
 * Checks registration passwords by character count and UTF-8 byte size, returning every Vietnamese
 * message joined by spaces, or null when valid.
 */
package vn.galbenex.manager.local

internal const val REGISTRATION_PASSWORD_HELP = "12–128 ký tự, tối đa 256 byte UTF-8. Không bắt buộc chữ hoa, số hay ký tự đặc biệt."

internal fun registrationPasswordUtf8Bytes(value: String): Int {
    var total = 0
    var index = 0
    while (index < value.length) {
        val current = value[index]
        total += when {
            current.code < 0x80 -> 1
            current.code < 0x800 -> 2
            // A valid surrogate pair counts as 4 bytes and skips its low half, while a lone
            // surrogate counts as 3, so "a😀" totals 5.
            current.isHighSurrogate() &&
                index + 1 < value.length &&
                value[index + 1].isLowSurrogate() -> {
                index += 1
                4
            }
            else -> 3
        }
        index += 1
    }
    return total
}

internal fun registrationPasswordError(value: String): String? {
    val findings = buildList {
        // Example: a 10-character password yields one message asking for 2 more characters.
        if (value.length < 12) add("Cần thêm ${12 - value.length} ký tự (tối thiểu 12).")
        if (value.length > 128) add("Vượt ${value.length - 128} ký tự (tối đa 128).")
        if (registrationPasswordUtf8Bytes(value) > 256) add("Mật khẩu vượt 256 byte UTF-8; hãy dùng ít ký tự hơn.")
    }
    return findings.takeIf { it.isNotEmpty() }?.joinToString(" ")
}
