package nl.ixvilor.app;

public final class AppState {
    /**
     * String fields start empty rather than null; numeric fields start at zero.
     */
    public String token = "";
    public String deviceId = "";
    public String email = "";
    public int state; public long timestamp; public int version;
}
