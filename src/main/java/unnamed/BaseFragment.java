package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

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

    public void setTitle(CharSequence title) {
        requireActivity().setTitle(title);
    }

    public void setupBackButton() {
        ((AppActivity2<?>) requireActivity()).showBackButton(true);
    }

    /** Drops views a fragment keeps from its last view. */
    public void clearViews() {
    }

    /** Returns true when the fragment handled the back press itself. */
    public boolean onBackPressed() {
        return false;
    }
}
