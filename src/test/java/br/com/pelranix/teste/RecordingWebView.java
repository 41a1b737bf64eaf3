package br.com.pelranix.teste;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps, in order, every piece of JavaScript that the app hands to a WebView; prints it when asked. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    static final List<String> scripts = new CopyOnWriteArrayList<>();
    static boolean print;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        if (print) System.out.println(script);
    }
}
