package nl.ixvilor.app;

/** The outcome of verifyLicense; error is set when ok is false. */
public final class LicenseResult {
    public final boolean ok;
    public final long expiry;
    public final String device;
    public final String license;
    public final String error;

    public LicenseResult(boolean ok, long expiry, String device, String license, String error) {
        this.ok = ok;
        this.expiry = expiry;
        this.device = device;
        this.license = license;
        this.error = error;
    }
}
