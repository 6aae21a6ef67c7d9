/*
 * Runs video transcoding jobs on one shared looper thread and gives callers integer handles to
 * them. start registers a job with progress -1 and posts it to the handler. begin then builds and
 * starts a transformer that re-encodes the source file to H.264 video and AAC audio at the
 * requested size, frame rate and bit rate, and watch polls its progress every 200 ms. Callers read
 * state with poll and error, and end a job with cancel, which keeps the entry, or release, which
 * removes it. The jobs map and each RenditionJob's progress, finished and errorMessage fields are
 * shared between caller threads and the looper thread.
 */
package app.whisper.shared;

import kotlin.jvm.internal.Intrinsics;

import B2.N_2;
import B2.U_2;
import B2.n0_2;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.jvm.functions.Function1;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import app.whisper.biometric.DispatchTask;
import app.whisper.biometric.RenditionJob;
import app.whisper.biometric.RenditionRequest;
import app.whisper.biometric.RenditionSpec;
import app.whisper.biometric.RenditionThreadProvider;
import app.whisper.biometric.StopTask;
import app.whisper.biometric.ThrowableMapper;

import j1.C_2;
import j1.F0_2;
import j1.X_2;
import j1.k0_2;
import j1.r_2;
import j1.v_2;
import j1.x0_2;
import j1.y0_2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import k0.A_2;
import k0.D_2;
import k0.J_2;

import n0.F_2;
import n0.m_2;
import n0.o_2;

import r0.a0_2;

import selectors.SoftwareDecoderSelector;

import tasks.WatchTask;

import v0.d_2;

import kotlin.ranges.RangesKt;

public final class VideoRendition {

    /**
     * Longest time stop blocks while waiting for the looper thread to stop a job's transformer.
     */
    private static final long CANCEL_WAIT_MS = 5000L;
    /**
     * Progress sentinels. -1 means queued but not begun, 0 to 99 means running, 100 means done and
     * -2 means failed; poll also returns -2 for an unknown handle.
     */
    private static final int DONE = 100;
    private static final int FAILED = -2;
    private static final int STARTING = -1;
    private static final String TAG = "WhisperRendition";
    /**
     * Matches the 200 ms delay watch uses between progress polls.
     */
    private static final long TICK_MS = 200L;
    // Error codes after which a rendition is retried with software decoders.
    public static final Set<Integer> RETRIED_WITH_SOFTWARE;
    /**
     * Decoder selector that begin installs only when called with softwareDecoders true.
     */
    private static final v0.b_2 SOFTWARE_DECODERS;
    /**
     * Handle counter. incrementAndGet makes the first handle 1, and each start call gets a new
     * one.
     */
    private static final AtomicInteger handles;
    private static final Lazy handlerLazy;
    public static final VideoRendition INSTANCE = new VideoRendition();
    /**
     * Maps handles to jobs. start adds entries and only release removes them. It is concurrent
     * because public calls arrive on caller threads while tasks run on the handler thread.
     */
    private static final ConcurrentHashMap jobs = new ConcurrentHashMap();
    private static final Lazy threadLazy = LazyKt.lazy(RenditionThreadProvider.workerThread);

    static {
        Integer[] codes = {3001, 3002, 3003, 5001};
        // A LinkedHashSet keeps the codes in insertion order, and mapCapacity(4) sizes it for four
        // entries without rehashing.
        LinkedHashSet<Integer> retried = new LinkedHashSet<>(MapsKt.mapCapacity(4));
        for (int index = 0; index < 4; index++) {
            retried.add(codes[index]);
        }
        RETRIED_WITH_SOFTWARE = retried;
        SOFTWARE_DECODERS = new SoftwareDecoderSelector();
        handles = new AtomicInteger();
        handlerLazy = LazyKt.lazy(RenditionThreadProvider.looperHandler);
    }

    private VideoRendition() {
    }

    /**
     * Asks the codec lookup for every decoder of mimeType and keeps only the entries whose f flag
     * is set, preserving the lookup's order. The result may be empty.
     */
    public static List filterSoftwareDecoders(String mimeType, boolean secure, boolean tunneling) throws d_2 {
        Intrinsics.checkNotNullParameter(mimeType, "mimeType");
        Iterable infos = v0.b_2.i.a(mimeType, secure, tunneling);
        Intrinsics.checkNotNullExpressionValue(infos, "getDecoderInfos(...)");
        ArrayList softwareOnly = new ArrayList();
        for (Object element : infos) {
            if (((v0.a_2) element).f) {
                softwareOnly.add(element);
            }
        }
        return softwareOnly;
    }

