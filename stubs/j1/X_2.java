// Stand-in for media3's ExportException (shrunk name j1.X_2): l the error code, m.s the code names.
package j1;

import java.util.HashMap;
import java.util.Map;

public final class X_2 extends Exception {
    public static final Names m = new Names();
    public final int l;

    public X_2(String message, Throwable cause, int errorCode) {
        super(message, cause);
        l = errorCode;
    }

    public static final class Names {
        public final Map<Integer, String> s = new HashMap<>();

        /**
         * Names only seven codes, where media3's ExportException defines more, such as muxing
         * failures.
         */
        Names() {
            s.put(1000, "ERROR_CODE_UNSPECIFIED");
            s.put(2000, "ERROR_CODE_IO_UNSPECIFIED");
            s.put(2005, "ERROR_CODE_IO_FILE_NOT_FOUND");
            s.put(3001, "ERROR_CODE_DECODER_INIT_FAILED");
            s.put(3002, "ERROR_CODE_DECODING_FAILED");
            s.put(3003, "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED");
            s.put(5001, "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED");
        }
    }
}
