/*
 * Holds the app's fixed UI pieces (labels, button captions, hints and icons) as composable
 * lambdas, each created once in a singleton so screens can hand the same instance to Material 3
 * slots. Lambdas with a RowScope receiver fit button content slots, which lay their children out
 * in a row. Plain () -> Unit lambdas fit label, title and icon slots, and one lambda uses
 * LazyItemScope for a lazy list item. None of them reads state or takes parameters, so each one
 * always draws the same output, and reusing it avoids building a new lambda on every
 * recomposition.
 */
package vn.galbenex.manager.local

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Because this is an object, every val is built once, when the object is first accessed. Internal
 * visibility keeps these shared lambdas inside the module.
 */
internal object ComposableSingletonsMainActivityKt {
    /**
     * The contentDescription gives screen readers a spoken name for an icon that has no visible
     * text beside it.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Quay lại",
        )
    }

    /**
     * The RowScope receiver matches the content parameter of Material 3 buttons, so this can be
     * passed straight in as a button's content.
     */
    val retryButtonText: @Composable RowScope.() -> Unit = {
        Text("Thử lại")
    }

    val confirmationCodeLabel: @Composable () -> Unit = {
        Text("Mã xác nhận")
    }

    val editEmailButtonText: @Composable RowScope.() -> Unit = {
        Text("Sửa email")
    }

    val emailLabel: @Composable () -> Unit = {
        Text("Email")
    }

    val passwordLabel: @Composable () -> Unit = {
        Text("Mật khẩu")
    }

    val loginButtonText: @Composable RowScope.() -> Unit = {
        Text("Đăng nhập")
    }

    val forgotPasswordButtonText: @Composable RowScope.() -> Unit = {
        Text("Quên mật khẩu")
    }

    val tempPasswordRequestText: @Composable RowScope.() -> Unit = {
        Text("Yêu cầu mật khẩu tạm")
    }

    val logoutButtonText: @Composable RowScope.() -> Unit = {
        Text("Đăng xuất")
    }

    val changePasswordButtonText: @Composable RowScope.() -> Unit = {
        Text("Đổi mật khẩu")
    }

    /**
     * The 12–128 range lives only in the displayed text, and nothing in this object checks a
     * password against it.
     */
    val newPasswordHint: @Composable () -> Unit = {
        Text("Mật khẩu mới (12–128 ký tự)")
    }

    /**
     * The 18 dp icon, 4 dp spacer and 14 sp text keep the button compact. The icon's description
     * is null because the text after it already labels the button, so screen readers do not
     * announce it twice.
     */
    val addDeviceButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(4.dp)); Text("Thêm thiết bị", fontSize = 14.sp)
    }

    val editDeviceNameIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Edit, contentDescription = "Đổi tên thiết bị")
    }

    val closeDetailIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Đóng chi tiết")
    }

    val refreshDeviceIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Refresh,
            contentDescription = "Làm mới dữ liệu thiết bị",
        )
    }

    /**
     * The custom ARGB colour sets this caption apart from the plain captions around it.
     */
    val cancelLinkText: @Composable RowScope.() -> Unit = {
        Text("Hủy liên kết…", color = Color(0xFFB44040))
    }

    val closeButtonText: @Composable RowScope.() -> Unit = {
        Text("Đóng", fontWeight = FontWeight.Bold)
    }

    val cancelLinkQuestion: @Composable () -> Unit = {
        Text("Hủy liên kết?")
    }

    val confirmCancelLinkText: @Composable RowScope.() -> Unit = {
        Text("Xác nhận hủy")
    }

    val keepLinkText: @Composable RowScope.() -> Unit = {
        Text("Giữ liên kết")
    }

    val deviceNameHint: @Composable () -> Unit = {
        Text("Tên 1–30 ký tự")
    }

    val saveNameButtonText: @Composable RowScope.() -> Unit = {
        Text("Lưu tên")
    }

    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Hủy")
    }

    val galbeNexCodeHint: @Composable () -> Unit = {
        Text("Code GalbeNex (8 ký tự)")
    }

    val checkDeviceButtonText: @Composable RowScope.() -> Unit = {
        Text("Kiểm tra thiết bị")
    }

    val confirmLinkButtonText: @Composable RowScope.() -> Unit = {
        Text("Xác nhận liên kết")
    }

    val deviceNameLabel: @Composable () -> Unit = {
        Text("Tên thiết bị")
    }

    val allowNotificationsText: @Composable RowScope.() -> Unit = {
        Text("Cho phép thông báo")
    }

    /**
     * The LazyItemScope receiver lets this be the content of a lazy list item. The 12 dp vertical
     * padding spaces it from the items above and below.
     */
    val noNotificationsItem: @Composable LazyItemScope.() -> Unit = {
        Text("Chưa có thông báo", modifier = Modifier.padding(vertical = 12.dp), color = Color(0xFF68645D))
    }

    /**
     * The modifier order matters: padding comes before size, so the icon draws at 28 dp inside 12
     * dp on each side, for a 52 dp footprint (28 + 2 × 12).
     */
    val personIcon: @Composable () -> Unit = {
        Icon(ApprovedAccountIcons.Person, contentDescription = null, modifier = Modifier.padding(12.dp).size(28.dp), tint = Color.Black)
    }

    val enterManagerKeyLabel: @Composable () -> Unit = {
        Text("Nhập key Manager")
    }

    val pasteManagerKeyIcon: @Composable () -> Unit = {
        Icon(ApprovedAccountIcons.Clipboard, contentDescription = "Dán key Manager", tint = Color.Black)
    }

    /**
     * This follows the icon, spacer and text pattern of the add-device content, with a wider 12 dp
     * gap and a bold caption. The null description again leaves the text as the only spoken label.
     */
    val logoutOutlinedButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = null)
        Spacer(Modifier.width(12.dp))
        Text("Đăng xuất", fontWeight = FontWeight.Bold)
    }

    val logoutConfirmQuestion: @Composable () -> Unit = {
        Text("Đăng xuất?")
    }

    val stayButtonText: @Composable RowScope.() -> Unit = {
        Text("Ở lại")
    }

    /**
     * This text only describes the logout in the confirmation dialog, and this lambda performs
     * none of the clearing it mentions.
     */
    val logoutDescription: @Composable () -> Unit = {
        Text("Xóa session và cache tài khoản trên app. GalbeNex vẫn gửi dữ liệu đến backend; liên kết được giữ nguyên.")
    }

    val logoutConfirmButtonText: @Composable RowScope.() -> Unit = {
        Text("Đăng xuất")
    }

}
