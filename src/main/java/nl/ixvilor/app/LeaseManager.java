/*
 * Checks signed licenses and short-lived leases and tracks whether the app is currently entitled.
 * verifyLicense parses a license envelope, unwraps a content key and fetches content into
 * sessionToken; it then loads or creates a lease, saves license, lease and last-seen time, and
 * caches them in memory. getStatus judges entitlement from those cached fields against a clock
 * that rolling back the wall clock cannot move back. applyLicense saves a server-issued lease for
 * the license already stored. A wall clock set backwards is caught by comparing against a
 * last-seen watermark kept in storage and, when present, in FloorKeyStore; every write here passes
 * a value at least lastSeenTime(). Most methods synchronize on this instance, but verifyLicense
 * does not, and lastSeenTime locks storage and floor directly.
 */
package nl.ixvilor.app;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class LeaseManager {

    /**
     * This static directory is set during startup. servedFile returns null until it has been set.
     */
    public static File cacheDir;

    public final AppConfig config;
    public final SecureStorage deviceInfo;
    public final SecureStorage storage;
    public final AssetLoader clock;
    /**
     * Optional second holder of the last-seen floor. It is null when FloorKeyStore could not be
     * built, and every use checks for that.
     */
    public final FloorKeyStore floor;

    /**
     * Set only by a successful verifyLicense. Together with sessionToken it decides whether
     * getStatus can report a valid status at all.
     */
    public Lease2 cachedLicense;
    public String sessionToken;
    public Lease lease;
    /**
     * verifiedAt and elapsedAtVerify pair a wall-clock time with SystemClock.elapsedRealtime read
     * at nearly the same moment. getStatus can then advance time by elapsed realtime, which
     * changing the system clock does not affect.
     */
    public long verifiedAt;
    public long elapsedAtVerify;
    public String lastRequestId;
    public String lastResponse;

    public LeaseManager(
        AppConfig config,
        SecureStorage deviceInfo,
        SecureStorage storage,
        AssetLoader clock,
        FloorKeyStore floor
    ) {
        this.config = config;
        this.deviceInfo = deviceInfo;
        this.storage = storage;
        this.clock = clock;
        this.floor = floor;
    }

    /**
     * Clears only the in-memory state. The stored license, lease and last-seen values stay, and
     * lastRequestId and lastResponse are not touched.
     */
    public synchronized void reset() {
        cachedLicense = null;
        sessionToken = null;
        lease = null;
        verifiedAt = 0;
        elapsedAtVerify = 0;
    }

    /**
     * Returns "" instead of throwing when the fingerprint cannot be read, so lease requests then
     * carry an empty device id.
     */
    public synchronized String deviceId() {
        try {
            return deviceInfo.getPublicKeyFingerprint();
        } catch (Exception e) {
            return "";
        }
    }

    public synchronized String storedLicense() {
        return storage.readSecureString("license");
    }

    /**
     * Removes the raw "lease" key under the storage lock, using commit so that it is written
     * synchronously. "leaseLicense" is left in place.
     */
    public synchronized void clearLease() {
        synchronized (storage) {
            ((SharedPreferences) storage.store).edit().remove("lease").commit();
        }
        lease = null;
    }

    public synchronized LicenseStatus getStatus() {
        if (cachedLicense == null || sessionToken == null) {
            return new LicenseStatus(false, 0, 0, null, "none");
        }
        long system = System.currentTimeMillis();
        long elapsedNow = SystemClock.elapsedRealtime();
        // Example: verifiedAt is 1,000,000 with elapsed 50,000. Later elapsed is 110,000 and the
        // system clock has been set back to 900,000. max(900,000, 1,060,000) gives 1,060,000, so
        // setting the clock back does not extend expiry.
        long monotonic = Math.max(system, verifiedAt + (elapsedNow - elapsedAtVerify));
        long checkedAt = System.currentTimeMillis();
        long last = lastSeenTime();
        // A wall clock more than 300,000 ms behind the watermark reports "clock". For example,
        // with last at 1,000,000 and checkedAt at 600,000, the check fails because 900,000 <
        // 1,000,000.
        if (last > 0 && checkedAt + 300000 < last) {
            return new LicenseStatus(false, 0, 0, null, "clock");
        }
        if (monotonic >= cachedLicense.expiry) {
            return new LicenseStatus(false, 0, 0, null, "expiry");
        }
        // The lease must belong to this license: its licenseId is compared with the license's spki
        // field, and its own expiry is checked against the same clock.
        if (lease == null
            || !cachedLicense.spki.equals(lease.licenseId)
            || monotonic >= lease.expiry) {
            return new LicenseStatus(false, 0, 0, null, "lease");
        }
        // The stored watermark only moves when the wall clock is more than 30,000 ms past it,
        // which limits writes to roughly one per 30 seconds of progress. Write failures are
        // ignored so the status is still returned.
        long watermark = Math.max(last, checkedAt);
        if (watermark > last + 30000) {
            try {
                storage.recordLastSeen(watermark);
                if (floor != null) {
                    floor.raiseFloor(watermark);
                }
            } catch (Exception ignored) {
            }
        }
        long expiry = cachedLicense.expiry;
        // remaining is clamped at 0, although the expiry check above already guarantees that it is
        // positive here.
        long remaining = Math.max(0, expiry - monotonic);
        String fingerprint = deviceId();
        return new LicenseStatus(true, expiry, remaining, fingerprint, null);
    }

    /**
     * Returns silently when no license is stored or when any parse or verify step fails. The lease
     * is saved only after parseLease accepts it against the stored license. The in-memory lease
     * changes only if the cached license has the same spki; otherwise the lease is just saved.
     */
    public synchronized void applyLicense(String leaseJson) {
        try {
            String licenseJson = storage.readSecureString("license");
            if (licenseJson == null) {
                return;
            }
            long now = System.currentTimeMillis();
            Lease2 parsed = parseLicense(licenseJson, now);
            Lease leaseValue = parseLease(leaseJson, parsed, now);
            storage.writeSecureString("lease", leaseJson);
            storage.writeSecureString("leaseLicense", parsed.spki);
            boolean current = cachedLicense != null
                && cachedLicense.spki.equals(parsed.spki);
            if (current) {
                lease = leaseValue;
            }
            // Moves the last-seen time to the lease's issue time; saveLastSeen subtracts five
            // minutes from it.
            saveLastSeen(leaseValue.issuedAt);
        } catch (Exception ignored) {
        }
    }

    public synchronized void saveLastSeen(long value) {
        if (value <= 0) {
            return;
        }
        // Example: a server time of 10,000,000 is stored as 9,700,000. verifyLicense then rejects
        // only when now + 300,000 < 9,700,000, meaning now < 9,400,000, which is 600,000 ms behind
        // the server.
        long stored = value - 5L * 60 * 1000;
        if (stored <= 0) {
            return;
        }
        long previous = lastSeenTime();
        // A value at or below the current watermark is dropped, so this method never lowers it.
        if (stored <= previous) {
            return;
        }
        try {
            storage.recordLastSeen(stored);
        } catch (Exception ignored) {
        }
        if (floor != null) {
            floor.raiseFloor(stored);
        }
    }

    /**
     * Returns the higher of the stored "lastSeen" value and floor.floorMillis. An absent or
     * unparsable stored value counts as 0. If either source reads 0, the other still supplies the
     * watermark.
     */
    public long lastSeenTime() {
        long value;
        synchronized (storage) {
            String stored = storage.readSecureString("lastSeen");
            long parsed = 0;
            if (stored != null) {
                try {
                    parsed = Long.parseLong(stored);
                } catch (NumberFormatException ignored) {
                }
            }
            value = parsed;
        }
        if (floor != null) {
            long machine;
            synchronized (floor) {
                machine = floor.floorMillis;
            }
            value = Math.max(value, machine);
        }
        return value;
    }

    /**
     * Returns a LicenseResult instead of throwing. A ContentException reason is passed through;
     * any other failure reports "keystore", or "none" when isLive is set. The steps run in order:
     * parse, clock check, key unwrap, content fetch, lease, save, then cache in memory.
     */
    public LicenseResult verifyLicense(String json, boolean isLive) {
        SecureStorage keyStore = deviceInfo;
        AppConfig cfg = config;
        String kid = cfg.kid;
        SecureStorage disk = storage;
        try {
            // Input over 12,000 characters is rejected as "format" before any parsing.
            if (json == null || json.length() > 12000) {
                throw new ContentException("format");
            }
            // These values are read before anything is written, so that re-verifying the same
            // license can be told apart from a first install.
            boolean hadLicense = disk.readSecureString("license") != null;
            String priorSpki = disk.readSecureString("leaseLicense");
            long now = System.currentTimeMillis();
            Lease2 parsed = parseLicense(json, now);
            long last = lastSeenTime();
            if (last > 0 && now + 5L * 60 * 1000 < last) {
                throw new ContentException("clock");
            }
            byte[] contentKey = keyStore.unwrapKey(kid, parsed.signature);
            String token;
            try {
                PayloadEntry payload = cfg.findPayload(parsed.device);
                if (payload == null) {
                    throw new ContentException("content");
                }
                token = SecurityHelper.fetchContent(
                    clock, payload.url, payload.hash, kid, contentKey
                );
            } finally {
                // The unwrapped key is zeroed whether the fetch succeeds or throws.
                Arrays.fill(contentKey, (byte) 0);
            }
            // issued never falls below the current watermark. It becomes the saved last-seen time
            // and verifiedAt.
            long issued = Math.max(now, last);
            Lease leaseValue = loadLease(parsed, now);
            String spki = parsed.spki;
            if (leaseValue == null) {
                // A license already stored with the same spki but no valid lease is refused.
                // Removing or outliving its lease therefore does not earn a new local lease.
                if (hadLicense && spki.equals(priorSpki)) {
                    throw new ContentException("lease");
                }
                // A local lease lasts at most seven days (604,800,000 ms). A license expiring in
                // 30 days gets seven days; one expiring in 2 days keeps its own expiry.
                long expiry = Math.min(parsed.expiry, now + 7L * 24 * 60 * 60 * 1000);
                if (expiry <= now) {
                    throw new ContentException("expiry");
                }
                // The "local": true flag tells loadLease to check these plain fields instead of a
                // signature. "device" holds the license's licenseId field and "licenseId" holds
                // its spki, which matches what loadLease compares.
                JSONObject marker = new JSONObject();
                marker.put("local", true);
                marker.put("iat", now);
                marker.put("exp", expiry);
                marker.put("device", parsed.licenseId);
                marker.put("licenseId", spki);
                leaseValue = new Lease(now, expiry, spki, marker.toString());
            }
            try {
                disk.writeSecureString("license", json);
                disk.recordLastSeen(issued);
                disk.writeSecureString("lease", leaseValue.json);
                disk.writeSecureString("leaseLicense", spki);
            } catch (Exception err) {
                // Any write failure is reported as "storage", and the in-memory fields below are
                // then left as they were.
                throw new ContentException("storage", err);
            }
            if (floor != null) {
                floor.raiseFloor(issued);
            }
            // In-memory state is updated only after every save has succeeded.
            cachedLicense = parsed;
            sessionToken = token;
            lease = leaseValue;
            verifiedAt = issued;
            elapsedAtVerify = SystemClock.elapsedRealtime();
            String fingerprint = deviceInfo.getPublicKeyFingerprint();
            return new LicenseResult(true, parsed.expiry, fingerprint, json, null);
        } catch (ContentException err) {
            String reason = err.reason;
            return new LicenseResult(false, 0, null, null, reason);
        } catch (Throwable err) {
            String reason = isLive ? "none" : "keystore";
            return new LicenseResult(false, 0, null, null, reason);
        }
    }

    /**
     * Returns null when no lease is stored, when the JSON cannot be used, or when a local lease no
     * longer fits the license; verifyLicense takes null to mean a local lease is needed. Leases
     * without the "local" flag go through parseLease's signature checks.
     */
    public Lease loadLease(Lease2 license, long now) {
        String json = storage.readSecureString("lease");
        if (json == null) {
            return null;
        }
        try {
            JSONObject parsed = new JSONObject(json);
            if (!parsed.optBoolean("local", false)) {
                return parseLease(json, license, now);
            }
            long issuedAt = parsed.optLong("iat", 0);
            long expiry = parsed.optLong("exp", 0);
            String device = parsed.optString("device", "");
            String licenseId = parsed.optString("licenseId", "");
            // These bounds match parseLease. The issue time may be at most five minutes ahead, and
            // the lifetime at most seven days plus five minutes (605,100,000 ms).
            boolean fresh = license.licenseId.equals(device)
                && license.spki.equals(licenseId)
                && expiry > now
                && issuedAt <= now + 5L * 60 * 1000
                && expiry - issuedAt <= 7L * 24 * 60 * 60 * 1000 + 5L * 60 * 1000;
            if (!fresh) {
                return null;
            }
            return new Lease(issuedAt, expiry, licenseId, json);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Verifies the ECDSA signature over the UTF-8 bytes of the "data" text exactly as given, not
     * over the decoded bytes, and then checks the decoded payload. Failures throw ContentException
     * with reason "format", "signature", "device", "clock" or "expiry"; any other error becomes
     * "format". sneakyThrow passes the exception on without a checked declaration.
     */
    public Lease2 parseLicense(String json, long now) {
        try {
            AppConfig cfg = config;
            try {
                JSONObject envelope = new JSONObject(json);
                if (envelope.optInt("v") != 2) {
                    throw new ContentException("format");
                }
                String data = envelope.optString("data", "");
                String sig = envelope.optString("sig", "");
                if (data.isEmpty() || data.length() > 6000
                    || sig.isEmpty() || sig.length() > 100) {
                    throw new ContentException("format");
                }
                byte[] payloadBytes = Base64.decode(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                byte[] sigBytes = Base64.decode(sig, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                // A 64-byte signature is converted to DER before Signature uses it. Anything under
                // 8 bytes is rejected, and any other length is passed on unchanged.
                sigBytes = sigBytes.length == 64
                    ? SecurityHelper.rawEcdsaToDer(sigBytes)
                    : sigBytes.length < 8
                        ? null
                        : sigBytes;
                if (sigBytes == null) {
                    throw new ContentException("format");
                }
                Signature verify = Signature.getInstance("SHA256withECDSA");
                verify.initVerify(cfg.publicKey);
                verify.update(data.getBytes(StandardCharsets.UTF_8));
                if (!verify.verify(sigBytes)) {
                    throw new ContentException("signature");
                }
                JSONObject payload = new JSONObject(
                    new String(payloadBytes, StandardCharsets.UTF_8)
                );
                if (payload.optInt("v") != 2
                    || !"ixvilor".equals(payload.optString("app"))) {
                    throw new ContentException("format");
                }
                // A kid mismatch is reported as "device", not "format".
                if (!cfg.kid.equals(payload.optString("kid"))) {
                    throw new ContentException("device");
                }
                String device = payload.optString("device", "");
                String self = deviceInfo.getPublicKeyFingerprint();
                if (!self.equals(device)) {
                    throw new ContentException("device");
                }
                long issuedAt = payload.optLong("iat", -1);
                long expiry = payload.optLong("exp", -1);
                // The license lifetime may be at most two years (63,072,000,000 ms) and must be
                // positive.
                if (issuedAt <= 0 || expiry <= issuedAt
                    || expiry - issuedAt > 2L * 365 * 24 * 60 * 60 * 1000) {
                    throw new ContentException("format");
                }
                // An issue time up to five minutes ahead of the device clock is accepted.
                if (issuedAt > now + 5L * 60 * 1000) {
                    throw new ContentException("clock");
                }
                long effective = now;
                if (effective >= expiry) {
                    throw new ContentException("expiry");
                }
                String licenseId = payload.optString("licenseId", "");
                if (licenseId.isEmpty()) {
                    throw new ContentException("format");
                }
                String ckid = payload.optString("ckid", "");
                byte[] wrapped = SecurityHelper.base64UrlDecode(payload.optString("wrapped", ""));
                // The wrapped key must decode to exactly 384 bytes.
                if (wrapped.length != 384) {
                    throw new ContentException("format");
                }
                return new Lease2(expiry, device, ckid, licenseId, wrapped);
            } catch (ContentException err) {
                throw err;
            } catch (Throwable cause) {
                throw new ContentException("format", cause);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Runs the same envelope and signature checks as parseLicense, but every failure is reported
     * as "lease". The payload's kid, device and licenseId must match the config and the given
     * license, and the lease may last at most 605,100,000 ms.
     */
    public Lease parseLease(String json, Lease2 license, long now) {
        AppConfig cfg = config;
        try {
            try {
                if (json == null || json.length() > 6000) {
                    throw new ContentException("lease");
                }
                JSONObject envelope = new JSONObject(json);
                if (envelope.optInt("v") != 2) {
                    throw new ContentException("lease");
                }
                String data = envelope.optString("data", "");
                String sig = envelope.optString("sig", "");
                if (data.isEmpty() || data.length() > 6000
                    || sig.isEmpty() || sig.length() > 100) {
                    throw new ContentException("lease");
                }
                byte[] payloadBytes = Base64.decode(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                byte[] sigBytes = Base64.decode(sig, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                sigBytes = sigBytes.length == 64
                    ? SecurityHelper.rawEcdsaToDer(sigBytes)
                    : sigBytes.length < 8
                        ? null
                        : sigBytes;
                if (sigBytes == null) {
                    throw new ContentException("lease");
                }
                Signature verify = Signature.getInstance("SHA256withECDSA");
                verify.initVerify(cfg.publicKey);
                verify.update(data.getBytes(StandardCharsets.UTF_8));
                if (!verify.verify(sigBytes)) {
                    throw new ContentException("lease");
                }
                JSONObject payload = new JSONObject(
                    new String(payloadBytes, StandardCharsets.UTF_8)
                );
                if (payload.optInt("v") != 2
                    || !"ixvilor".equals(payload.optString("app"))) {
                    throw new ContentException("lease");
                }
                if (!cfg.kid.equals(payload.optString("kid"))
                    || !license.licenseId.equals(payload.optString("device"))
                    || !license.spki.equals(payload.optString("licenseId"))) {
                    throw new ContentException("lease");
                }
                long issuedAt = payload.optLong("iat", -1);
                long expiry = payload.optLong("exp", -1);
                if (issuedAt <= 0 || expiry <= issuedAt
                    || expiry - issuedAt > 7L * 24 * 60 * 60 * 1000 + 5L * 60 * 1000
                    || issuedAt > now + 5L * 60 * 1000 || now >= expiry) {
                    throw new ContentException("lease");
                }
                return new Lease(issuedAt, expiry, license.spki, json);
            } catch (ContentException err) {
                throw err;
            } catch (Throwable cause) {
                throw new ContentException("lease", cause);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Needs cachedLicense to be set, because it reads its fields directly. It hashes
     * "spki|licenseId|expiry" with SHA-256 and returns URL-safe base64 without padding.
     */
    public String fingerprint() {
        String source = cachedLicense.spki + "|" + cachedLicense.licenseId + "|" + cachedLicense.expiry;
        byte[] hashed = Hashing.sha256(source.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(hashed, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Both patterns ignore case and let "." match newlines. The first matches an opening head tag
     * with any attributes; the second matches a closing body tag, allowing whitespace before ">".
     */
    public static final Pattern headPattern = Pattern.compile("(?is)<head[^>]*>");
    public static final Pattern bodyEndPattern = Pattern.compile("(?is)</body\\s*>");

    /**
     * Returns null when cacheDir is unset or the id is empty. Every character outside letters,
     * digits, "_" and "-" becomes "_", so "a/b.c" maps to rk-served-a_b_c.html inside cacheDir.
     */
    public static File servedFile(String sessionId) {
        if (cacheDir == null || sessionId.isEmpty()) {
            return null;
        }
        String safe = sessionId.replaceAll("[^A-Za-z0-9_-]", "_");
        return new File(cacheDir, "rk-served-" + safe + ".html");
    }

    // Rethrows any exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the throwable is thrown unchanged. The
        // RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
