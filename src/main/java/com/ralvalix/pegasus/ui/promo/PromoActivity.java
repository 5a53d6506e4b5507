package com.ralvalix.pegasus.ui.promo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralvalix.pegasus.AppActivity2;
import com.qupworld.applecabs.R;

import java.util.LinkedHashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.FragmentNavigator;
import kotlin.jvm.internal.Intrinsics;
import unnamed.PromoFragment;
import unnamed.PromoIntent;
import unnamed.PromoViewModel;

public final class PromoActivity extends AppActivity2<PromoViewModel> {
   /**
    * Shared factory for building this screen's intents.
    */
   public static final PromoActivity.IntentFactory companion = new PromoActivity.IntentFactory((DefaultConstructorMarker)null);

   public static Intent createIntent(Context context, PromoIntent promoIntent) { return companion.createIntent(context, promoIntent); }

   public PromoActivity() {
      new LinkedHashMap();
   }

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
      // The empty container check keeps the restored promo fragment after recreation instead of
      // replacing it.
      if (this.getSupportFragmentManager().findFragmentById(R.id.contentFrame) == null) {
         FragmentNavigator.replaceFragment(this, new PromoFragment(), R.id.contentFrame);
      }

      Intent intent = this.getIntent();
      boolean fromNotification;
      // A missing intent or extra defaults to not from a notification.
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
         // Tracked only for notification launches with a non-empty campaign id. With no view
         // model, nothing is sent.
         if (campaignId != null) {
            if (campaignId.length() != 0) {
               PromoViewModel viewModel = (PromoViewModel)this.getViewModel();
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

      public final Intent createIntent(Context context, PromoIntent promoIntent) {
         Intrinsics.checkNotNullParameter(context, "context");
         Intrinsics.checkNotNullParameter(promoIntent, "promoIntent");
         // The PromoIntent travels as an extra under the key "promoIntent", so it must be a type
         // an Intent extra can hold.
         Intent intent = (new Intent(context, PromoActivity.class)).putExtra("promoIntent", promoIntent);
         Intrinsics.checkNotNullExpressionValue(intent, "Intent(context, PromoAct\u2026romoIntent\", promoIntent)");
         return intent;
      }

      public IntentFactory(DefaultConstructorMarker constructorMarker) {
         this();
      }
   }
}
