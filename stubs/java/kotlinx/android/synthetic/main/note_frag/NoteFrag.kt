// Stands in for the Kotlin Android Extensions view accessors of layout note_frag (kotlinx.android.synthetic).
package kotlinx.android.synthetic.main.note_frag

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.qupworld.applecabs.R

/**
 * Each of these accessors looks its view up anew and throws when there is no view, whereas the
 * synthetic accessors cache views and return null.
 */
val Fragment.tvInstruction: TextView get() = requireView().findViewById(R.id.tvInstruction)
val Fragment.tvInstructions: TextView get() = requireView().findViewById(R.id.tvInstructions)
val Fragment.edtInstructions: EditText get() = requireView().findViewById(R.id.edtInstructions)
val Fragment.ns_instruction: View get() = requireView().findViewById(R.id.ns_instruction)
val Fragment.llImages: LinearLayout get() = requireView().findViewById(R.id.llImages)
val Fragment.llImageDetail: View get() = requireView().findViewById(R.id.llImageDetail)
val Fragment.cst_note: View get() = requireView().findViewById(R.id.cst_note)
val Fragment.imvImageDetail: ImageView get() = requireView().findViewById(R.id.imvImageDetail)
