package common;

/**
 * What startBluetooth returns: why the radio could not start, or null when it did, and whether
 * advertising was requested.
 */
public final class AdapterStatus {
    public final String error;
    public final boolean advertising;

    public AdapterStatus(String error, boolean advertising) {
        this.error = error;
        this.advertising = advertising;
    }
}
