/*
 * Wraps the platform fingerprint service for one lock screen. build() reads the service and the
 * settings once. startListening opens a session tied to a CancellationSignal and arms a timeout on
 * the main thread. Every end of a session goes through stopListening before the callback hears of
 * it, so the signal and the timer are already cleared. The owning screen calls onDestroy when it
 * goes away, and it saves and restores whether a session was running so that a rebuilt screen
 * resumes listening.
 */
package fingerprint;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

/**
 * Fingerprint unlock for the lock screens, on the system's fingerprint service. While listening,
 * a matching finger unlocks, and a failed read, an error or the timeout reach the screen through
 * its CallbackFingerprint.
 */
public class FingerprintManager {
    public static final int ERROR_TIMEOUT = -102;
    public static final int ERROR_MESSAGE = 208;
    static final long LOCKOUT_MILLIS = 30000L;

    private final android.hardware.fingerprint.FingerprintManager system;
    private final CallbackFingerprint callback;
    /**
     * Both the platform callbacks and the timeout run on the main looper, so the listening field
     * is only touched from that thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Ends the session before reporting, so a callback that restarts listening is not blocked by
     * the already-listening guard.
     */
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            stopListening();
            callback.onAuthenticationResult(false, ERROR_TIMEOUT, null);
        }
    };
    private final long timeoutMillis;
    private final String keyName;
    private final boolean enabled;
    /**
     * Non-null exactly while a session is open. It serves both as the already-listening flag and
     * as the state saved across rebuilds.
     */
    private CancellationSignal listening;

    private FingerprintManager(Builder builder) {
        system = (android.hardware.fingerprint.FingerprintManager) builder.context.getSystemService(Context.FINGERPRINT_SERVICE);
        callback = builder.callback;
        timeoutMillis = builder.timeoutMillis;
        keyName = builder.keyName;
        enabled = builder.enabled;
    }

    public boolean isHardwareDetected() {
        return system != null && system.isHardwareDetected();
    }

    public boolean hasEnrolledFingerprints() {
        return isHardwareDetected() && system.hasEnrolledFingerprints();
    }

    public void startListening() {
        // Returns silently when disabled, when already listening or when no finger is enrolled, so
        // repeated calls never stack sessions.
        if (!enabled || listening != null || !hasEnrolledFingerprints())
            return;
        listening = new CancellationSignal();
        system.authenticate(null, listening, 0, new android.hardware.fingerprint.FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(android.hardware.fingerprint.FingerprintManager.AuthenticationResult result) {
                stopListening();
                callback.onAuthenticationResult(true, 0, null);
            }

            @Override
            public void onAuthenticationFailed() {
                // A non-matching finger leaves the session open; it is reported as a read, not as
                // an end.
                callback.onFingerprintScanned(false, 0);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                callback.onFingerprintScanned(true, 0);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // A canceled error follows a cancel of the signal, which is what stopListening
                // does. By then the session is already cleared, so that error is not reported.
                if (errorCode == android.hardware.fingerprint.FingerprintManager.FINGERPRINT_ERROR_CANCELED)
                    return;
                stopListening();
                // A lockout ends the session but reaches the screen as a scan with a fixed 30000
                // ms cooldown.
                if (errorCode == android.hardware.fingerprint.FingerprintManager.FINGERPRINT_ERROR_LOCKOUT)
                    callback.onFingerprintScanned(false, LOCKOUT_MILLIS);
                else
                    callback.onAuthenticationResult(false, ERROR_MESSAGE, errString);
            }
        }, handler);
        // Armed after authenticate, so the default 60000 ms counts from the start of the session.
        handler.postDelayed(timeout, timeoutMillis);
    }

    public void stopListening() {
        handler.removeCallbacks(timeout);
        if (listening != null) {
            listening.cancel();
            listening = null;
        }
    }

    public void onDestroy() {
        stopListening();
    }

    public void onSaveInstanceState(Bundle outState) {
        // keyName prefixes the key, so two managers saving into one Bundle need different names.
        // With the default empty name the key is ".listening".
        outState.putBoolean(keyName + ".listening", listening != null);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.getBoolean(keyName + ".listening"))
            startListening();
    }

    public static class Builder {
        private final Context context;
        private final CallbackFingerprint callback;
        private long timeoutMillis = 60000L;
        private String keyName = "";
        private boolean enabled = true;

        public Builder(Context context, CallbackFingerprint callback) {
            this.context = context;
            this.callback = callback;
        }

        public Builder setTimeout(long timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
            return this;
        }

        public Builder setKeyName(String keyName) {
            this.keyName = keyName;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public FingerprintManager build() {
            return new FingerprintManager(this);
        }
    }
}
