package br.com.pelranix.teste;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.getcapacitor.MessageHandler;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import keystore.AndroidKeyStore;
import licence.LicenceServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the host's part of a run under Robolectric: installs the stand-ins, starts MainActivity as
 * Android does, hands plug-in calls to the bridge as Capacitor's JavaScript does, presses keys,
 * lets the clock run, restarts the activity, and gives each TextureView its surface as the
 * renderer would.
 */
final class Host {
    /** The placeholder videos in public/assets/gallery last 2 s. */
    private static final int VIDEO_MS = 2000;

    ActivityController<MainActivity> controller;
    private final Set<View> surfaced = Collections.newSetFromMap(new WeakHashMap<>());
    private int callbacks;

    Host() throws Exception {
        RecordingWebView.scripts.clear();
        Context context = RuntimeEnvironment.getApplication();
        AndroidKeyStore.install();
        try (InputStream input = context.getAssets().open("public/license-public.json")) {
            String setting = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            LicenceServer.start(new URL(new JSONObject(setting).getString("server")).getPort());
        }
        // Robolectric's media player prepares only what it is told about: each gallery video,
        // known by its place in the app's package.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "package@" + offset);
        for (String video : context.getAssets().list("public/assets/gallery")) {
            try (AssetFileDescriptor file = context.getAssets().openFd("public/assets/gallery/" + video)) {
                ShadowMediaPlayer.addMediaInfo(
                    DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()),
                    new ShadowMediaPlayer.MediaInfo(VIDEO_MS, 0));
            }
        }
        // The device's WebView, whose version the bridge checks.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
    }

    MainActivity activity() { return controller.get(); }

    /** Sends {pluginId, methodName, options} to the bridge and returns its answer, or null for addListener. */
    String call(JSONObject message) throws Exception {
        String callbackId = "host" + (++callbacks);
        message.put("callbackId", callbackId);
        MessageHandler handler = (MessageHandler) shadowOf(activity().getBridge().getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage(message.toString());
        if (message.getString("methodName").equals("addListener")) {
            settle();
            return null;
        }
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            settle();
            for (String script : RecordingWebView.scripts) {
                if (script.contains("\"callbackId\":\"" + callbackId + "\"")) return script;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("No answer to " + message);
    }

    String call(String plugin, String method, String options) throws Exception {
        return call(new JSONObject().put("pluginId", plugin).put("methodName", method).put("options", new JSONObject(options)));
    }

    /** The message inside window.Capacitor.fromNative(...). */
    static JSONObject answer(String script) throws Exception {
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    /** The message of a refused call. */
    static String error(String script) throws Exception {
        JSONObject answer = answer(script);
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    /** Presses and releases a key; true when the activity consumed both. */
    boolean key(int keyCode) {
        long now = SystemClock.uptimeMillis();
        boolean down = activity().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        boolean up = activity().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
        settle();
        return down && up;
    }

    void back() {
        activity().getOnBackPressedDispatcher().onBackPressed();
        settle();
    }

    void waitMs(long ms) {
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    void restart() {
        controller.recreate();
        settle();
    }

    /** Runs what is due on the app's loopers and gives new TextureViews their surface. */
    void settle() {
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (!controller.get().isDestroyed()) surface(controller.get().getWindow().getDecorView());
        }
    }

    private void surface(View view) {
        if (view instanceof TextureView && view.isAttachedToWindow() && surfaced.add(view)) {
            TextureView texture = (TextureView) view;
            if (texture.getSurfaceTextureListener() != null)
                texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) surface(group.getChildAt(i));
        }
    }
}
