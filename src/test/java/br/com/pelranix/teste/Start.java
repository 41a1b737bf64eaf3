package br.com.pelranix.teste;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: runs MainActivity under Robolectric and plays the file named by -Dplay, one
 * JSON line each: a plug-in call ({"pluginId", "methodName", "options"}), {"keyCode": N},
 * {"back": true}, {"waitMs": N} or {"restart": true}. Each line is echoed after "> ", then every
 * piece of JavaScript that the app hands to the WebView is printed in order.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void play() throws Exception {
        String file = System.getProperty("play", "");
        if (file.isEmpty()) throw new IllegalArgumentException("Name the input file with -Dplay=FILE");
        RecordingWebView.print = true;
        Host host = new Host();
        for (String line : Files.readAllLines(Path.of(file))) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            JSONObject step = new JSONObject(line);
            if (step.has("keyCode")) host.key(step.getInt("keyCode"));
            else if (step.optBoolean("back")) host.back();
            else if (step.has("waitMs")) host.waitMs(step.getLong("waitMs"));
            else if (step.optBoolean("restart")) host.restart();
            else host.call(step);
        }
    }
}
