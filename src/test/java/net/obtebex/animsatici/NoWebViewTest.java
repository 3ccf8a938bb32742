/*
 * Checks that MainActivity shows a text fallback when no WebView can be built. The MissingWebView
 * shadow makes the WebView constructor throw, and the activity is launched through Robolectric's
 * full lifecycle. The test then expects the first child of the content frame to carry the
 * unsupported-webview string.
 */
package net.obtebex.animsatici;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.AndroidRuntimeException;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NoWebViewTest.MissingWebView.class)
public class NoWebViewTest {
    /** A device without the WebView package, where making a WebView throws. */
    @Implements(WebView.class)
    public static class MissingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void __constructor__(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            // AndroidRuntimeException is unchecked, so it leaves the constructor as a runtime
            // failure that the activity has to absorb for the test to pass.
            throw new AndroidRuntimeException("No WebView installed");
        }
    }

    @Test
    public void launchWithoutWebViewShowsUnsupported() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fallback is expected as the content frame's first child; a ClassCastException here
        // means something other than a TextView was placed there.
        TextView shown = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getString(R.string.unsupported_webview), shown.getText().toString());
    }
}
