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
        internal val refreshIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = "Tải lại",
                modifier = Modifier.size(20.dp),
            )
        }

        internal val pinHelpIcon: @Composable () -> Unit = {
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
        internal val loadFailedItem: @Composable LazyItemScope.() -> Unit = {
            MapMessage(
                text = "Không tải được dữ liệu. Đang hiển thị snapshot đã lưu; thời điểm cập nhật không đổi.",
            )
        }

        internal val problemLabel: @Composable () -> Unit = {
            Text(text = "Sự cố")
        }

        /**
         * A null contentDescription makes this 16 dp warning icon decorative, so screen readers
         * announce nothing for it.
         */
        internal val problemIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Warning,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
        }

        internal val mapButtonText: @Composable RowScope.() -> Unit = {
            Text(text = "Sơ đồ")
        }

        internal val listButtonText: @Composable RowScope.() -> Unit = {
            Text(text = "Danh sách")
        }

        /**
         * Note item saying that devices with suspended permission still take a slot but are not
         * counted in the four monitoring states.
         */
        internal val suspendedNoteItem: @Composable LazyItemScope.() -> Unit = {
            Text(
                text = "Thiết bị đình chỉ quyền vẫn chiếm slot; chưa cộng vào bốn trạng thái giám sát.",
                color = MapMuted,
                fontSize = 12.sp,
            )
        }

        /**
         * Placeholder item passed loading = true, for when no snapshot exists yet.
         */
        internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
            MapEmpty(
                title = "Đang tải thiết bị…",
                message = "Chưa có snapshot để hiển thị.",
                loading = true,
            )
        }

        internal val pinHelpTitle: @Composable () -> Unit = {
            Text(text = "Ghim thiết bị")
        }

        internal val closeButtonText: @Composable RowScope.() -> Unit = {
            Text(text = "Đóng")
        }

        /**
         * Hint text: long-press a tile to pin or unpin it, and tap it to open details.
         */
        internal val pinHelpText: @Composable () -> Unit = {
            Text(text = "Nhấn giữ ô để ghim/bỏ ghim. Chạm để mở chi tiết.")
        }

        /**
         * Padding is applied before size, so the 26 dp icon sits inside 12 dp of padding on each
         * side, a 50 dp footprint (26 + 2 × 12).
         */
        internal val hubIcon: @Composable () -> Unit = {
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
        internal val emptySlot: @Composable () -> Unit = {
        }

        /**
         * The Column stacks the Add icon above a 12 sp label, both centred horizontally, giving a
         * vertical icon-and-text button body.
         */
        internal val linkButtonContent: @Composable RowScope.() -> Unit = {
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
