package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.qupworld.applecabs.R;
import com.ralvalix.pegasus.App;
import com.ralvalix.pegasus.AppActivity2;

import java.lang.reflect.ParameterizedType;


/**
 * Base of the app's fragments: inflates getLayoutId() and takes its view model from the host
 * activity's ViewModelProvider, so a fragment made with new shares the activity's view model.
 */
public abstract class BaseFragment<VM extends ViewModel> extends Fragment {
    protected VM mViewModel;

    public abstract int getLayoutId();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @SuppressWarnings("unchecked")
    public VM getViewModel() {
        if (mViewModel == null) {
            Class<VM> type = (Class<VM>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            mViewModel = new ViewModelProvider(requireActivity(), ((AppActivity2<?>) requireActivity()).getViewModelFactory()).get(type);
        }
        return mViewModel;
    }

    /** Returns true when the fragment handled the back press itself. */
    public boolean onBackPressed() {
        return false;
    }

    public EventBus getEventBus() {
        return ((App) requireActivity().getApplication()).component.eventBus();
    }

    /** While started, the fragment gets the bus events it subscribes to. */
    @Override
    public void onStart() {
        super.onStart();
        getEventBus().register(this);
    }

    @Override
    public void onStop() {
        getEventBus().unregister(this);
        super.onStop();
    }

    protected void hideKeyboard(View view) {
        ((InputMethodManager) requireContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Tapping the toolbar opens the booking detail; returns true when the tap was handled. */
    public boolean openBookDetail() {
        return false;
    }

    protected void setDriverName(String name) {
        requireActivity().setTitle(name);
        requireActivity().findViewById(R.id.toolbar).setOnClickListener(v -> openBookDetail());
    }

    protected void setPlateNumber(String plate) {
        ((Toolbar) requireActivity().findViewById(R.id.toolbar)).setSubtitle(plate);
    }

    /** Hides the view model's progress, if it shows one. */
    protected void resetLoadingState() {
        if (getViewModel() instanceof BaseViewModel) ((BaseViewModel) getViewModel()).hideProgress();
    }

    protected void setToolbarTitle(String title) {
        requireActivity().setTitle(title);
    }
}
