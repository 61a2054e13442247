package via.rider.infra.entity.announcement;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * A message from the server shown to the rider as a dialog with buttons.
 */
public class Announcement implements Serializable {
    private final String title;
    private final String body;
    private final List<AnnouncementButton> buttons;

    @JsonCreator
    public Announcement(@JsonProperty("title") String title,
                        @JsonProperty("body") String body,
                        @JsonProperty("buttons") List<AnnouncementButton> buttons) {
        this.title = title;
        this.body = body;
        this.buttons = buttons;
    }

    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @JsonProperty("body")
    public String getBody() {
        return body;
    }

    @JsonProperty("buttons")
    public List<AnnouncementButton> getButtons() {
        return buttons;
    }

    /**
     * Whether there is anything to show: a title or a body.
     */
    @JsonIgnore
    public boolean isValid() {
        return (title != null && !title.isEmpty()) || (body != null && !body.isEmpty());
    }
}
