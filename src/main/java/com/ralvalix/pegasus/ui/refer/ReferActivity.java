package com.ralvalix.pegasus.ui.refer;

import android.content.Intent;
import android.os.Bundle;

import com.ralvalix.pegasus.AppActivity2;
import com.qupworld.applecabs.R;

import dagger.Lazy;

import java.util.LinkedHashMap;

import javax.inject.Inject;

import unnamed.DateUtils;
import unnamed.FragmentNavigator;
import kotlin.jvm.internal.Intrinsics;
import unnamed.ReferFormFragment;
import unnamed.ReferSummaryFragment;
import unnamed.ReferViewModel;
import unnamed.ReferralModel;

public final class ReferActivity extends AppActivity2<ReferViewModel> {
   @Inject
   public Lazy<ReferFormFragment> referFragment;

   public ReferActivity() {
      new LinkedHashMap();
   }

   /**
    * Page state 0 shows the summary. Any other value, including null, shows the form.
    */
   public static final void onStateChanged(ReferActivity activity, Integer state) {
      Intrinsics.checkNotNullParameter(activity, "this$0");
      if (state != null && state == 0) {
         activity.showReferralSummary();
      } else {
         activity.showReferralForm();
      }

   }

   // A referral counts when it is active and not expired past its expiry date
   private final boolean hasValidReferral() {
      ReferViewModel viewModel = (ReferViewModel)this.getViewModel();
      Intrinsics.checkNotNull(viewModel);
      ReferralModel.Referral referral = viewModel.getReferral();
      if (referral == null) {
         return false;
      }

      String expiryDate = referral.getExpiryDate();
      // Expired needs all three: a non-empty expiry date, the isExpired check, and that date
      // already past. For example, an expiry 60 000 ms ago gives -60 000, which is under 0, so it
      // counts as expired. With no expiry date the referral never counts as expired.
      boolean expired = expiryDate != null && expiryDate.length() > 0 && Intrinsics.areEqual(referral.isExpired(), Boolean.TRUE)
            && DateUtils.INSTANCE.parse(expiryDate).getTime() - System.currentTimeMillis() < 0L;
      return Intrinsics.areEqual(referral.isActive(), Boolean.TRUE) && !expired;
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
      ReferViewModel viewModel = (ReferViewModel)this.getViewModel();
      Intrinsics.checkNotNull(viewModel);
      Integer value = (Integer)viewModel.getPageState().getValue();
      // On the form page (state 1) with an existing referral, back returns to the summary instead
      // of leaving. In every other case back behaves normally.
      if (value != null && value == 1) {
         viewModel = (ReferViewModel)this.getViewModel();
         Intrinsics.checkNotNull(viewModel);
         if (viewModel.hasReferral()) {
            viewModel = (ReferViewModel)this.getViewModel();
            Intrinsics.checkNotNull(viewModel);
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
      ReferViewModel viewModel = (ReferViewModel)this.getViewModel();
      Intrinsics.checkNotNull(viewModel);
      // The observer is registered before the first screen is shown. LiveData hands it the current
      // page state once the activity starts, which can replace the initial choice below.
      viewModel.getPageState().observe(this, (state) -> {
         onStateChanged(this, (Integer)state);
      });
      viewModel = (ReferViewModel)this.getViewModel();
      Intrinsics.checkNotNull(viewModel);
      // There is no restored-fragment check here. Every creation, including recreation, replaces
      // the content with a fresh form or summary.
      if (viewModel.hasReferral() && this.hasValidReferral()) {
         this.showReferralSummary();
      } else {
         this.showReferralForm();
      }

      Intent intent = this.getIntent();
      boolean fromNotification;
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
         if (campaignId != null) {
            if (campaignId.length() != 0) {
               ReferViewModel referViewModel = (ReferViewModel)this.getViewModel();
               if (referViewModel != null) {
                  referViewModel.trackCampaign(campaignId);
               }
            }
         }
      }

   }
}
