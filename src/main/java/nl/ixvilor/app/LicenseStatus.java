package nl.ixvilor.app;

/** The session state that getStatus reports; error is set when ok is false. */
public final class LicenseStatus {
    public final boolean ok;
    public final long expiry;
    public final long left;
    public final String device;
    public final String error;

    public LicenseStatus(boolean ok, long expiry, long left, String device, String error) {
        this.ok = ok;
        this.expiry = expiry;
        this.left = left;
        this.device = device;
        this.error = error;
    }
}
