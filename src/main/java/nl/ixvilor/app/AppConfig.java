/*
 * Reads config.json from the app assets, validates it and turns it into an immutable configuration
 * holding the API base, a key id, an EC public key and a table of payloads keyed by content id.
 * load parses the JSON, rebuilds the public key from its raw x and y coordinates and hands
 * everything to the constructor. findPayload then picks one payload entry for a requested content
 * id, falling back to configured defaults or a single legacy entry.
 */
package nl.ixvilor.app;

import android.content.Context;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppConfig {
    public final String kid;
    public final String apiBase;
    public final String payloadHash;
    public final PublicKey publicKey;
    public final String currentCkid;
    public final String defaultCkid;
    /**
     * Maps content id strings to PayloadEntry values; only entries that had both a url and a hash
     * are present.
     */
    public final Map payloads;

    public AppConfig(String kid, String apiBase, String payloadHash, PublicKey publicKey,
        String currentCkid, String defaultCkid, HashMap payloads) {
        this.kid = kid;
        this.apiBase = apiBase;
        this.payloadHash = payloadHash;
        this.publicKey = publicKey;
        // Null ids become empty strings so findPayload can test them with isEmpty alone.
        this.currentCkid = currentCkid != null ? currentCkid : "";
        this.defaultCkid = defaultCkid != null ? defaultCkid : "";
        // The caller's map is copied before wrapping, so later changes to the passed HashMap do
        // not show through.
        this.payloads = Collections.unmodifiableMap(new HashMap(payloads));
    }

    public static AppConfig load(Context context)
        throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, JSONException {
        String text = new String(SecurityHelper.readAsset(context, "config.json"), StandardCharsets.UTF_8);
        JSONObject config = new JSONObject(text);
        // optInt yields 0 for a missing or non-numeric v, so a config without a version is
        // rejected like any value other than 2.
        if (config.optInt("v") != 2) throw new IllegalArgumentException("unsupported config version");
        String kid = config.getString("kid");
        String api = config.getString("api");
        String payloadHash = config.getString("payloadHash");
        JSONObject key = config.getJSONObject("publicKey");
        if (!"EC".equals(key.getString("kty")) || !"P-256".equals(key.getString("crv"))) {
            throw new IllegalArgumentException("unsupported public key");
        }

        byte[] x = SecurityHelper.base64UrlDecode(key.getString("x"));
        byte[] y = SecurityHelper.base64UrlDecode(key.getString("y"));
        // Each coordinate must decode to exactly 32 bytes, the fixed width of a P-256 field
        // element.
        if (x.length != 32 || y.length != 32) {
            throw new IllegalArgumentException("bad public key coordinates");
        }

        String currentCkid = config.optString("currentCkid", "");
        String defaultCkid = config.optString("defaultCkid", "");
        HashMap payloads = new HashMap();
        JSONObject pl = config.optJSONObject("payloads");
        if (pl != null) {
            Iterator keys = pl.keys();
            while (keys.hasNext()) {
                String k = (String) keys.next();
                JSONObject e = pl.optJSONObject(k);
                if (e == null) continue;
                String pUrl = e.optString("url", "");
                String pHash = e.optString("hash", "");
                // An entry missing either url or hash is dropped rather than stored half-filled,
                // and non-object values were already skipped above.
                if (!pUrl.isEmpty() && !pHash.isEmpty()) {
                    payloads.put(k, new PayloadEntry(pUrl, pHash));
                }
            }
        }

        // Curve domain parameters written out by hand: field prime p, coefficients a and b,
        // generator (gx, gy) and order n, combined below with cofactor 1.
        BigInteger p = new BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF", 16);
        BigInteger a = new BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFC", 16);
        BigInteger b = new BigInteger("5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B", 16);
        BigInteger gx = new BigInteger("6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296", 16);
        BigInteger gy = new BigInteger("4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5", 16);
        BigInteger n = new BigInteger("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16);
        ECParameterSpec spec = new ECParameterSpec(new EllipticCurve(new ECFieldFp(p), a, b), new ECPoint(gx, gy), n, 1);
        // The signum-1 constructor reads the decoded bytes as unsigned big-endian integers, so a
        // leading byte of 0x80 or above does not make a coordinate negative.
        ECPublicKeySpec publicSpec = new ECPublicKeySpec(new ECPoint(new BigInteger(1, x), new BigInteger(1, y)), spec);
        return new AppConfig(
            kid,
            api,
            payloadHash,
            KeyFactory.getInstance("EC").generatePublic(publicSpec),
            currentCkid,
            defaultCkid,
            payloads
        );
    }

    /**
     * Resolution order: an explicit non-blank ckid is looked up alone; otherwise defaultCkid, then
     * currentCkid, then the sole entry if exactly one exists. For example, with payloads a and b,
     * defaultCkid b and a blank argument, the entry for b is returned.
     */
    public PayloadEntry findPayload(String ckid) {
        if (payloads.isEmpty()) {
            // With no payload table, a non-empty top-level payloadHash yields a synthetic entry
            // for the fixed name content.rk2, whatever ckid was asked for.
            if (payloadHash != null && !payloadHash.isEmpty()) {
                return new PayloadEntry("content.rk2", payloadHash);
            }
            return null;
        }
        String c = ckid.trim();
        // An explicit id never falls back: an unknown id returns null.
        if (!c.isEmpty()) return (PayloadEntry) payloads.get(c);
        if (!defaultCkid.isEmpty()) {
            PayloadEntry e = (PayloadEntry) payloads.get(defaultCkid);
            if (e != null) return e;
        }
        if (!currentCkid.isEmpty()) {
            PayloadEntry e = (PayloadEntry) payloads.get(currentCkid);
            if (e != null) return e;
        }
        if (payloads.size() == 1) {
            return (PayloadEntry) payloads.values().iterator().next();
        }
        return null;
    }
}
