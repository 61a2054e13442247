/*
 * Immutable button of an Announcement: Jackson builds it from the label and action keys through
 * the annotated constructor, and the getters write both back under the same keys.
 */
package via.rider.infra.entity.announcement;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class AnnouncementButton implements Serializable {
    private final String label;
    /**
     * Null when the action key is absent.
     */
    private final AnnouncementButtonAction action;

    @JsonCreator
    public AnnouncementButton(@JsonProperty("label") String label,
                              @JsonProperty("action") AnnouncementButtonAction action) {
        this.label = label;
        this.action = action;
    }

    @JsonProperty("label")
    public String getLabel() {
        return label;
    }

    @JsonProperty("action")
    public AnnouncementButtonAction getAction() {
        return action;
    }
}
