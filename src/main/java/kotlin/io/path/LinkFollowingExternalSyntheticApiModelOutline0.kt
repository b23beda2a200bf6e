/*
 * Wraps single Android framework and Material component calls as static methods, each forwarding
 * its arguments unchanged to one constructor, property or method and returning that result. The
 * methods keep no state and need no call order. The suppressions at file level let the object name
 * parameter types and members that Kotlin visibility rules would otherwise reject.
 */
@file:Suppress("EXPOSED_PARAMETER_TYPE", "INVISIBLE_REFERENCE")

package kotlin.io.path

import android.app.Notification
import android.content.Context
import android.view.ViewStructure
import android.view.WindowInsets
import android.view.autofill.AutofillId
import com.google.android.material.navigation.NavigationBarItemView
import com.google.android.material.search.SearchBar
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.textfield.TextInputLayout
import java.nio.file.FileSystemException

object `LinkFollowing$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(context: Context, s: String?): Notification.Builder {
        // The second argument is used as the notification channel id.
        return Notification.Builder(context, s)
    }

    @JvmStatic
    fun m(layout: BaseTransientBottomBar.SnackbarBaseLayout): WindowInsets? {
        // Returns null while the layout is not attached to a window.
        return layout.rootWindowInsets
    }

    @JvmStatic
    fun m(layout: TextInputLayout): AutofillId? {
        return layout.autofillId
    }

    @JvmStatic
    fun m(s: String?): FileSystemException {
        // The string becomes the exception's file path, not its message.
        return FileSystemException(s)
    }

    @JvmStatic
    fun m() {
    }

    @JvmStatic
    fun m(view: NavigationBarItemView, z: Boolean) {
        view.defaultFocusHighlightEnabled = z
    }

    @JvmStatic
    fun m(bar: SearchBar, f: Float, f1: Float, f2: Float, f3: Float) {
        // The four offsets are passed in left, top, right, bottom order.
        bar.setHandwritingBoundsOffsets(f, f1, f2, f3)
    }

    @JvmStatic
    fun m(bar: SearchBar, runnable: Runnable?) {
        bar.setHandwritingDelegatorCallback(runnable)
    }

    @JvmStatic
    fun m(layout: TextInputLayout, structure: ViewStructure, i: Int) {
        layout.onProvideAutofillStructure(structure, i)
    }

    @JvmStatic
    fun `m$1`() {
    }

    @JvmStatic
    fun `m$1`(layout: TextInputLayout, structure: ViewStructure, i: Int) {
        layout.onProvideAutofillVirtualStructure(structure, i)
    }
}
