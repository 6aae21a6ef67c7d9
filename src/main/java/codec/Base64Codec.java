package codec;

import java.io.File;
import java.io.IOException;

// SKELETON written by the lead; the biometric helper fills it in.
public final class Base64Codec {
    public static byte[] decode(File file) throws IOException { throw new UnsupportedOperationException(); }
}
