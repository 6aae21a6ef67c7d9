/*
 * Builds log tags such as "Tauri/a/b", or plain "Tauri" when no parts are given.
 */
package app.whisper.beta;

import android.text.TextUtils;

public final class Logger {

    public static final class Companion {
        public static String buildTag(String... parts) {
            if (parts.length == 0) return "Tauri";
            return "Tauri/" + TextUtils.join("/", parts);
        }
    }
}
