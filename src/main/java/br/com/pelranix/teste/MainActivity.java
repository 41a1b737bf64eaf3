/*
 * Hosts the Capacitor WebView, registers the app's native plugins, keeps the screen on and hides
 * the system bars. Remote and keyboard keys are translated into DOM keyboard events, which are
 * dispatched to the focused element of the web page.
 */
package br.com.pelranix.teste;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate so the bridge it builds already includes
        // them.
        registerPlugin(NativeExit.class);
        registerPlugin(Licensing.class);
        registerPlugin(AppUpdates.class);
        registerPlugin(NativeVideo.class);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Forward the back button to the web application as an Escape key press.
                sendKey("Escape", false, false);
                sendKey("Escape", true, false);
            }
        });
        immersive();
    }

    /**
     * Hides the status and navigation bars; a swipe shows them briefly. This is reapplied each
     * time the window regains focus.
     */
    private void immersive() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        WindowInsetsControllerCompat controller =
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) immersive();
    }

    /**
     * Maps top-row and numpad digits to "0" through "9" (for example, KEYCODE_NUMPAD_7 −
     * KEYCODE_NUMPAD_0 = 7), the D-pad to arrow keys, and the confirm and back keys to Enter and
     * Escape. Any other key returns null.
     */
    private String remoteKey(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) return String.valueOf(keyCode - KeyEvent.KEYCODE_0);
        if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) return String.valueOf(keyCode - KeyEvent.KEYCODE_NUMPAD_0);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: return "ArrowUp";
            case KeyEvent.KEYCODE_DPAD_DOWN: return "ArrowDown";
            case KeyEvent.KEYCODE_DPAD_LEFT: return "ArrowLeft";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "ArrowRight";
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER: return "Enter";
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE: return "Escape";
            default: return null;
        }
    }

    /**
     * Does nothing without a WebView. JSONObject.quote escapes the type and key as JS string
     * literals, and the key name is also used as the event's code.
     */
    private void sendKey(String key, boolean keyUp, boolean repeat) {
        if (bridge == null || bridge.getWebView() == null) return;
        String type = keyUp ? "keyup" : "keydown";
        String script = "(document.activeElement||document).dispatchEvent(new KeyboardEvent("
            + JSONObject.quote(type) + ", {key:" + JSONObject.quote(key)
            + ",code:" + JSONObject.quote(key) + ",bubbles:true,cancelable:true,repeat:" + repeat + "}));";
        bridge.getWebView().evaluateJavascript(script, null);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        String key = remoteKey(event.getKeyCode());
        if (key != null && bridge != null && event.getAction() != KeyEvent.ACTION_MULTIPLE) {
            sendKey(key, event.getAction() == KeyEvent.ACTION_UP, event.getRepeatCount() > 0);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
