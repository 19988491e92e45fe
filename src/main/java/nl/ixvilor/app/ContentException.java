package nl.ixvilor.app;

/** A licence or content check that failed; reason is the err code handed to the page. */
public final class ContentException extends Exception {
    public final String reason;

    public ContentException(String reason) {
        super(reason);
        this.reason = reason;
    }

    public ContentException(String reason, Throwable cause) {
        super(reason, cause);
        this.reason = reason;
    }
}
