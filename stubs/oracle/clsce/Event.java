// Stand-in for the cluster event service: one event with its data and properties.
package oracle.clsce;

import java.util.Map;

public class Event {
    private final String type;
    private final Map<String, String> data;
    private final Map<String, String> properties;

    public Event(String type, Map<String, String> data, Map<String, String> properties) {
        this.type = type;
        this.data = data;
        this.properties = properties;
    }

    public String getType() {
        return type;
    }

    public Map<String, String> getDataMap() {
        return data;
    }

    public Map<String, String> getPropertyMap() {
        return properties;
    }
}
