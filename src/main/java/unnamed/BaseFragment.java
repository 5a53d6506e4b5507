package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.ralvalix.pegasus.App;
import com.ralvalix.pegasus.AppActivity2;

import java.lang.reflect.ParameterizedType;

/**
 * Base of the app's fragments: inflates getLayoutId() and takes its view model from the host
 * activity's ViewModelProvider, so a fragment made with new shares the activity's view model.
 */
public abstract class BaseFragment<VM extends ViewModel> extends Fragment {
    protected VM mViewModel;

    /** The app's bus; the fragment receives its events from onCreate to onDestroy. */
    protected EventBus eventBus;

    public abstract int getLayoutId();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        eventBus = ((App) context.getApplicationContext()).getComponent().eventBus();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventBus.register(this);
    }

    @Override
    public void onDestroy() {
        eventBus.unregister(this);
        super.onDestroy();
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
}