    public static void runStartJob(RenditionJob job, RenditionSpec spec) {
        startJob(job, spec);
    }

    public static void runWatchJob(RenditionJob job, y0_2 transformer, k0_2 watchHolder) {
        watchJob(job, transformer, watchHolder);
    }

    /**
     * Runs on the handler thread. Any throwable while building or starting the transformer goes to
     * fail, which sets progress to -2 instead of leaving the job at -1.
     */
    public final void begin(RenditionJob encoder, RenditionSpec spec, boolean softwareDecoders) {
        // A job cancelled or released before its dispatch task ran is skipped, so no transformer
        // is ever created for it.
        if (encoder.finished) {
            return;
        }
        try {
            F0_2 format = new F0_2(spec.frameRate, 1, -1, -1, 1.0f, -1, -1, -1L, -1, -1, -1);
            j1.e_2 encoderSettings = new j1.e_2(spec.bitRate);
            v_2 compositionSettings = new v_2(spec.context);
            compositionSettings.n = format;
            compositionSettings.o = encoderSettings;
            // The transformer receives a copy built from the configured settings rather than the
            // instance just filled in.
            v_2 compositionSettings2 = new v_2(compositionSettings);
            x0_2 builder = new x0_2(spec.context);
            // Binds the transformer to the shared handler's looper. watch relies on this because
            // it throws unless it runs on that same looper.
            Looper looper = INSTANCE.getHandler().getLooper();
            builder.o = looper;
            o_2 listenerSet = builder.i_2;
            n0.B_2 clock = listenerSet.a;
            m_2 iterationFinished = listenerSet.d;
            c3.a_2.A(clock != null || iterationFinished == null);
            CopyOnWriteArraySet listeners = listenerSet.e;
            Thread thread = looper.getThread();
            boolean throwsOnWrongThread = listenerSet.j;
            // Rebuilds the listener set around the new looper and thread, carrying over the
            // existing listeners, clock and flags.
            builder.i_2 = new o_2(listeners, looper, thread, clock, iterationFinished, throwsOnWrongThread);
            String videoMimeType = J_2.h("video/avc");
            // Each MIME string is normalised and then checked to be of the right kind before it is
            // stored on the builder.
            c3.a_2.o(J_2.g(videoMimeType), "Not a video MIME type: %s", videoMimeType);
            builder.c = videoMimeType;
            String audioMimeType = J_2.h("audio/mp4a-latm");
            c3.a_2.o(J_2.e(audioMimeType), "Not an audio MIME type: %s", audioMimeType);
            builder.b = audioMimeType;
            builder.m = compositionSettings2;
            // Registers a listener that carries the job, the spec and whether software decoders
            // are in use.
            builder.i_2.a(new RenditionRequest(encoder, spec, softwareDecoders));
            if (softwareDecoders) {
                // Only when softwareDecoders is true is the decoder factory restricted by
                // SOFTWARE_DECODERS. startJob always passes false.
                Y1.y_2 softwareFactory = new Y1.y_2(spec.context, 1);
                softwareFactory.d = SOFTWARE_DECODERS;
                builder.j = new Y1.d_2(spec.context, new r_2(softwareFactory), n0.B_2.a, null);
            }
            y0_2 transformer = builder.a();
            // The single video effect scales frames to spec.width by spec.height.
            a0_2 renditionFrameConfig = a0_2.f(spec.width, spec.height);
            String sourcePath = spec.source;
            // The source is read as a local file path turned into a file URI.
            D_2 mediaItem = D_2.a(Uri.fromFile(new File(sourcePath)));
            j1.B_2 mediaStartConfiguration = new j1.B_2();
            mediaStartConfiguration.a = mediaItem;
            A_2 localConfiguration = mediaItem.b;
            mediaStartConfiguration.d = localConfiguration == null ? -9223372036854775807L : F_2.x(localConfiguration.e);
            mediaStartConfiguration.e = -2147483647;
            mediaStartConfiguration.f = j1.J_2.c;
            mediaStartConfiguration.g = l0.v_2.a;
            mediaStartConfiguration.h = n0_2.p;
            List audioProcessors = CollectionsKt.emptyList();
            List list = CollectionsKt.listOf(renditionFrameConfig);
            // Replaces the default effects with no audio processors and the one size effect.
            mediaStartConfiguration.f = new j1.J_2(audioProcessors, list);
            List videoItems = CollectionsKt.listOf(new C_2(mediaStartConfiguration));
            U_2 defaultTrackTypes = j1.D_2.e;
            U_2 trackTypes = U_2.i(2, 1, 2);
            A2.f_2 sequenceBuilder = new A2.f_2(trackTypes);
            ((N_2) sequenceBuilder.m).c(videoItems);
            j1.D_2 sequence = new j1.D_2(sequenceBuilder);
            j1.D_2[] otherSequences = new j1.D_2[0];
            j1.m_2 compositionBuilder = new j1.m_2(sequence, otherSequences);
            compositionBuilder.f = 2;
            j1.m_2 composition = compositionBuilder.a();
            // Records the transformer before starting it. watch stops polling once job.encoder no
            // longer matches, and stopJob stops whatever transformer is recorded here.
            encoder.encoder = transformer;
            encoder.progress = 0;
            // Starts the export to spec.output. The first watch call then runs on this thread
            // straight away.
            transformer.e(composition, spec.output);
            watch(encoder, transformer, new k0_2());
            return;
        } catch (Throwable t) {
            INSTANCE.fail(encoder, t);
        }
    }

