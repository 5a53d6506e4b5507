/*
 * Shows the promotions screen and offers a static way to build its launching intent, which carries
 * a PromoIntent under the key promoIntent. On creation it places a promo fragment in an empty
 * frame. When opened from a notification with a non-empty campaign id, it reports that id to the
 * view model.
 */
package com.ralvalix.pegasus.ui.promo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralvalix.pegasus.AppActivity2;
import com.qupworld.applecabs.R;

import unnamed.FragmentNavigator;
import kotlin.jvm.internal.Intrinsics;
import unnamed.PromoFragment;
import unnamed.PromoIntent;
import unnamed.PromoViewModel;

public final class PromoActivity extends AppActivity2<PromoViewModel> {
   /**
    * The static createIntent just delegates to this single shared factory instance.
    */
   public static final PromoActivity.IntentFactory companion = new PromoActivity.IntentFactory();

   public static Intent createIntent(Context context, PromoIntent promoIntent) { return companion.createIntent(context, promoIntent); }

   @Override
   public Class<PromoViewModel> getViewModelClass() {
      return PromoViewModel.class;
   }

   @Override
   public int getLayoutResId() {
      return R.layout.promo_act;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setupToolbar();
      if (this.getSupportFragmentManager().findFragmentById(R.id.contentFrame) == null) {
         FragmentNavigator.replaceFragment(this, new PromoFragment(), R.id.contentFrame);
      }

      Intent intent = this.getIntent();
      // A null intent or an absent flag means the screen was not opened from a notification.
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
               PromoViewModel viewModel = this.getViewModel();
               if (viewModel != null) {
                  viewModel.trackCampaign(campaignId);
               }
            }
         }
      }

   }

   public static final class IntentFactory {
      public IntentFactory() {
      }

      /**
       * A null context or promoIntent throws at once, before any intent is built. The result
       * targets PromoActivity with the promo data attached as an extra.
       */
      public final Intent createIntent(Context context, PromoIntent promoIntent) {
         Intrinsics.checkNotNullParameter(context, "context");
         Intrinsics.checkNotNullParameter(promoIntent, "promoIntent");
         return new Intent(context, PromoActivity.class).putExtra("promoIntent", promoIntent);
      }
   }
}
