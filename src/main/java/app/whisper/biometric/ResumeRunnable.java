/*
 * Posted against one WhisperKeepAlive instance. It reads the call and connection flags, then
 * restarts, stops or promotes the service depending on its kind and on whether that instance is
 * still the running one.
 */
package app.whisper.biometric;

import android.content.Context;

import app.whisper.shared.WhisperKeepAlive;

/**
 * Posted work for the keep-alive service. Kind 0 settles the service against the live state: a
 * stale instance restarts the service while anything is live, the running one stops when nothing
 * is live and otherwise goes to the foreground. Any other kind brings the running instance to the
 * foreground once the connection is live and it is not there yet.
 */
public final class ResumeRunnable implements Runnable {
	public final int kind;
	public final WhisperKeepAlive service;

	public ResumeRunnable(WhisperKeepAlive service, int kind) {
		this.kind = kind;
		this.service = service;
	}

	@Override
	public void run() {
		boolean live, connected;
		// Both flags are read together under the shared lock, and every decision below uses this
		// snapshot.
		synchronized (WhisperKeepAlive.stateLock) {
			live = WhisperKeepAlive.callLive;
			connected = WhisperKeepAlive.connectionLive;
		}
		if (kind == 0) {
			if (WhisperKeepAlive.runningInstance != service) {
				if (live || connected) {
					Context appContext = service.getApplicationContext();
					// A stale instance never stops or promotes itself. It only starts a fresh
					// service, and only while something is still live.
					ServiceLauncher.startKeepAlive(appContext);
				}
			} else if (!live && !connected) {
				service.stopSelf();
			} else service.startForegroundService(live, connected);
		} else if (WhisperKeepAlive.runningInstance == service && connected && !service.promoted) {
			service.startForegroundService(live, connected);
		}
	}
}