    public static void runStopJob(RenditionJob encoder, CountDownLatch stopped) {
        stopJob(encoder, stopped);
    }

    /**
     * Stops the job but leaves it in the map, so poll and error still report its last state. An
     * unknown handle is ignored.
     */
    public static final void cancel(int jobHandle) {
        RenditionJob encoder = (RenditionJob) jobs.get(Integer.valueOf(jobHandle));
        if (encoder == null) {
            return;
        }
        INSTANCE.stop(encoder);
    }

    public static List listSoftwareDecoders(String mimeType, boolean secure) throws d_2 {
        return filterSoftwareDecoders(mimeType, secure, false);
    }

    /**
     * Builds a single line from the exception's error-code name, if it is an X_2, followed by the
     * mapped message of each throwable in its cause chain, joined by ": ". For example, an X_2
     * whose code name is N and whose chain yields messages m1 and m2 gives "N: m1: m2". A null
     * cause with no code name gives an empty string.
     */
    public final String describe(Throwable cause) {
        X_2 playbackException;
        if (cause instanceof X_2) {
            playbackException = (X_2) cause;
        } else {
            playbackException = null;
        }
        String inner;
        if (playbackException != null) {
            int errorCode = playbackException.l;
            // Codes missing from the name table become "invalid error code" rather than null.
            Object codeName = X_2.m.s.get(errorCode);
            inner = (String) (codeName == null ? "invalid error code" : codeName);
        } else {
            inner = null;
        }
        ThrowableMapper nextCause = ThrowableMapper.causeMapper;
        Sequence chain;
        if (cause == null) {
            chain = SequencesKt.emptySequence();
        } else {
            // generateSequence starts with cause and keeps applying causeMapper until it returns
            // null.
            chain = SequencesKt.generateSequence(cause, nextCause);
        }
        Sequence causes = chain;
        Function1 callback = ThrowableMapper.messageMapper;
        Collection events = inner != null ? CollectionsKt.listOf(inner) : CollectionsKt.emptyList();
        ArrayList result = new ArrayList(events.size() + 10);
        result.addAll(events);
        Iterator it = causes.iterator();
        while (it.hasNext()) {
            Object throwable = it.next();
            result.add(callback.invoke(throwable));
        }
        String joined = String.join(": ", result);
        return joined;
    }

    /**
     * fail stores the description in errorMessage. This returns that text, null for a known job
     * without one, and "no such job" for an unknown handle.
     */
    public static final String error(int jobHandle) {
        RenditionJob encoder = (RenditionJob) jobs.get(Integer.valueOf(jobHandle));
        String message = null;
        if (encoder != null) {
            message = encoder.errorMessage;
            if (message != null) {
                return message;
            }
        }
        // Reached when the job is absent or has no message. containsKey separates a known job with
        // no error from an unknown handle.
        if (jobs.containsKey(Integer.valueOf(jobHandle))) {
            return null;
        }
        return "no such job";
    }

    /**
     * Logs the description, then stores it and sets progress to -2. This ends watch's polling loop
     * and makes poll report failure.
     */
    public final void fail(RenditionJob encoder, Throwable cause) {
        String reason = describe(cause);
        Log.w(TAG, reason, cause);
        encoder.errorMessage = reason;
        encoder.progress = -2;
    }

    public final Handler getHandler() {
        Lazy lazy = handlerLazy;
        return (Handler) lazy.getValue();
    }

    public final HandlerThread getThread() {
        Lazy lazy = threadLazy;
        return (HandlerThread) lazy.getValue();
    }

