/*
 * Cancels its bottom sheet dialog when invoked, ignoring which view was clicked.
 */
package unnamed

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog

class CloseDialogClick(
    private val dialog: BottomSheetDialog,
) : (View) -> Unit {
    override fun invoke(v: View) {
        dialog.cancel()
    }
}
