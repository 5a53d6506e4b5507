/*
 * Hosts the inbox screen. It gives the shared base activity its presenter type and layout, sets
 * the inbox title, and puts an inbox fragment into the content frame on a fresh start.
 */
package com.ralvalix.pegasus.ui.home.singlemenu;

import android.os.Bundle;

import com.ralvalix.pegasus.AppActivity2;
import com.qupworld.applecabs.R;

import unnamed.BookPresenter;
import unnamed.InboxFragment;
import unnamed.StripeHelper;

public final class MenuInboxActivity extends AppActivity2<BookPresenter> {
   @Override
   public Class<BookPresenter> getViewModelClass() {
      return BookPresenter.class;
   }

   @Override
   public int getLayoutResId() {
      return R.layout.card_act;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setTitle(R.string.title_navigation_inbox);
      InboxFragment inboxFragment = new InboxFragment();
      // A fragment is built on every creation but added only when the frame is empty, so a
      // fragment restored by the fragment manager is kept rather than stacked under a second one.
      if (this.getSupportFragmentManager().findFragmentById(R.id.contentFrame) == null) {
         StripeHelper.INSTANCE.addFragment(this.getSupportFragmentManager(), inboxFragment, R.id.contentFrame);
      }
   }
}
