package nl.ixvilor.app;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import javax.crypto.KeyGenerator;

/** Tracks a day-granular time floor through marker keys in the Android keystore. */
public final class FloorKeyStore {
    /**
     * The floor persists only as key aliases. A floorDay of -1 means no alias was found.
     */
    public final KeyStore keyStore;
    // Highest posted day, mirrored from the rk-floor-* key aliases.
    public long floorDay = -1;
    public long floorMillis;

    public FloorKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Recover the posted floor from the highest rk-floor-* alias already present.
        long highest = -1;
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            // Aliases with a non-numeric day suffix are ignored.
            if (!alias.startsWith("rk-floor-")) continue;
            try {
                long day = Long.parseLong(alias.substring("rk-floor-".length()));
                if (day > highest) highest = day;
            } catch (NumberFormatException ignored) { }
        }
        if (highest >= 0) {
            floorDay = highest;
            // Day numbers count days since the UTC epoch, so day 20000 gives 1728000000000 ms.
            floorMillis = highest * 86_400_000L;
        }
    }

    /**
     * Posts a minimum-validity floor: a non-extractable keystore key dated to the day of
     * {@code notAfterMillis}.
     */
    public synchronized void raiseFloor(long notAfterMillis) {
        // Zero and negative timestamps are ignored.
        if (notAfterMillis <= 0) return;
        // floorDiv rounds down to the start of the day, including for times late in that day.
        long day = Math.floorDiv(notAfterMillis, 86_400_000L);
        // The floor only moves up, so the same day or an earlier one does nothing.
        if (day <= floorDay) return;
        String alias = "rk-floor-" + day;
        try {
            // The alias itself records the floor, so an existing key for that day is reused.
            if (!keyStore.containsAlias(alias)) {
                KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder(alias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setUserAuthenticationRequired(false)
                    .build());
                generator.generateKey();
            }
            // The fields change only after the key exists or is created.
            floorDay = day;
            floorMillis = Math.max(floorMillis, day * 86_400_000L);
        } catch (Exception ignored) {
            // The floor stays unchanged if the key cannot be created.
        }
    }
}
