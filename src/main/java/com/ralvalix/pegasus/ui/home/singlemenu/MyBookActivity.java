/*
 * Shows the booking activity screen, setting its title and adding a booking fragment to the
 * content frame when nothing occupies it yet.
 */
package com.ralvalix.pegasus.ui.home.singlemenu;

import android.os.Bundle;

import com.ralvalix.pegasus.AppActivity2;
import com.qupworld.applecabs.R;

import unnamed.BookFragment;
import unnamed.BookPresenter;
import unnamed.StripeHelper;

public final class MyBookActivity extends AppActivity2<BookPresenter> {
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
      this.setTitle(R.string.title_navigation_activity);
      BookFragment bookFragment = new BookFragment();
      // This empty-frame check keeps a restored fragment and avoids adding a second booking
      // fragment on top of it.
      if (this.getSupportFragmentManager().findFragmentById(R.id.contentFrame) == null) {
         StripeHelper.INSTANCE.addFragment(this.getSupportFragmentManager(), bookFragment, R.id.contentFrame);
      }
   }
}
