package fingerprint;

/** What a lock screen hears from FingerprintManager while it listens. */
public interface CallbackFingerprint {
    /**
     * withFingerprint is true when a matching finger unlocked. Otherwise errMsgId says why listening
     * ended: FingerprintManager.ERROR_TIMEOUT, or FingerprintManager.ERROR_MESSAGE with the
     * system's message.
     */
    void onAuthenticationResult(boolean withFingerprint, int errMsgId, CharSequence message);

    /** A read that did not unlock: a finger that is not enrolled, or a lockout for cooldownTimeRemaining ms. */
    void onFingerprintScanned(boolean fingerprintFound, long cooldownTimeRemaining);
}
