// Stand-in for Tauri's Android runtime (not served): fills an @InvokeArg class from JSON through
// Jackson, ignoring keys the class does not name.
package app.tauri.plugin;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONObject;

public final class ArgsReader {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    public Object g(Class type, JSONObject args) {
        try {
            return MAPPER.readValue(args == null ? "{}" : args.toString(), type);
        } catch (Exception e) {
            throw new IllegalArgumentException("unreadable arguments: " + e.getMessage(), e);
        }
    }
}
