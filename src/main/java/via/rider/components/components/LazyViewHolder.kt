package via.rider.components.components

import android.view.View
import android.view.ViewStub
import androidx.databinding.ViewStubProxy

/**
 * A view behind a ViewStub, inflated the first time it is asked for. [onInflated] runs once, with
 * the stub and the new view.
 */
class LazyViewHolder<T : View> @JvmOverloads constructor(
    private val stubProxy: ViewStubProxy,
    private val onInflated: OnInflated<T>? = null
) {

    fun isInflated(): Boolean = stubProxy.isInflated

    fun inflate(): T {
        if (!stubProxy.isInflated) {
            val stub = stubProxy.viewStub!!
            @Suppress("UNCHECKED_CAST")
            val view = stub.inflate() as T
            onInflated?.onInflated(stub, view)
        }
        return getView()
    }

    /** The view, inflated now if it was not yet. */
    @Suppress("UNCHECKED_CAST")
    fun getView(): T = if (stubProxy.isInflated) stubProxy.root as T else inflate()
}

fun interface OnInflated<T : View> {
    fun onInflated(stub: ViewStub, view: T)
}
