// Stand-in for media3's Transformer (shrunk name j1.y0_2): e starts an export on looper m, s its
// running work, b() cancels; listeners hear of completion or of an X_2 error.
package j1;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

import n0.o_2;

public final class y0_2 {
    public interface Listener {
        void onCompleted(m_2 composition);

        void onError(m_2 composition, X_2 error);
    }

    public final Looper m;
    public y_2 s;
    final Handler handler;
    private final o_2 listeners;

    y0_2(x0_2 builder) {
        m = builder.o;
        listeners = builder.i_2;
        handler = new Handler(m);
    }

    // Exports the composition's one item, the source file, to outputPath.
    public void e(m_2 composition, String outputPath) {
        if (Looper.myLooper() != m) {
            throw new IllegalStateException("Transformer is accessed on the wrong thread.");
        }
        C_2 item = (C_2) composition.a.a.get(0);
        s = new y_2(this, composition, new File(item.a.a.b.a.getPath()), new File(outputPath));
        handler.post(s);
    }

    // The running work sees it is no longer current and stops without telling the listeners.
    public void b() {
        s = null;
    }

    void end(m_2 composition, X_2 error) {
        s = null;
        for (Object listener : listeners.e) {
            if (error == null) {
                ((Listener) listener).onCompleted(composition);
            } else {
                ((Listener) listener).onError(composition, error);
            }
        }
    }
}
