package com.ralvalix.pegasus.ui.home.singlemenu;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.ralvalix.pegasus.AppActivity2;
import com.qupworld.applecabs.R;

import java.util.LinkedHashMap;

import unnamed.BaseFragment;
import unnamed.BookPresenter;
import unnamed.BookingPaymentFragment;
import unnamed.CardFragment;
import kotlin.jvm.internal.Intrinsics;
import unnamed.StripeHelper;

public final class MenuPaymentActivity extends AppActivity2<BookPresenter> {
   public MenuPaymentActivity() {
      new LinkedHashMap();
   }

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
      BookPresenter viewModel = (BookPresenter)this.getViewModel();
      Intrinsics.checkNotNull(viewModel);
      // The flag is read on every create, but a restored fragment is kept as it is, so a flag
      // change only shows on a fresh start of this screen.
      BaseFragment fragment = viewModel.isBookingPaymentEnabled() ? new BookingPaymentFragment() : new CardFragment();
      // The empty container check keeps a restored payment fragment from being doubled after
      // recreation.
      if (this.getSupportFragmentManager().findFragmentById(R.id.contentFrame) == null) {
         StripeHelper stripeFragmentHelper = StripeHelper.stripeFragmentHelper;
         FragmentManager supportFragmentManager = this.getSupportFragmentManager();
         Intrinsics.checkNotNullExpressionValue(supportFragmentManager, "supportFragmentManager");
         stripeFragmentHelper.addFragment(supportFragmentManager, fragment, R.id.contentFrame);
      }
   }
}
