/*
 * Mutable holder of version, download URL, SHA-256 and size fields; no behaviour.
 */
package nl.ixvilor.app;

public final class AppState {
    public String versionName = "";
    public String url = "";
    public String sha256 = "";
    public int versionCode; public long size; public int forcedVersion;
}
