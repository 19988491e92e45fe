/*
 * Stand-in for the device WebView's FileChooserParams.parseResult, which Robolectric's WebView
 * lacks: a picker's OK result gives the document it picked, anything else null.
 */
package nl.ixvilor.stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class FileChooserParamsStandIn {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK || intent == null || intent.getData() == null) return null;
        return new Uri[] {intent.getData()};
    }
}
