/*
 * Builds four 24 by 24 Compose vector icons from SVG path strings. Each icon is made by vector,
 * which parses its path data once. That path is drawn either as a solid black fill or as a black
 * rounded stroke, and the result is held in a property of the object.
 */
package vn.galbenex.manager.local

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

internal object ApprovedAccountIcons {
    /**
     * Only Person is filled; its two half arcs close into a circle for the head.
     */
    val Person: ImageVector = vector("Person",
        "M12 2 A4 4 0 1 1 12 10 A4 4 0 1 1 12 2 M3 22 L3 19 C3 14 7 12 12 12 C17 12 21 14 21 19 L21 22 Z", true)
    val Clipboard: ImageVector = vector("Clipboard",
        "M9 5 H6 Q4 5 4 7 V21 Q4 23 6 23 H18 Q20 23 20 21 V7 Q20 5 18 5 H15 M9 5 V4 A3 3 0 0 1 15 4 V7 H9 Z", false)
    val Bell: ImageVector = vector("Bell",
        "M5 16 V10 C5 6 7 4 10 3 V2 A2 2 0 0 1 14 2 V3 C17 4 19 6 19 10 V16 L22 19 H2 Z M9 22 Q12 25 15 22", false)
    val Devices: ImageVector = vector("Devices",
        "M14 17 H3 V3 H21 V7 M1 20 H13 M16 10 H23 V23 H16 Z", false)

    /**
     * Fill and stroke exclude each other, so strokeLineWidth affects only outline icons. The 24f
     * viewport matches the path coordinates, which scale to 24dp.
     */
    private fun vector(name: String, data: String, filled: Boolean): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).addPath(
            PathParser().parsePathString(data).toNodes(),
            fill = if (filled) SolidColor(Color.Black) else null,
            stroke = if (filled) null else SolidColor(Color.Black),
            strokeLineWidth = 1.7f, strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ).build()
}
