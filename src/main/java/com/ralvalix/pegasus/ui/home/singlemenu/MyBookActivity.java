package com.ralvalix.pegasus.ui.home.singlemenu;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.ralvalix.pegasus.AppActivity2;
import com.qupworld.applecabs.R;

import java.util.LinkedHashMap;

import unnamed.BookFragment;
import unnamed.BookPresenter;
import kotlin.jvm.internal.Intrinsics;
import unnamed.StripeHelper;

public final class MyBookActivity extends AppActivity2<BookPresenter> {
   public MyBookActivity() {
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
      this.setTitle(R.string.title_navigation_activity);
      // Built on every create, but attached only on a fresh start.
      BookFragment bookFragment = new BookFragment();
      // Only add when the container is empty. After recreation the restored fragment already sits
      // here, and adding another would stack a second one over it.
      if (this.getSupportFragmentManager().findFragmentById(R.id.contentFrame) == null) {
         StripeHelper stripeFragmentHelper = StripeHelper.stripeFragmentHelper;
         FragmentManager supportFragmentManager = this.getSupportFragmentManager();
         Intrinsics.checkNotNullExpressionValue(supportFragmentManager, "supportFragmentManager");
         stripeFragmentHelper.addFragment(supportFragmentManager, bookFragment, R.id.contentFrame);
      }
   }
}
