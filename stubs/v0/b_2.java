// Stand-in for media3's MediaCodecSelector (shrunk name v0.b_2): i lists the platform's decoders.
package v0;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public interface b_2 {
    b_2 i = (mimeType, secure, tunneling) -> {
        List decoders = new ArrayList();
        // Queries the platform on each call, where media3 caches results and drops decoders known
        // to misbehave.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.isEncoder() || !Arrays.asList(info.getSupportedTypes()).contains(mimeType)) {
                continue;
            }
            MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(mimeType);
            if ((!secure || capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback))
                    && (!tunneling || capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback))) {
                decoders.add(new a_2(info.getName(), info.isSoftwareOnly()));
            }
        }
        return decoders;
    };

    List a(String mimeType, boolean secure, boolean tunneling) throws d_2;
}
