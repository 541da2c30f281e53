// Stand-in for the uni-app host's UTS component base (io.dcloud.uts.component), which no registry
// serves: only the members this plug-in uses. The host loads the view and listens to its events.
package io.dcloud.uts.component

import android.content.Context
import android.view.View
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer

open class UTSSize

abstract class UTSComponent<T : View>(
    instance: UniSDKInstance,
    parent: AbsVContainer<*>,
    componentData: AbsComponentData<*>
) {
    val `$androidContext`: Context? = instance.context

    /** Set by the host: receives each event the component emits to the page. */
    var eventListener: ((String, Any?) -> Unit)? = null

    fun `$emit`(event: String, data: Any?) {
        eventListener?.invoke(event, data)
    }

    /** The real host runs the page's watchers of a prop here; the page of this stand-in has none. */
    fun `$componentWatchDispatch`(name: String, value: Any?) {}

    abstract fun NVLoad(): T
    open fun created() {}
    open fun NVBeforeLoad() {}
    open fun NVLoaded() {}
    open fun NVLayouted() {}
    open fun NVBeforeUnload() {}
    open fun NVUnloaded() {}
    open fun unmounted() {}
    open fun NVMeasure(size: UTSSize): UTSSize = size
}
