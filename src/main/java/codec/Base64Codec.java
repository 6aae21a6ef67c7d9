package codec;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** A file holding bytes in Base64 text. */
public final class Base64Codec {
    /**
     * Characters outside the Base64 alphabet are skipped. Text that still does not decode, such as
     * a broken end, is read as an IOException, like a missing or unreadable file.
     */
    public static byte[] decode(File file) throws IOException {
        byte[] text = Files.readAllBytes(file.toPath());
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException("not Base64: " + file.getName(), e);
        }
    }

    public static void encode(File file, byte[] bytes) throws IOException {
        Files.write(file.toPath(), Base64.encode(bytes, Base64.NO_WRAP));
    }
}
