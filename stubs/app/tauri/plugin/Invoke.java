// Stand-in for Tauri's Android runtime (not served): one command call from the page. The args
// are JSON (field c); the answer goes to the listener the host gave, once.
package app.tauri.plugin;

public class Invoke {
    /** Receives the call's answer: data on resolve, error on reject. */
    public interface Listener {
        void onResult(Invoke invoke, JSObject data, String error);
    }

    /** The args as JSON. */
    public final JSObject c;
    /** Reads the args into an @InvokeArg class. */
    public final ArgsReader d = new ArgsReader();
    private final Listener listener;

    public Invoke(JSObject args, Listener listener) {
        this.c = args;
        this.listener = listener;
    }

    public void resolve() {
        resolve(null);
    }

    public void resolve(JSObject data) {
        if (listener != null) listener.onResult(this, data, null);
    }

    public void reject(String message) {
        if (listener != null) listener.onResult(this, null, message);
    }

    public void c() {
        resolve();
    }

    public void d(JSObject data) {
        resolve(data);
    }

    public void b(String message) {
        reject(message);
    }

    public Object a(Class type) {
        return d.g(type, c);
    }
}
