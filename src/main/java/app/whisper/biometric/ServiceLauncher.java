/*
 * Static helpers for three background features that share static state. The first keeps a Wi-Fi
 * multicast lock in line with the LAN flags. The second lists DNS servers. The third starts,
 * updates or stops the keep-alive and VPN foreground services. The keep-alive start saves the
 * install time in SharedPreferences before each start, so a start that never reached the
 * foreground blocks later starts for that install. The VPN start blocks on a shared latch until
 * the service reports or 5000 ms pass. Checked exceptions leave through sneakyThrow without being
 * declared.
 */
package app.whisper.biometric;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.whisper.shared.WhisperKeepAlive;
import app.whisper.shared.WhisperVpnService;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class ServiceLauncher {
   public static final Object stateLock = new Object();
   /**
    * Must be set before updateMulticastLock takes the lock. While it is null, taking fails with
    * IllegalStateException, which is returned rather than thrown.
    */
   public static Context appContext;
   /**
    * Set only after a successful acquire, and cleared on every release attempt, even a failed one.
    */
   public static WifiManager.MulticastLock multicastLock;
   public static boolean lanEnabled;
   public static boolean lanStarted;
   public static boolean lanOnBackground;

   /**
    * The lock is wanted when lanEnabled is true and lanStarted or lanOnBackground is true. For
    * example, enabled, not started and on background means wanted. The method returns null when
    * nothing had to change or the change worked, otherwise the RuntimeException it caught.
    */
   public static RuntimeException updateMulticastLock(String reason) {
      WifiManager.MulticastLock lock = multicastLock;
      boolean held = lock != null && lock.isHeld();
      boolean wanted = lanEnabled && (lanStarted || lanOnBackground);
      if (wanted == held) {
         return null;
      }
      try {
         if (wanted) {
            Context context = appContext;
            Object systemService = context != null ? context.getSystemService(Context.WIFI_SERVICE) : null;
            WifiManager wifi = systemService instanceof WifiManager ? (WifiManager) systemService : null;
            if (wifi == null) {
               throw new IllegalStateException("this phone has no Wi-Fi service");
            }
            WifiManager.MulticastLock newLock = wifi.createMulticastLock("whisper-lan");
            // Not reference counted, so one release frees the lock however many times it was
            // acquired.
            newLock.setReferenceCounted(false);
            newLock.acquire();
            multicastLock = newLock;
            Log.i("WhisperLan", "multicast lock taken");
            return null;
         }
         WifiManager.MulticastLock current = multicastLock;
         if (current != null) {
            current.release();
         }
         multicastLock = null;
         Log.i("WhisperLan", "multicast lock released: ".concat(reason));
         return null;
      } catch (RuntimeException error) {
         Log.w("WhisperLan", wanted ? "the multicast lock was not taken" : "the multicast lock was not released", error);
         // A failed release still forgets the lock, so the next call does not see it as held. A
         // failed acquire leaves the field unchanged.
         if (!wanted) {
            multicastLock = null;
         }
         return error;
      }
   }

   /**
    * Returns the active network's DNS servers as text. Returns an empty list when there is no
    * connectivity manager, no active network or no link properties.
    */
   public static List<String> listDnsServers(Context context) {
      ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
      if (connectivityManager == null) {
         return kotlin.collections.CollectionsKt.emptyList();
      }
      Network network = connectivityManager.getActiveNetwork();
      if (network == null) {
         return kotlin.collections.CollectionsKt.emptyList();
      }
      LinkProperties properties = connectivityManager.getLinkProperties(network);
      if (properties == null) {
         return kotlin.collections.CollectionsKt.emptyList();
      }
      List<InetAddress> dnsServers = properties.getDnsServers();
      Intrinsics.checkNotNullExpressionValue(dnsServers, "getDnsServers(...)");
      // Link-local IPv6 resolvers are left out.
      ArrayList<InetAddress> servers = new ArrayList<>();
      for (InetAddress server : dnsServers) {
         if (!(server instanceof Inet6Address) || !((Inet6Address) server).isLinkLocalAddress()) {
            servers.add(server);
         }
      }

      ArrayList<String> hostAddresses = new ArrayList<>();
      for (InetAddress server : servers) {
         String hostAddress = server.getHostAddress();
         if (hostAddress != null) {
            hostAddresses.add(hostAddress);
         }
      }
      return hostAddresses;
   }

   public static void startKeepAlive(Context context) {
      try {
         SharedPreferences preferences = context.getSharedPreferences("whisper_keep_alive", Context.MODE_PRIVATE);
         // Keying on lastUpdateTime ties the guard to the installed build. An app update gives a
         // new value, so an old block no longer matches.
         long installedAt = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
         boolean earlierStartMayHaveBeenKilled = preferences.getLong("unconfirmed_install", 0L) == installedAt;
         boolean callNeedsIt;
         synchronized (WhisperKeepAlive.stateLock) {
            // A non-zero activeStarts means a matching key may belong to a start still in
            // progress, so the start is not treated as lost.
            callNeedsIt = WhisperKeepAlive.activeStarts == 0;
         }

         if (callNeedsIt && earlierStartMayHaveBeenKilled) {
            boolean connectionNeedsIt;
            // connectionLive counts only once serviceStarted is set.
            if (!WhisperKeepAlive.serviceStarted) {
               connectionNeedsIt = false;
            } else {
               synchronized (WhisperKeepAlive.stateLock) {
                  connectionNeedsIt = WhisperKeepAlive.connectionLive;
               }
            }

            // Only one extra try is allowed per install. For example, installedAt 1000 with
            // retried_install already 1000 means the retry was used, so the service stays off.
            if (connectionNeedsIt && preferences.getLong("retried_install", 0L) != installedAt) {
               Log.w("WhisperKeepAlive", "an earlier start on install " + installedAt + " never reached the foreground; a call in the visible app tries once more");
               // commit writes synchronously, so the retry mark is saved before a start that might
               // be killed.
               preferences.edit().putLong("retried_install", installedAt).commit();
            } else {
               Log.w("WhisperKeepAlive", "an earlier keep-alive start on install " + installedAt + " never reached the foreground, so it stays off");
               return;
            }
         }

         // If the process dies before this start is confirmed, the next call finds
         // unconfirmed_install equal to installedAt.
         preferences.edit().putLong("unconfirmed_install", installedAt).commit();
         synchronized (WhisperKeepAlive.stateLock) {
            ++WhisperKeepAlive.activeStarts;
         }

         try {
            ContextCompat.startForegroundService(context, new Intent(context, WhisperKeepAlive.class));
         } catch (IllegalStateException refused) {
            synchronized (WhisperKeepAlive.stateLock) {
               --WhisperKeepAlive.activeStarts;
            }

            preferences.edit().remove("unconfirmed_install").remove("retried_install").apply();
            Log.w("WhisperKeepAlive", "the system refused to start the keep-alive service", refused);
         }
      } catch (Throwable thrown) {
         // Checked exceptions, such as NameNotFoundException from getPackageInfo, are rethrown
         // undeclared.
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Works out the wanted state under stateLock and acts outside it. It stops the service when
    * neither callLive nor connectionLive is set. It resumes a running instance when one exists,
    * and otherwise starts the service through startKeepAlive's guard.
    */
   public static void updateKeepAlive(Context context) {
      boolean live;
      WhisperKeepAlive instance;
      synchronized (WhisperKeepAlive.stateLock) {
         if (!WhisperKeepAlive.callLive && !WhisperKeepAlive.connectionLive) {
            live = false;
         } else {
            live = true;
         }

         // With nothing live but a start still counted, nothing is done, and the pending start is
         // left alone rather than stopped.
         if (!live && WhisperKeepAlive.activeStarts > 0) {
            return;
         }
         instance = WhisperKeepAlive.runningInstance;
      }

      if (!live) {
         context.stopService(new Intent(context, WhisperKeepAlive.class));
      } else if (instance != null) {
         Handler handler = new Handler(Looper.getMainLooper());
         // A running instance gets ResumeRunnable posted to the main looper instead of a second
         // start.
         handler.post(new ResumeRunnable(instance, 0));
      } else {
         startKeepAlive(context);
      }
   }

   /**
    * Returns the running WhisperVpnService once the latch opens with no startFailure. It throws
    * IllegalStateException on refusal, on failure, on a timeout, or when the service is already
    * gone.
    */
   public static WhisperVpnService startVpnService(Context context) {
      try {
         // Cleared first, so a failure left over from an earlier start is not reported for this
         // one.
         WhisperVpnService.startFailure = null;
         Object lock = WhisperVpnService.latchLock;
         CountDownLatch latch;
         synchronized (lock) {
            latch = WhisperVpnService.startedLatch;
            // A latch that is already there is reused, so callers overlapping one start wait on
            // the same latch.
            if (latch == null) {
               latch = new CountDownLatch(1);
               WhisperVpnService.startedLatch = latch;
            }
         }

         try {
            ContextCompat.startForegroundService(context, new Intent(context, WhisperVpnService.class));
         } catch (IllegalStateException refused) {
            // Dropping the latch lets the next call create a fresh one.
            synchronized (WhisperVpnService.latchLock) {
               WhisperVpnService.startedLatch = null;
            }

            throw new IllegalStateException("The system did not let the network service start in the background", refused);
         }

         // await returns true once the latch is counted down. startFailure then decides between
         // success and a foreground failure.
         if (latch.await(5000L, TimeUnit.MILLISECONDS)) {
            Throwable failed = WhisperVpnService.startFailure;
            if (failed == null) {
               WhisperVpnService service = WhisperVpnService.runningInstance;
               // The latch opened, but runningInstance has since become null.
               if (service == null) {
                  throw new IllegalStateException("The network service stopped before it was used");
               }
               return service;
            }
            synchronized (lock) {
               WhisperVpnService.startedLatch = null;
            }

            throw new IllegalStateException("The system did not let the network service reach the foreground: " + failed.getMessage(), failed);
         }
         // After a 5000 ms timeout the latch is dropped, so a later call does not wait on a stale
         // one.
         synchronized (lock) {
            WhisperVpnService.startedLatch = null;
         }

         throw new IllegalStateException("The network service did not reach the foreground");
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The unchecked cast does nothing at run time, so the original throwable is thrown as it is.
      // The return type only lets callers write throw sneakyThrow(...).
      throw (T) thrown;
   }
}