    /**
     * Returns the job's raw progress value, or -2 for an unknown or released handle, so callers
     * cannot tell that case from a failure by this value alone.
     */
    public static final int poll(int jobHandle) {
        RenditionJob encoder = (RenditionJob) jobs.get(Integer.valueOf(jobHandle));
        if (encoder != null) {
            return encoder.progress;
        }
        return -2;
    }

    public static final void release(int jobHandle) {
        // Removes the job first, so afterwards poll returns -2 and error returns "no such job",
        // even while the stop is still pending.
        RenditionJob encoder = (RenditionJob) jobs.remove(Integer.valueOf(jobHandle));
        if (encoder == null) {
            return;
        }
        INSTANCE.stop(encoder);
    }

    /**
     * The handle is returned even if setup throws. In that case the job is already marked failed,
     * so error can explain why.
     */
    public static final int start(Context context, String source, String output, int width, int height, int frameRate, int bitRate) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(source, "source");
        Intrinsics.checkNotNullParameter(output, "output");
        int handle = handles.incrementAndGet();
        RenditionJob encoder = new RenditionJob();
        encoder.progress = -1;
        Integer key = Integer.valueOf(handle);
        jobs.put(key, encoder);
        try {
            // The spec keeps the application context rather than the caller's context.
            RenditionSpec spec = new RenditionSpec(context.getApplicationContext(), source, output, width, height, frameRate, bitRate);
            INSTANCE.getHandler().post(new DispatchTask(encoder, spec, 0));
        } catch (Throwable t) {
            INSTANCE.fail(encoder, t);
        }
        return handle;
    }

    private static final void startJob(RenditionJob encoder, RenditionSpec spec) {
        Intrinsics.checkNotNullParameter(encoder, "$job");
        Intrinsics.checkNotNullParameter(spec, "$spec");
        INSTANCE.begin(encoder, spec, false);
    }

    /**
     * finished is set before anything else, so begin skips a job still queued and watch stops
     * rescheduling. Waiting is capped at CANCEL_WAIT_MS, and an interruption or posting failure is
     * only logged by its class name.
     */
    private final void stop(RenditionJob job) {
        job.finished = true;
        CountDownLatch stopped = new CountDownLatch(1);
        try {
            getHandler().post(new StopTask(4, job, stopped));
            stopped.await(CANCEL_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
            String name = t.getClass().getName();
            Log.w(TAG, name);
        }
    }

    /**
     * Runs on the handler thread. The latch is counted down whether or not the transformer stops
     * cleanly, so stop's waiter is always released.
     */
    private static final void stopJob(RenditionJob encoder, CountDownLatch stopped) {
        Intrinsics.checkNotNullParameter(encoder, "$job");
        Intrinsics.checkNotNullParameter(stopped, "$stopped");
        try {
            y0_2 transformer = encoder.encoder;
            if (transformer != null) {
                transformer.b();
            }
        } catch (Throwable t) {
            try {
                String name = t.getClass().getName();
                Log.w(TAG, name);
            } finally {
                stopped.countDown();
            }
            return;
        }
        stopped.countDown();
    }

    private final void watch(RenditionJob job, y0_2 transformer, k0_2 holder) {
        int status;
        // Polling ends once the job is finished, has a different transformer, or has reached 100
        // or -2.
        if (!job.finished && job.encoder == transformer && job.progress != 100 && job.progress != -2) {
            transformer.getClass();
            Looper looper = transformer.m;
            boolean playing = true;
            if (Looper.myLooper() != looper) {
                throw new IllegalStateException("Transformer is accessed on the wrong thread.");
            }
            j1.y_2 internal = transformer.s;
            if (internal == null) {
                status = 0;
            } else {
                status = internal.b(holder);
            }
            // Progress is copied only when the query returns 2. Any other status leaves the
            // previous value but still schedules another poll.
            if (status != 2) {
                playing = false;
            }
            if (playing) {
                // Capped at 99 so a running job never reports 100. For example, holder.a of 100 is
                // stored as 99.
                job.progress = RangesKt.coerceAtMost(holder.a, 99);
            }
            // Polls progress again until the job ends, fails or is replaced.
            getHandler().postDelayed(new WatchTask(job, transformer, holder, 11), 200L);
        }
    }

    private static final void watchJob(RenditionJob job, y0_2 transformer, k0_2 holder) {
        Intrinsics.checkNotNullParameter(job, "$job");
        Intrinsics.checkNotNullParameter(transformer, "$transformer");
        Intrinsics.checkNotNullParameter(holder, "$holder");
        INSTANCE.watch(job, transformer, holder);
    }
}
