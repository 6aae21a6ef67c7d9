/*
 * Covers the web view's traffic with the native side and its threading. Messages posted through
 * the ipc interface are logged with the view id and the URL of the last page start. Script results
 * are reported under the request id they were evaluated with. Loads requested off the main thread,
 * and a pending redirect picked up during request interception, take effect only once the main
 * looper runs.
 */
package app.whisper.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import app.whisper.AppHost;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    @Test
    public void ipcCarriesViewIdAndCurrentUrlAndDropsNull() {
        RustWebView view = AppHost.webView(AppHost.start());
        ShadowWebView web = shadowOf(view);
        // Starting a page sets the URL that later ipc messages report.
        web.getWebViewClient().onPageStarted(view, "https://app.local/chat", null);
        Ipc ipc = (Ipc) web.getJavascriptInterface("ipc");
        Rust.clear();
        ipc.postMessage("hello");
        // A null message is dropped, so only the "hello" record is expected.
        ipc.postMessage(null);
        // Records read ipc(view id, current URL, message), where "main" is the view's id.
        assertEquals(Collections.singletonList("ipc(main,https://app.local/chat,hello)"), Rust.records());
    }

    @Test
    public void evalReportsResultUnderRequestId() {
        RustWebView view = AppHost.webView(AppHost.start());
        view.evalScript(7, "1+1");
        AppHost.idle();
        ShadowWebView web = shadowOf(view);
        assertEquals("1+1", web.getLastEvaluatedJavascript());
        Rust.clear();
        // Answers the evaluation as the web view would; the value "2" must be reported with
        // request id 7.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        assertEquals(Collections.singletonList("onEval(main,7,2)"), Rust.records());
    }

    @Test
    public void loadsFromOtherThreadsRunOnTheMainThread() throws Exception {
        RustWebView view = AppHost.webView(AppHost.start());
        ShadowWebView web = shadowOf(view);
        RustWebViewClient client = (RustWebViewClient) web.getWebViewClient();
        offMain(() -> {
            view.loadHTMLMainThread("<p>hi</p>");
            view.loadUrlMainThread("https://app.local/a");
        });
        // Right after the worker thread finishes, the URL has not loaded yet, which shows the load
        // was posted to the main thread rather than run on the worker.
        assertNotEquals("https://app.local/a", web.getLastLoadedUrl());
        AppHost.idle();
        assertEquals("<p>hi</p>", web.getLastLoadDataWithBaseURL().data);
        assertEquals("https://app.local/a", web.getLastLoadedUrl());

        // A pending redirect must be loaded on the main thread the next time a request is
        // intercepted, and then cleared so that it happens only once.
        client.pendingUrlRedirect = "https://app.local/moved";
        // The request argument is null, so only the pending redirect can decide what happens here.
        offMain(() -> client.shouldInterceptRequest(view, (android.webkit.WebResourceRequest) null));
        AppHost.idle();
        assertEquals("https://app.local/moved", web.getLastLoadedUrl());
        assertNull(client.pendingUrlRedirect);
    }

    /**
     * Joins the worker so its calls have all been made before the test inspects the web view.
     */
    private static void offMain(Runnable work) throws InterruptedException {
        Thread worker = new Thread(work);
        worker.start();
        worker.join();
    }
}
