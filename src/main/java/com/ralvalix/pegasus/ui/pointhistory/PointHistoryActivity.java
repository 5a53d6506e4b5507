/*
 * Shows the point history screen, putting a history fragment into its content frame through the
 * navigator only when the frame is still empty.
 */
package com.ralvalix.pegasus.ui.pointhistory;

import android.os.Bundle;

import com.ralvalix.pegasus.AppActivity2;
import com.qupworld.applecabs.R;

import unnamed.FragmentNavigator;
import unnamed.PointHistoryFragment;
import unnamed.PointHistoryViewModel;

public final class PointHistoryActivity extends AppActivity2<PointHistoryViewModel> {
   @Override
   public Class<PointHistoryViewModel> getViewModelClass() {
      return PointHistoryViewModel.class;
   }

   @Override
   public int getLayoutResId() {
      return R.layout.point_history_act;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // This check stops a restored history fragment from being replaced by a fresh instance on
      // recreation.
      if (this.getSupportFragmentManager().findFragmentById(R.id.contentFrame) == null) {
         FragmentNavigator.replaceFragment(this, new PointHistoryFragment(), R.id.contentFrame);
      }
   }
}
