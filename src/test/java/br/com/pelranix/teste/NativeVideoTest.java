package br.com.pelranix.teste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class NativeVideoTest {
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** Starts the app with a "state" listener and opens a video as the page does. */
    private Host open(String path) throws Exception {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Host host = new Host();
        host.call("NativeVideo", "addListener", "{\"eventName\":\"state\"}");
        assertTrue(Host.answer(host.call("NativeVideo", "open", "{\"path\":\"" + path + "\",\"id\":\"v1\"}")).getBoolean("success"));
        return host;
    }

    private static List<JSONObject> events() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (String script : RecordingWebView.scripts) {
            JSONObject answer = Host.answer(script);
            if (answer.getString("methodName").equals("addListener")) events.add(answer.getJSONObject("data"));
        }
        return events;
    }

    private static View overlay(Host host) {
        ViewGroup content = host.activity().findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildAt(0) instanceof TextureView) return child;
        }
        return null;
    }

    private String command(Host host, String options) throws Exception {
        return host.call("NativeVideo", "command", "{\"id\":\"v1\"," + options + "}");
    }

    @Test
    public void opensBothGalleryVideosAndRefusesAnyOther() throws Exception {
        for (String video : new String[] { "cirurgia-faco-720p.mp4", "cirurgia-pterigio-720p.mp4" }) {
            Host host = open("assets/gallery/" + video);
            assertEquals(View.VISIBLE, overlay(host).getVisibility());
            host.waitMs(500);
            List<JSONObject> events = events();
            assertEquals("ready", events.get(0).getString("event"));
            assertEquals(2.0, events.get(0).getDouble("duration"), 0);
            assertEquals("state", events.get(1).getString("event"));
            assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
        }
        Host host = new Host();
        assertEquals("Vídeo não permitido.",
            Host.error(host.call("NativeVideo", "open", "{\"path\":\"assets/gallery/other.mp4\",\"id\":\"v2\"}")));
        assertNull(overlay(host));
    }

    @Test
    public void commandsPlayPauseSeekAndVolume() throws Exception {
        Host host = open("assets/gallery/cirurgia-faco-720p.mp4");
        ShadowMediaPlayer player = players.get(0);
        command(host, "\"action\":\"pause\"");
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        command(host, "\"action\":\"seek\",\"time\":1.5");
        assertEquals(1500, player.getCurrentPositionRaw());
        command(host, "\"action\":\"volume\",\"volume\":0.25");
        assertEquals(0.25f, player.getLeftVolume(), 0);
        command(host, "\"action\":\"play\"");
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        List<JSONObject> events = events();
        JSONObject last = events.get(events.size() - 1);
        assertFalse(last.getBoolean("paused"));
        assertEquals(1.5, last.getDouble("time"), 0);
        assertEquals("Comando inválido.", Host.error(command(host, "\"action\":\"rewind\"")));
    }

    @Test
    public void layoutPlacesShowsAndHidesTheOverlay() throws Exception {
        Host host = open("assets/gallery/cirurgia-faco-720p.mp4");
        double scale = host.activity().getBridge().getWebView().getWidth() / 100.0;
        host.call("NativeVideo", "layout", "{\"id\":\"v1\",\"x\":10,\"y\":20,\"width\":50,\"height\":30,\"viewportWidth\":100,\"visible\":true}");
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlay(host).getLayoutParams();
        assertEquals(Math.round(50 * scale), params.width);
        assertEquals(Math.round(30 * scale), params.height);
        assertEquals(Math.round(10 * scale), params.leftMargin);
        assertEquals(Math.round(20 * scale), params.topMargin);
        assertEquals(View.VISIBLE, overlay(host).getVisibility());
        host.call("NativeVideo", "layout", "{\"id\":\"v1\",\"visible\":false}");
        assertEquals(View.GONE, overlay(host).getVisibility());
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
    }

    @Test
    public void closeRemovesTheOverlayAndReleasesThePlayer() throws Exception {
        Host host = open("assets/gallery/cirurgia-faco-720p.mp4");
        host.call("NativeVideo", "close", "{\"id\":\"v1\"}");
        assertNull(overlay(host));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void pausingTheActivityPausesPlaybackAndResumingResumesIt() throws Exception {
        Host host = open("assets/gallery/cirurgia-faco-720p.mp4");
        host.controller.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
        assertEquals(View.GONE, overlay(host).getVisibility());
        host.controller.resume();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(View.VISIBLE, overlay(host).getVisibility());
    }
}
