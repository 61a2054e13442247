package via.rider.frontend.entity.ride;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The support the rider can reach during a trip, as the heartbeat reports it.
 */
public class TripSupport implements Serializable {
    private final boolean showChatSupportIcon;

    @JsonCreator
    public TripSupport(@JsonProperty("show_chat_support_icon") boolean showChatSupportIcon) {
        this.showChatSupportIcon = showChatSupportIcon;
    }

    @JsonProperty("show_chat_support_icon")
    public boolean isShowChatSupportIcon() {
        return showChatSupportIcon;
    }
}
