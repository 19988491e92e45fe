package nl.ixvilor.app;

/** The licence server refused the licence, so the stored lease must go. */
public final class LeaseRevokedException extends Exception {
    public LeaseRevokedException(String message) {
        super(message);
    }
}
