/*
 * Shows the card screen through a lazily injected card fragment, and always sends the user to the
 * home screen on back. When launched from a notification, it also passes the intent's campaign id
 * to the presenter for tracking.
 */
package com.ralvalix.pegasus.ui.payment_method;

import android.content.Intent;
import android.os.Bundle;

import com.ralvalix.pegasus.AppActivity2;
import com.ralvalix.pegasus.ui.home.HomeActivity;
import com.qupworld.applecabs.R;

import dagger.Lazy;

import javax.inject.Inject;

import unnamed.BookPresenter;
import unnamed.CardFragment;
import unnamed.StripeHelper;

public final class CardActivity extends AppActivity2<BookPresenter> {
   /**
    * Lazy delays building the fragment until get() is called, and that happens only when the
    * content frame is empty.
    */
   @Inject
   public Lazy<CardFragment> cardFragment;

   @Override
   public void onBackPressed() {
      // getCallingActivity is null when this screen was not started for a result. In that case
      // home is opened with the extra from=1; otherwise it is opened without extras. Both paths
      // finish this activity.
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
      if (this.getSupportFragmentManager().findFragmentById(R.id.contentFrame) == null) {
         StripeHelper.INSTANCE.addFragment(this.getSupportFragmentManager(), this.cardFragment.get(), R.id.contentFrame);
      }

      Intent intent = this.getIntent();
      // A missing intent or a missing extra both count as not coming from a notification.
      boolean fromNotification = intent != null && intent.getBooleanExtra("is_from_notification", false);

      intent = this.getIntent();
      String campaignId;
      if (intent == null) {
         campaignId = null;
      } else {
         campaignId = intent.getStringExtra("campaignId");
      }

      // Opened from a notification: report its campaign
      if (fromNotification) {
         if (campaignId != null) {
            if (campaignId.length() != 0) {
               BookPresenter viewModel = this.getViewModel();
               if (viewModel != null) {
                  viewModel.trackCampaign(campaignId);
               }
            }
         }
      }

   }
}
