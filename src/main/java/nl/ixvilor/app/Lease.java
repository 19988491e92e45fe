package nl.ixvilor.app;

/** A verified lease: a server lease or a local marker, with the raw json kept for storage. */
public final class Lease {
    public final long issuedAt;
    public final long expiry;
    public final String licenseId;
    public final String json;

    public Lease(long issuedAt, long expiry, String licenseId, String json) {
        this.issuedAt = issuedAt;
        this.expiry = expiry;
        this.licenseId = licenseId;
        this.json = json;
    }
}
