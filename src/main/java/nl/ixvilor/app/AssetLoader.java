package nl.ixvilor.app;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Loads packaged web assets. */
public final class AssetLoader {
    public final Context context;

    public AssetLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Reads an asset below www/, rejecting absolute, parent and NUL-containing paths. */
    public byte[] readAsset(String path) throws IOException {
        String normalised = path.replace('\\', '/').trim();
        if (normalised.isEmpty() || normalised.startsWith("/")
            || normalised.contains("..") || normalised.indexOf('\u0000') >= 0) {
            throw new FileNotFoundException("invalid asset path");
        }
        return SecurityHelper.readAsset(context, "www/".concat(normalised));
    }

}
