/*
 * Drives VideoRendition's handle calls (start, poll, error, cancel and release) by stepping its
 * rendition looper by hand, and calls its decoder listing, error description and
 * RenditionRequest.onError directly. poll answers -1 before the job starts, 0 to 100 as progress,
 * and -2 once the job has failed or is unknown; error gives the failure text or null. A finished
 * job's output is expected to equal the input, 150000 seeded random bytes.
 */
package app.whisper.shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import app.whisper.AppHost;
import app.whisper.biometric.RenditionJob;
import app.whisper.biometric.RenditionRequest;
import app.whisper.biometric.RenditionSpec;

import j1.X_2;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class VideoRenditionTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private Context context;
    private ShadowLooper rendition;
    private byte[] bytes;
    private String source;
    private File output;

    @Before
    public void setUp() throws IOException {
        context = AppHost.start();
        // The rendition thread runs only when a test steps it.
        rendition = shadowOf(VideoRendition.INSTANCE.getHandler().getLooper());
        rendition.pause();
        bytes = new byte[150_000];
        // A fixed seed keeps the source bytes the same on every run.
        new Random(7).nextBytes(bytes);
        source = Files.write(dir.newFile("in.mp4").toPath(), bytes).toString();
        output = new File(dir.getRoot(), "out.mp4");
    }

    private int start(String from) {
        return VideoRendition.start(context, from, output.getPath(), 640, 360, 30, 2_000_000);
    }

    /** Steps the rendition thread's 200 ms polls until the job is done or failed. */
    private int finish(int handle) {
        // At most 50 steps of 200 ms, ten seconds of looper time; the loop ends early once poll
        // drops below -1 on failure or reaches 100.
        for (int tick = 0; tick < 50 && VideoRendition.poll(handle) >= -1 && VideoRendition.poll(handle) < 100; tick++) {
            rendition.idleFor(Duration.ofMillis(200));
        }
        return VideoRendition.poll(handle);
    }

    /** cancel and release wait for their stop task on the rendition thread, so they are called beside it. */
    private void callWhileStepping(Runnable call) throws InterruptedException {
        Thread caller = new Thread(call);
        caller.start();
        // Waits until the caller is parked in its timed wait for the stop task, or has finished,
        // before the looper is stepped; stepping sooner would find no stop task to run.
        while (caller.isAlive() && caller.getState() != Thread.State.TIMED_WAITING) {
            caller.join(1);
        }
        rendition.idle();
        // A bounded join, so a call that never returns costs at most 5 s.
        caller.join(5000);
    }

    @Test
    public void startPollsFromStartingToDone() throws IOException {
        int handle = start(source);
        // Before its first task runs the job is still starting at -1, and one task moves it to 0.
        assertEquals(-1, VideoRendition.poll(handle));
        rendition.runOneTask();
        assertEquals(0, VideoRendition.poll(handle));
        assertEquals(100, finish(handle));
        assertArrayEquals(bytes, Files.readAllBytes(output.toPath()));
        assertNull(VideoRendition.error(handle));
        // A second start gets a larger handle than the first.
        assertTrue(start(source) > handle);
    }

    @Test
    public void missingSourceFailsWithItsDescription() {
        String missing = new File(dir.getRoot(), "gone.mp4").getPath();
        int handle = start(missing);
        assertEquals(-2, finish(handle));
        String error = VideoRendition.error(handle);
        // The failure text begins with the error code's name, followed by the loader's message
        // with the missing path.
        assertTrue(error, error.startsWith("ERROR_CODE_IO_FILE_NOT_FOUND: Asset loader error: " + missing));
    }

    @Test
    public void cancelStopsTheJobAndKeepsItAnswerable() throws InterruptedException {
        int handle = start(source);
        rendition.runOneTask();
        callWhileStepping(() -> VideoRendition.cancel(handle));
        // Two more seconds of looper time show that the cancelled job stays at 0, has no error and
        // leaves a partial output file.
        rendition.idleFor(Duration.ofSeconds(2));
        assertEquals(0, VideoRendition.poll(handle));
        assertNull(VideoRendition.error(handle));
        assertTrue(output.length() < bytes.length);
    }

    @Test
    public void releaseStopsAndForgetsTheJob() throws InterruptedException {
        int handle = start(source);
        rendition.runOneTask();
        callWhileStepping(() -> VideoRendition.release(handle));
        rendition.idleFor(Duration.ofSeconds(2));
        // After release the handle is unknown: poll gives -2 and error says no such job.
        assertEquals(-2, VideoRendition.poll(handle));
        assertEquals("no such job", VideoRendition.error(handle));
        assertTrue(output.length() < bytes.length);
    }

    @Test
    public void listSoftwareDecodersKeepsOnlySoftwareOnes() throws Exception {
        ShadowMediaCodecList.reset();
        for (String name : new String[] {"c2.android.avc.decoder", "c2.vendor.avc.decoder"}) {
            // Two AVC decoders at 640x360, and only the one whose name contains android is marked
            // software-only.
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                    .setName(name)
                    .setIsSoftwareOnly(name.contains("android"))
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 640, 360))
                            .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                            .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                            .build())
                    .build());
        }
        List names = new ArrayList();
        for (Object info : VideoRendition.listSoftwareDecoders("video/avc", false)) {
            names.add(((v0.a_2) info).a);
        }
        assertEquals(List.of("c2.android.avc.decoder"), names);
    }

    @Test
    public void onlyAFirstTryDecoderErrorIsRetriedWithSoftware() throws IOException {
        RenditionSpec spec = new RenditionSpec(context, source, output.getPath(), 640, 360, 30, 2_000_000);
        // The transformer tells its listener of a decoder failure: the job runs again.
        RenditionJob retried = new RenditionJob();
        // An error with code 3001 on a first try (false) sends the job round again; stepping the
        // looper then finishes it at 100 with the input copied.
        new RenditionRequest(retried, spec, false).onError(null, new X_2("no decoder", null, 3001));
        for (int tick = 0; tick < 50 && retried.progress != 100; tick++) {
            rendition.idleFor(Duration.ofMillis(200));
        }
        assertEquals(100, retried.progress);
        assertArrayEquals(bytes, Files.readAllBytes(output.toPath()));
        // The software try failing again is final.
        RenditionJob second = new RenditionJob();
        // The same error with true, a try already made with software, fails at once with the
        // code's name and the message.
        new RenditionRequest(second, spec, true).onError(null, new X_2("no decoder", null, 3001));
        assertEquals(-2, second.progress);
        assertEquals("ERROR_CODE_DECODER_INIT_FAILED: no decoder", second.errorMessage);
        // Other codes fail on the first try; a code without a name says so.
        RenditionJob other = new RenditionJob();
        // Code 7001 has no name here, so it fails on the first try and the text says invalid error
        // code.
        new RenditionRequest(other, spec, false).onError(null, new X_2("muxer", null, 7001));
        assertEquals(-2, other.progress);
        assertEquals("invalid error code: muxer", other.errorMessage);
    }

    @Test
    public void describeFollowsTheWholeCauseChain() {
        Throwable chain = new IllegalStateException();
        for (int depth = 5; depth > 0; depth--) {
            chain = new IOException("level " + depth, chain);
        }
        // The messages along the cause chain are joined with ": ", and a cause without a message
        // adds its simple class name.
        assertEquals("ERROR_CODE_DECODING_FAILED: decode: level 1: level 2: level 3: level 4: level 5: IllegalStateException",
                VideoRendition.INSTANCE.describe(new X_2("decode", chain, 3002)));
        assertEquals("plain: inner", VideoRendition.INSTANCE.describe(new RuntimeException("plain", new Exception("inner"))));
        // A throwable without a code still gets its chain joined, and null gives the empty string.
        assertEquals("", VideoRendition.INSTANCE.describe(null));
    }
}
