package br.com.pelranix.teste;

import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * Keeps, in order, every piece of JavaScript that the app hands to a WebView; prints it when asked.
 * Robolectric has no WebView provider to take the laid-out frame, so the view keeps it itself.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    static final List<String> scripts = new CopyOnWriteArrayList<>();
    static boolean print;
    @RealObject private WebView webView;

    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return Reflector.reflector(ViewFrame.class, webView).setFrame(left, top, right, bottom);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        if (print) System.out.println(script);
    }
}
