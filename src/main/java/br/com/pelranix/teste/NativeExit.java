/*
 * Gives the web layer the screen's density figures, whether the device is in television UI mode,
 * and a way to close the app.
 */
package br.com.pelranix.teste;

import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeExit")
public class NativeExit extends Plugin {
    @PluginMethod
    public void displayMetrics(PluginCall call) {
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        JSObject result = new JSObject();
        result.put("xdpi", metrics.xdpi);
        result.put("ydpi", metrics.ydpi);
        result.put("densityDpi", metrics.densityDpi);
        // The television flag masks the type bits of uiMode and compares them with the television
        // type.
        result.put("television", (getActivity().getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION);
        call.resolve(result);
    }

    @PluginMethod
    public void exit(PluginCall call) {
        // Resolve the call, then finish the Activity and remove its task.
        getActivity().runOnUiThread(() -> {
            call.resolve();
            getActivity().finishAndRemoveTask();
        });
    }
}
