// Stand-in for Tauri's Android runtime (not served): a JSON array.
package app.tauri.plugin;

import org.json.JSONArray;

public class JSArray extends JSONArray {}
