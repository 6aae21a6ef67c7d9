// Stand-in for media3's TransformerInternal (shrunk name j1.y_2): copies the source to the output
// a chunk per run on the transformer's looper; b(holder) gives 2 and the percent once started.
package j1;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the bytes unchanged, where media3 decodes, applies the effects and encodes; effects and
 * encoder settings are ignored here.
 */
public final class y_2 implements Runnable {
    private final y0_2 transformer;
    private final m_2 composition;
    private final File source;
    private final File output;
    private InputStream in;
    private OutputStream out;
    private long total = -1;
    private long done;

    y_2(y0_2 transformer, m_2 composition, File source, File output) {
        this.transformer = transformer;
        this.composition = composition;
        this.source = source;
        this.output = output;
    }

    public int b(k0_2 holder) {
        if (total < 0) {
            return 1;
        }
        holder.a = total == 0 ? 99 : (int) (done * 100 / total);
        return 2;
    }

    @Override
    public void run() {
        if (transformer.s != this) {
            close();
            return;
        }
        try {
            if (in == null) {
                in = new FileInputStream(source);
                total = source.length();
                out = new FileOutputStream(output);
            }
            byte[] buffer = new byte[65536];
            int read = in.read(buffer);
            if (read >= 0) {
                out.write(buffer, 0, read);
                done += read;
                transformer.handler.post(this);
                return;
            }
            close();
            transformer.end(composition, null);
        } catch (IOException e) {
            close();
            transformer.end(composition, new X_2("Asset loader error", e, e instanceof FileNotFoundException ? 2005 : 2000));
        }
    }

    private void close() {
        try {
            if (in != null) in.close();
            if (out != null) out.close();
        } catch (IOException ignored) {
        }
    }
}
