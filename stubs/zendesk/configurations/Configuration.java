// Stand-in for zendesk.configurations.Configuration of the Zendesk Support SDK (help centre), which no
// registry here serves: the settings of one help-centre screen, handed from screen to screen.
package zendesk.configurations;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class Configuration implements Serializable {
    private final String screen;
    private final LinkedHashMap<String, Serializable> settings;

    public Configuration(String screen, LinkedHashMap<String, Serializable> settings) {
        this.screen = screen;
        this.settings = settings;
    }

    /** The class name of the screen these settings are for. */
    public String getScreen() {
        return screen;
    }

    public Map<String, Serializable> getSettings() {
        return settings;
    }

    @Override
    public String toString() {
        return screen.substring(screen.lastIndexOf('.') + 1) + " " + settings;
    }
}
