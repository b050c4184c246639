/*
 * Holds fixed Compose content blocks for a device map dashboard: icons, labels, hints and
 * placeholder list items. Each one is stored once as a val, so every caller reuses the same lambda
 * instance across recompositions. None of them reads state or parameters. The receiver type of
 * each block (none, RowScope or LazyItemScope) decides which slot it can fill, such as button
 * label content or an item inside a lazy list.
 */
package vn.galbenex.manager.local

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Nested objects group the vals by the screen that uses them, and only DeviceMapDashboardKt is
 * defined here.
 */
internal object ComposableSingletons {
    internal object DeviceMapDashboardKt {
        /**
         * Refresh icon at 20 dp, with a Vietnamese "reload" description for accessibility.
         */
        internal val `lambda$1398075030`: @Composable () -> Unit = @Composable {
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = "Tải lại",
                modifier = Modifier.size(20.dp),
            )
        }

        internal val `lambda$1976091583`: @Composable () -> Unit = @Composable {
            Icon(
                imageVector = Icons.Default.HelpOutline,
                contentDescription = "Hướng dẫn ghim",
                modifier = Modifier.size(20.dp),
            )
        }

        /**
         * Lazy list item for a failed load. It says a saved snapshot is being shown and its update
         * time is unchanged.
         */
        internal val `lambda$_454329156`: @Composable LazyItemScope.() -> Unit = @Composable {
            MapMessage(
                text = "Không tải được dữ liệu. Đang hiển thị snapshot đã lưu; thời điểm cập nhật không đổi.",
            )
        }

        internal val `lambda$_778976859`: @Composable () -> Unit = @Composable {
            Text(text = "Sự cố")
        }

        /**
         * A null contentDescription makes this 16 dp warning icon decorative, so screen readers
         * announce nothing for it.
         */
        internal val `lambda$1571441128`: @Composable () -> Unit = @Composable {
            Icon(
                imageVector = Icons.Default.Warning,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
        }

        internal val `lambda$_2000144796`: @Composable RowScope.() -> Unit = @Composable {
            Text(text = "Sơ đồ")
        }

        internal val `lambda$_155634021`: @Composable RowScope.() -> Unit = @Composable {
            Text(text = "Danh sách")
        }

        /**
         * Note item saying that devices with suspended permission still take a slot but are not
         * counted in the four monitoring states.
         */
        internal val `lambda$552740602`: @Composable LazyItemScope.() -> Unit = @Composable {
            Text(
                text = "Thiết bị đình chỉ quyền vẫn chiếm slot; chưa cộng vào bốn trạng thái giám sát.",
                color = MapMuted,
                fontSize = 12.sp,
            )
        }

        /**
         * Placeholder item passed loading = true, for when no snapshot exists yet.
         */
        internal val `lambda$459251767`: @Composable LazyItemScope.() -> Unit = @Composable {
            MapEmpty(
                title = "Đang tải thiết bị…",
                message = "Chưa có snapshot để hiển thị.",
                loading = true,
            )
        }

        internal val `lambda$1691768793`: @Composable () -> Unit = @Composable {
            Text(text = "Ghim thiết bị")
        }

        internal val `lambda$_463791296`: @Composable RowScope.() -> Unit = @Composable {
            Text(text = "Đóng")
        }

        /**
         * Hint text: long-press a tile to pin or unpin it, and tap it to open details.
         */
        internal val `lambda$_892547656`: @Composable () -> Unit = @Composable {
            Text(text = "Nhấn giữ ô để ghim/bỏ ghim. Chạm để mở chi tiết.")
        }

        /**
         * Padding is applied before size, so the 26 dp icon sits inside 12 dp of padding on each
         * side, a 50 dp footprint (26 + 2 × 12).
         */
        internal val `lambda$331327292`: @Composable () -> Unit = @Composable {
            Icon(
                imageVector = Icons.Default.Hub,
                contentDescription = null,
                tint = MapInk,
                modifier = Modifier
                    .padding(12.dp)
                    .size(26.dp),
            )
        }

        /**
         * Empty content that draws nothing, for a slot that requires a composable.
         */
        internal val `lambda$309906064`: @Composable () -> Unit = @Composable {
        }

        /**
         * The Column stacks the Add icon above a 12 sp label, both centred horizontally, giving a
         * vertical icon-and-text button body.
         */
        internal val `lambda$_72857789`: @Composable RowScope.() -> Unit = @Composable {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = "Liên kết thêm thiết bị",
                )
                Text(text = "Liên kết", fontSize = 12.sp)
            }
        }
    }
}
