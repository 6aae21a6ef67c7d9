// Stand-in for Tauri's Android runtime (not served): the plugins an activity loaded, the commands
// the host runs on them, lifecycle forwarding and activity-result routing.
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;

import app.tauri.annotation.ActivityCallback;
import app.tauri.annotation.Command;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PluginManager {
    private final Activity activity;
    public final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Integer, Object[]> waitingResults = new HashMap<>();
    private int nextRequestCode = 0x7000;

    public PluginManager(Activity activity) {
        this.activity = activity;
    }

    public void load(String name, Plugin plugin) {
        plugin.manager = this;
        plugins.put(name, plugin);
    }

    /** Runs `command` of the plugin loaded as `name` with the JSON args; the answer goes to listener. */
    public void runCommand(String name, String command, String argsJson, Invoke.Listener listener) {
        Invoke invoke;
        try {
            invoke = new Invoke(new JSObject(argsJson == null || argsJson.isEmpty() ? "{}" : argsJson), listener);
        } catch (Exception e) {
            listener.onResult(null, null, "unreadable arguments: " + e.getMessage());
            return;
        }
        Plugin plugin = plugins.get(name);
        Method method = plugin == null ? null : find(plugin.getClass(), command, Command.class);
        if (method == null) {
            invoke.reject("no command " + name + "." + command);
            return;
        }
        try {
            method.invoke(plugin, invoke);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            invoke.reject(cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName());
        } catch (IllegalAccessException e) {
            invoke.reject(e.toString());
        }
    }

    void startActivityForResult(Plugin plugin, Invoke invoke, Intent intent, String callbackName) {
        int requestCode = nextRequestCode++;
        waitingResults.put(requestCode, new Object[] {plugin, invoke, callbackName});
        activity.startActivityForResult(intent, requestCode);
    }

    /** Returns true when the result belonged to a plugin. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Object[] waiting = waitingResults.remove(requestCode);
        if (waiting == null) return false;
        Plugin plugin = (Plugin) waiting[0];
        Method method = find(plugin.getClass(), (String) waiting[2], ActivityCallback.class);
        try {
            method.invoke(plugin, waiting[1], new d.a_2(resultCode, data));
        } catch (ReflectiveOperationException e) {
            ((Invoke) waiting[1]).reject(String.valueOf(e.getCause() != null ? e.getCause().getMessage() : e));
        }
        return true;
    }

    public void onResume() {
        for (Plugin plugin : plugins.values()) plugin.onResume();
    }

    public void onNewIntent(Intent intent) {
        for (Plugin plugin : plugins.values()) plugin.onNewIntent(intent);
    }

    private static Method find(Class<?> type, String name, Class annotation) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(annotation)) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }
}
