// Stand-in for Tauri's Android runtime annotation of the same name (the runtime is not served).
package app.tauri.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TauriPlugin {}
