package nl.ixvilor.app;

/**
 * A verified licence. parseLicense fills it by position: licenseId holds the device fingerprint,
 * device the ckid, spki the licence id and signature the wrapped content key.
 */
public final class Lease2 {
    public final long expiry;
    public final String licenseId;
    public final String device;
    public final String spki;
    public final byte[] signature;

    public Lease2(long expiry, String licenseId, String device, String spki, byte[] signature) {
        this.expiry = expiry;
        this.licenseId = licenseId;
        this.device = device;
        this.spki = spki;
        this.signature = signature;
    }
}
