/*
 * Checks that launching the activity puts a WebView first in the content view, that it last loaded
 * the www/index.html asset URL, and that this asset exists in the packaged assets.
 */
package be.obdenor.outdoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObdenorOutdoorTest {
    @Test
    public void startLoadsTheLaunchPageFromTheAssets() throws Exception {
        ObdenorOutdoor activity = Robolectric.buildActivity(ObdenorOutdoor.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        WebView webView = (WebView) content.getChildAt(0);
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        // AssetManager.open throws when the asset is missing, so reaching this assertion already
        // shows the page is packaged.
        assertNotNull(activity.getAssets().open("www/index.html"));
    }
}
