package com.ralvalix.pegasus.ui.messages

import dagger.Module
import dagger.Provides

/** The chat's booking id, from the intent, for MessagesFragment's injected bookId. */
@Module
object MessagesModule {
    @Provides
    fun bookId(activity: MessagesActivity): String = activity.intent.getStringExtra("bookId").orEmpty()
}
