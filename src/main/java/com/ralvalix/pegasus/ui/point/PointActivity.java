/*
 * Shows the points screen by placing a points fragment into the content frame through the
 * navigator, but only on a fresh start.
 */
package com.ralvalix.pegasus.ui.point;

import android.os.Bundle;

import com.ralvalix.pegasus.AppActivity2;
import com.qupworld.applecabs.R;

import unnamed.FragmentNavigator;
import unnamed.PointFragment;
import unnamed.PointViewModel;

public final class PointActivity extends AppActivity2<PointViewModel> {
   @Override
   public Class<PointViewModel> getViewModelClass() {
      return PointViewModel.class;
   }

   @Override
   public int getLayoutResId() {
      return R.layout.point_act;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // When the frame is already filled, as after a restore, no new fragment is placed, so the
      // restored one stays.
      if (this.getSupportFragmentManager().findFragmentById(R.id.contentFrame) == null) {
         FragmentNavigator.replaceFragment(this, new PointFragment(), R.id.contentFrame);
      }
   }
}
