package com.ralvalix.pegasus.ui.payment_method;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ralvalix.pegasus.AppActivity2;
import com.ralvalix.pegasus.ui.home.HomeActivity;
import com.qupworld.applecabs.R;

import dagger.Lazy;

import java.util.LinkedHashMap;

import javax.inject.Inject;

import unnamed.BookPresenter;
import unnamed.CardFragment;
import kotlin.jvm.internal.Intrinsics;
import unnamed.StripeHelper;
import kotlin.Unit;

public final class CardActivity extends AppActivity2<BookPresenter> {
   @Inject
   public Lazy<CardFragment> cardFragment;

   public CardActivity() {
      new LinkedHashMap();
   }

   @Override
   public void onBackPressed() {
      // Back always opens HomeActivity and closes this screen. Started without a caller, it passes
      // "from" = 1; started for a result, it goes without that extra.
      if (this.getCallingActivity() == null) {
         Intent data = new Intent(this, HomeActivity.class).putExtra("from", 1);
         this.startActivity(data);
         this.finish();
      } else {
         Intent data = new Intent(this, HomeActivity.class);
         this.startActivity(data);
         this.finish();
      }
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
      this.setupToolbar();
      // Only on a fresh start. The Lazy is read inside this check, so the injected fragment is not
      // created when a restored one already fills the container.
      if (this.getSupportFragmentManager().findFragmentById(R.id.contentFrame) == null) {
         StripeHelper stripeFragmentHelper = StripeHelper.stripeFragmentHelper;
         FragmentManager supportFragmentManager = this.getSupportFragmentManager();
         Intrinsics.checkNotNullExpressionValue(supportFragmentManager, "supportFragmentManager");
         Lazy<CardFragment> lazy = this.cardFragment;
         Intrinsics.checkNotNull(lazy);
         Object fragment = lazy.get();
         Intrinsics.checkNotNull(fragment);
         stripeFragmentHelper.addFragment(supportFragmentManager, (Fragment)fragment, R.id.contentFrame);
         Unit unit = Unit.INSTANCE;
      }

      Intent intent = this.getIntent();
      boolean fromNotification;
      // A missing intent or extra counts as not opened from a notification.
      if (intent != null && intent.getBooleanExtra("is_from_notification", false)) {
         fromNotification = true;
      } else {
         fromNotification = false;
      }

      intent = this.getIntent();
      String campaignId;
      if (intent == null) {
         campaignId = null;
      } else {
         campaignId = intent.getStringExtra("campaignId");
      }

      // Opened from a notification: report its campaign
      if (fromNotification) {
         // Tracking needs both the notification flag and a non-empty campaign id. A null view
         // model skips it without reporting anything.
         if (campaignId != null) {
            if (campaignId.length() != 0) {
               BookPresenter viewModel = (BookPresenter)this.getViewModel();
               if (viewModel != null) {
                  viewModel.trackCampaign(campaignId);
               }
            }
         }
      }

   }
}
