/*
 * Shows the referral screen by switching between a form fragment and a summary fragment. The view
 * model's page state drives each switch through onStateChanged. The first fragment is picked in
 * onCreate from whether a referral exists and is still valid. Back from the form returns to the
 * summary when a referral exists. Opening from a notification reports its campaign id.
 */
package com.ralvalix.pegasus.ui.refer;

import android.content.Intent;
import android.os.Bundle;

import com.ralvalix.pegasus.AppActivity2;
import com.qupworld.applecabs.R;

import dagger.Lazy;

import javax.inject.Inject;

import unnamed.DateUtils;
import unnamed.FragmentNavigator;
import unnamed.ReferFormFragment;
import unnamed.ReferSummaryFragment;
import unnamed.ReferViewModel;
import unnamed.ReferralModel;

public final class ReferActivity extends AppActivity2<ReferViewModel> {
   @Inject
   public Lazy<ReferFormFragment> referFragment;

   /**
    * A state of 0 shows the summary, while null or any other value, such as 1, shows the form.
    * Each call replaces the frame's content with a new fragment instance.
    */
   public static final void onStateChanged(ReferActivity activity, Integer state) {
      if (state != null && state == 0) {
         activity.showReferralSummary();
      } else {
         activity.showReferralForm();
      }

   }

   // A referral counts when it is active and not expired past its expiry date
   private final boolean hasValidReferral() {
      ReferViewModel viewModel = this.getViewModel();
      // Without a referral there is nothing to check, so the referral counts as invalid.
      ReferralModel.Referral referral = viewModel.getReferral();
      if (referral == null) {
         return false;
      }

      String expiryDate = referral.getExpiryDate();
      // Expired only when all of these hold: a non-empty expiry date, isExpired exactly TRUE (null
      // counts as false), and a parsed expiry earlier than now. For example, isExpired TRUE with a
      // future date is not expired.
      boolean expired = expiryDate != null && expiryDate.length() > 0 && Boolean.TRUE.equals(referral.isExpired())
            && DateUtils.INSTANCE.parse(expiryDate).getTime() - System.currentTimeMillis() < 0L;
      // isActive must be exactly TRUE. A null or false value makes the referral invalid even when
      // it is not expired.
      return Boolean.TRUE.equals(referral.isActive()) && !expired;
   }

   public final void showReferralForm() {
      FragmentNavigator.replaceFragment(this, new ReferFormFragment(), R.id.contentFrame);
   }

   public final void showReferralSummary() {
      FragmentNavigator.replaceFragment(this, new ReferSummaryFragment(), R.id.contentFrame);
   }

   @Override
   public Class<ReferViewModel> getViewModelClass() {
      return ReferViewModel.class;
   }

   @Override
   public int getLayoutResId() {
      return R.layout.refer_act;
   }

   @Override
   public void onBackPressed() {
      ReferViewModel viewModel = this.getViewModel();
      Integer value = viewModel.getPageState().getValue();
      // In state 1, the form page, back returns to the summary only when a referral exists. Every
      // other case falls through to default back handling.
      if (value != null && value == 1) {
         if (viewModel.hasReferral()) {
            viewModel.backToSummary();
            return;
         }

         super.onBackPressed();
         return;
      }

      super.onBackPressed();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      ReferViewModel viewModel = this.getViewModel();
      // A lifecycle-bound observer is only called once the activity is started. Any value the
      // state already holds therefore arrives after the initial fragment below and can replace it.
      viewModel.getPageState().observe(this, (state) -> {
         onStateChanged(this, state);
      });
      // The summary needs both an existing referral and hasValidReferral; otherwise the form is
      // shown.
      if (viewModel.hasReferral() && this.hasValidReferral()) {
         this.showReferralSummary();
      } else {
         this.showReferralForm();
      }

      Intent intent = this.getIntent();
      // A missing intent or an absent flag means no campaign tracking.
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
               ReferViewModel referViewModel = this.getViewModel();
               if (referViewModel != null) {
                  referViewModel.trackCampaign(campaignId);
               }
            }
         }
      }

   }
}
