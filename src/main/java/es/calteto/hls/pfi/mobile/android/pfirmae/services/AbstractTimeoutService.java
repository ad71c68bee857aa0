package es.calteto.hls.pfi.mobile.android.pfirmae.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IntentService that runs handleRequest while a watcher thread broadcasts a timeout result if the
 * request runs longer than timeoutMillis.
 */
public abstract class AbstractTimeoutService extends IntentService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractTimeoutService.class);

    protected long timeoutMillis = 0;
    private final long configuredTimeoutMillis;
    protected boolean waiting = true;
    protected boolean timedOut = false;
    protected Object lock = new Object();

    public AbstractTimeoutService(String name, long timeoutMillis) {
        super(name);
        this.timeoutMillis = timeoutMillis;
        this.configuredTimeoutMillis = timeoutMillis;
    }

    /**
     * Adds time to the pending wait. The watcher only picks it up once its current wait ends; the
     * lock keeps the watcher from taking and zeroing the pending time meanwhile.
     */
    public void extendTimeout(long millis) {
        synchronized (lock) {
            timeoutMillis += millis;
        }
    }

    protected abstract void handleRequest(Intent intent);

    protected abstract Intent createResultIntent();

    public boolean isTimedOut() {
        return timedOut;
    }

    protected void sendTimeoutBroadcast() {
        final Intent resultIntent = createResultIntent();
        resultIntent.putExtra("TIMEOUT", Boolean.TRUE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * Runs on the watcher thread. Each pass takes the pending time and zeroes it, so an extension
     * made during a wait causes another wait. For example, 40000 followed by an extension of 60000
     * waits about 100000 ms. The timeout fires only if releaseWait has not cleared waiting.
     */
    protected void awaitTimeout() {
        if (timeoutMillis > 0) {
            synchronized (lock) {
                try {
                    // Keep waiting as long as the timeout was extended meanwhile
                    do {
                        long next = timeoutMillis;
                        timeoutMillis = 0L;
                        lock.wait(next);
                    } while (timeoutMillis > 0);
                    if (waiting) {
                        timedOut = true;
                        sendTimeoutBroadcast();
                        LOGGER.debug("SERVICE TIMEOUT " + getClass().getSimpleName());
                    }
                } catch (Exception e) {
                    LOGGER.warn("Error while getting lock", e);
                }
            }
        }
    }

    /**
     * Called after handleRequest. Zeroing timeoutMillis stops further waits, and clearing waiting
     * suppresses the timeout broadcast.
     */
    protected void releaseWait() {
        try {
            timeoutMillis = 0;
            waiting = false;
            synchronized (lock) {
                lock.notifyAll();
            }
        } catch (Exception e) {
            LOGGER.warn("Error while releasing lock", e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each request starts from the configured timeout, which the previous watcher zeroed. With
        // a zero timeout no watcher starts, and isTimedOut stays false.
        timeoutMillis = configuredTimeoutMillis;
        if (timeoutMillis > 0) {
            waiting = true;
            timedOut = false;
            Runnable watch = new Runnable() {
                public void run() {
                    awaitTimeout();
                }
            };
            // The watcher starts before the request so that it times the whole request.
            final Thread watcher = new Thread(null, watch);
            watcher.start();
            handleRequest(intent);
            releaseWait();
            try {
                // The next request resets the timeout only once this watcher has ended.
                watcher.join();
            } catch (InterruptedException e) {
                LOGGER.warn("Error while waiting for the watcher", e);
            }
        } else {
            handleRequest(intent);
        }
    }

}
