package nl.ixvilor.app;

/** One payload listed in the config: its URL and expected hash. */
public final class PayloadEntry {
    public final String url;
    public final String hash;
    /**
     * AppConfig only builds entries whose url and hash are both non-empty.
     */
    public PayloadEntry(String url, String hash) { this.url = url; this.hash = hash; }
}
