// Stands in for the Flutter fragment: shows an empty frame for the cached engine and drops the engine with it.
package io.flutter.embedding.android

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import io.flutter.embedding.engine.FlutterEngineCache

class FlutterFragment : Fragment() {
    class CachedEngineFragmentBuilder(private val engineId: String) {
        private var destroy = false
        fun destroyEngineWithFragment(destroy: Boolean) = apply { this.destroy = destroy }
        fun build(): FlutterFragment = FlutterFragment().apply {
            arguments = Bundle().apply { putString("engineId", engineId); putBoolean("destroy", destroy) }
        }
    }

    /**
     * This stub returns only an empty frame and never attaches the engine, whereas Flutter's
     * fragment shows the cached engine's UI in a FlutterView.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = FrameLayout(inflater.context)

    override fun onDestroy() {
        super.onDestroy()
        if (requireArguments().getBoolean("destroy")) FlutterEngineCache.getInstance().remove(requireArguments().getString("engineId")!!)
    }

    companion object {
        @JvmStatic fun withCachedEngine(engineId: String) = CachedEngineFragmentBuilder(engineId)
    }
}
