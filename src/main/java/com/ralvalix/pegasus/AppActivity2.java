package com.ralvalix.pegasus;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.qupworld.applecabs.R;

import java.util.UUID;

import javax.inject.Inject;

import dagger.android.AndroidInjection;
import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.HasAndroidInjector;
import unnamed.EventBus;
import unnamed.ViewModelFactory;

/**
 * Base of the app's activities: injected before super.onCreate, shows getLayoutResId() and keeps
 * the view model of getViewModelClass(), made by the injected factory and shared with fragments.
 */
public abstract class AppActivity2<VM extends ViewModel> extends AppCompatActivity implements HasAndroidInjector {
    private static final String SESSION = UUID.randomUUID().toString();

    @Inject
    DispatchingAndroidInjector<Object> androidInjector;

    @Inject
    ViewModelFactory viewModelFactory;

    /** The app's bus; the activity gets its @Subscribe events from onCreate to onDestroy. */
    @Inject
    protected EventBus bus;

    protected VM mViewModel;

    public abstract Class<VM> getViewModelClass();

    public abstract int getLayoutResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        mViewModel = new ViewModelProvider(this, viewModelFactory).get(getViewModelClass());
        bus.register(this);
    }

    @Override
    protected void onDestroy() {
        bus.unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        onStartLaunch();
    }

    /** Called each time the activity becomes visible, after its fragments have started. */
    protected void onStartLaunch() {
    }

    /** Shows the layout's toolbar as the action bar, with an up arrow that goes back. */
    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public void showBackButton(boolean show) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) bar.setDisplayHomeAsUpEnabled(show);
    }

    /** The view that holds the action bar. */
    public View actionbarWrapper() {
        return findViewById(R.id.action_bar_container);
    }

    public VM getViewModel() {
        return mViewModel;
    }

    public ViewModelFactory getViewModelFactory() {
        return viewModelFactory;
    }

    /** The id of this run of the app, the same for every screen. */
    public String getSession() {
        return SESSION;
    }

    @Override
    public AndroidInjector<Object> androidInjector() {
        return androidInjector;
    }
}
