/*
 * The action button of a multi-leg proposal, mapped by Jackson. Jackson fills the private fields
 * through their JsonProperty names after the empty constructor runs. Any field absent from the
 * JSON stays null, so every getter may return null.
 */
package via.rider.frontend.entity.directions;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The action button of a multi-leg proposal; its type is e.g. BUY_TICKET or CANCEL_RIDE.
 */
public class CallToAction implements Serializable {
    @JsonProperty("type")
    private String type;
    @JsonProperty("button_text")
    private String buttonText;
    @JsonProperty("package_name")
    private String packageName;
    @JsonProperty("url")
    private String url;

    public CallToAction() {
    }

    /**
     * Fills all four fields directly, without going through JSON.
     */
    public CallToAction(String type, String buttonText, String packageName, String url) {
        this.type = type;
        this.buttonText = buttonText;
        this.packageName = packageName;
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getUrl() {
        return url;
    }
}
