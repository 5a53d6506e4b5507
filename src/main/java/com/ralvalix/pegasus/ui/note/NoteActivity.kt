/*
 * Hosts NoteFragment in contentFrame under the "items to get" title. The activity and NoteModule
 * share one contract: the companion's intents carry a Serializable "note" and a "mode", which
 * NoteModule reads back for the fragment, with mode falling back to "edit". The fragment is
 * created lazily and is offered the back press first.
 */
package com.ralvalix.pegasus.ui.note

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.qupworld.applecabs.R
import com.ralvalix.pegasus.AppActivity2
import dagger.Lazy
import dagger.Module
import dagger.Provides
import javax.inject.Inject
import unnamed.FragmentNavigator
import unnamed.Note
import unnamed.NoteData
import unnamed.NoteFragment
import unnamed.NoteViewModel

/** Shows a note in NoteFragment: mode "edit" (save posts the Note) or "view". */
class NoteActivity : AppActivity2<NoteViewModel>() {
    @JvmField
    @Inject
    var noteFragment: Lazy<NoteFragment>? = null

    override fun getViewModelClass(): Class<NoteViewModel> = NoteViewModel::class.java

    override fun getLayoutResId(): Int = R.layout.note_act

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupToolbar()
        showBackButton(true)
        setTitle(R.string.items_to_get)
        // Adds the fragment only on a fresh start; after recreation the restored fragment is kept,
        // so no second copy is stacked. Dagger's Lazy returns the same instance on every get().
        if (savedInstanceState == null) FragmentNavigator.addFragment(this, noteFragment!!.get(), R.id.contentFrame)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The fragment consumes the press when it returns true; otherwise the activity closes as
        // usual.
        if (!noteFragment!!.get().onBackPressed()) super.onBackPressed()
    }

    companion object {
        /**
         * Builds a Note from the NoteData's images and content, and copies imageUrl separately.
         */
        fun createIntent(context: Context, data: NoteData, mode: String): Intent =
            createIntent(context, Note(data.images, data.content).apply { imageUrl = data.imageUrl }, mode)

        fun createIntent(context: Context, note: Note?, mode: String): Intent =
            Intent(context, NoteActivity::class.java).putExtra("note", note).putExtra("mode", mode)
    }
}

/** NoteFragment's injected note and mode, from the intent. */
@Module
object NoteModule {
    /**
     * Null when the intent has no "note" extra.
     */
    @Provides
    fun note(activity: NoteActivity): Note? = activity.intent.getSerializableExtra("note") as Note?

    @Provides
    fun mode(activity: NoteActivity): String = activity.intent.getStringExtra("mode") ?: "edit"
}
