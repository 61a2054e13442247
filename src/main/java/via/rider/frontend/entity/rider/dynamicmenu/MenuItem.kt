package via.rider.frontend.entity.rider.dynamicmenu

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.model.NavigationDrawerItem
import java.io.Serializable

/**
 * An entry of the side menu that the server configures: the entry it stands for, its label, and for a web
 * page or an app what opening it does.
 */
data class MenuItem(
    @JsonProperty("type") val type: NavigationDrawerItem? = null,
    @JsonProperty("label") val label: String? = null,
    @JsonProperty("action_data") val actionData: ActionData? = null,
) : Serializable {

    /**
     * A web page to open, or an app to open by its package name.
     */
    data class ActionData(
        @JsonProperty("url") val url: String? = null,
        @JsonProperty("package_name") val packageName: String? = null,
    ) : Serializable
}
