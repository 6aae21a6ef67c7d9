// Stand-in for media3's MimeTypes (shrunk name k0.J_2): normalize, isVideo, isAudio.
package k0;

public final class J_2 {
    public static String h(String mimeType) {
        return mimeType;
    }

    public static boolean g(String mimeType) {
        return mimeType != null && mimeType.startsWith("video/");
    }

    public static boolean e(String mimeType) {
        return mimeType != null && mimeType.startsWith("audio/");
    }
}
