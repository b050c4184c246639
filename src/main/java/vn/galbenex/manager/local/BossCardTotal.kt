/*
 * Sums per-device boss counts into one total and shows it on a card. cardBossTotal groups device
 * records by id, accepts only ids whose records agree, and sums their counts; BossCardTotal
 * recomputes that summary on each composition and renders the total, a provisional label and
 * status notes.
 */
package vn.galbenex.manager.local

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.math.BigInteger
import java.text.NumberFormat
import java.util.Locale

/**
 * Without a snapshot nothing is summed, and missing is the raw record count rather than the number
 * of distinct ids.
 */
fun cardBossTotal(devices: List<Device>, hasSnapshot: Boolean): CardBossTotal {
  if (!hasSnapshot) {
    return CardBossTotal(total = null, known = 0, missing = devices.size)
  }
  // A device counts only when all its records agree and the count is non-negative.
  val known = devices.groupBy { it.id }.values.mapNotNull { records ->
    val distinct = records.map { Triple(it.reportSession, it.count, it.updated) }.distinct()
    // Records agree when their session, count and update triples collapse to one; a null or
    // negative count also drops the id.
    if (distinct.size != 1) null else records.first().count?.takeIf { it >= 0 }
  }
  val groups = devices.groupBy { it.id }
  // Example: id A with count 5 and id B with conflicting records give total 5, known 1, missing 1;
  // if no id qualifies the total is null, while an empty list yields zero.
  val total = if (groups.isNotEmpty() && known.isEmpty()) {
    null
  } else {
    known.fold(BigInteger.ZERO) { acc, value -> acc + BigInteger.valueOf(value) }
  }
  return CardBossTotal(total, known = known.size, missing = groups.size - known.size)
}

@Composable
fun BossCardTotal(devices: List<Device>, hasSnapshot: Boolean, saved: Boolean) {
  val summary = cardBossTotal(devices, hasSnapshot)
  Surface(Modifier.fillMaxWidth().padding(vertical = 8.dp), border = BorderStroke(1.dp, Color(0xFFD6A520)), shape = RoundedCornerShape(18.dp), color = Color.White) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.BarChart, null, tint = Color(0xFFD6A520)); Spacer(Modifier.width(8.dp)); Text("Báo cáo dữ liệu Boss", fontWeight = FontWeight.Bold)
      }
      HorizontalDivider()
      Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // Formats with Vietnamese digit grouping; a null total shows a dash.
        Text(summary.total?.let { NumberFormat.getIntegerInstance(Locale.forLanguageTag("vi-VN")).format(it) } ?: "—", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineLarge)
        // The provisional suffix appears only when a total exists yet some ids were excluded.
        Text(if (summary.missing > 0 && summary.total != null) "Boss • Tạm tính" else "Boss")
      }
      when {
        // The no-snapshot note takes precedence over the missing-device note.
        !hasSnapshot -> Text("Chưa có dữ liệu", style = MaterialTheme.typography.bodySmall)
        summary.missing > 0 -> Text("${summary.missing} thiết bị chưa có số liệu", style = MaterialTheme.typography.bodySmall)
      }
      // This note is shown whenever saved is true, independently of the notes above.
      if (saved) Text("Dữ liệu đã lưu", color = Color(0xFF865700), style = MaterialTheme.typography.bodySmall)
    }
  }
}
