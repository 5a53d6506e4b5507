/*
 * Shows the payment screen under the payment title. The presenter's booking-payment flag chooses
 * between a booking-payment fragment and a card fragment, and the choice goes into the content
 * frame only when the frame is empty.
 */
package com.ralvalix.pegasus.ui.home.singlemenu;

import android.os.Bundle;

import com.ralvalix.pegasus.AppActivity2;
import com.qupworld.applecabs.R;

import unnamed.BaseFragment;
import unnamed.BookPresenter;
import unnamed.BookingPaymentFragment;
import unnamed.CardFragment;
import unnamed.StripeHelper;

public final class MenuPaymentActivity extends AppActivity2<BookPresenter> {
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
      this.setTitle(R.string.title_navigation_payment);
      BookPresenter viewModel = this.getViewModel();
      // The flag is read on every creation, but the chosen fragment is used only on a fresh start,
      // so a restored screen keeps whichever fragment it had.
      BaseFragment fragment = viewModel.isBookingPaymentEnabled() ? new BookingPaymentFragment() : new CardFragment();
      if (this.getSupportFragmentManager().findFragmentById(R.id.contentFrame) == null) {
         StripeHelper.INSTANCE.addFragment(this.getSupportFragmentManager(), fragment, R.id.contentFrame);
      }
   }
}
