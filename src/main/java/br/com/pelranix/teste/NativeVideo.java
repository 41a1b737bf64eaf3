/*
 * Shows one of two bundled videos in a native TextureView placed over the web view, at coordinates
 * the web page sends. JavaScript calls open with an id, then command, layout and close with the
 * same id. Each call runs on the UI thread against the single active Session, and calls with a
 * stale id resolve without effect. A Session owns its overlay views, MediaPlayer and Surface:
 * prepare starts once the texture's surface exists, and apply matches the player to the wanted,
 * visible, foreground and failed flags. State reaches JavaScript through "state" listener events,
 * sent every 500 ms while playing.
 */
package br.com.pelranix.teste;

import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeVideo")
public class NativeVideo extends Plugin {
    /**
     * Main-looper handler for the progress and slow-load runnables; handleOnDestroy clears
     * everything still pending on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The only live session: open replaces it, close and handleOnDestroy clear it, and emit,
     * prepare and fail ignore any session that is no longer this one.
     */
    private Session active;
    private boolean foreground = true;

    /**
     * NaN and infinities collapse to min, so clamp(NaN, 0, 1) is 0 and clamp(3, 0, 1) is 1.
     */
    private static double clamp(double value, double min, double max) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return min;
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Before preparation, time reports the stored seekMs and duration 0; positions go out in
     * seconds, so 1500 ms becomes 1.5.
     */
    private void emit(Session session, String event, String message) {
        if (session.released || active != session) return;
        JSObject data = new JSObject();
        data.put("id", session.id);
        data.put("event", event);
        data.put("message", message);
        data.put("ready", session.prepared);
        data.put("paused", !session.wanted);
        int position = session.seekMs;
        int duration = 0;
        if (session.prepared && session.player != null) {
            try {
                position = session.player.getCurrentPosition();
                duration = session.player.getDuration();
            } catch (IllegalStateException ignored) { }
        }
        data.put("time", position / 1000.0);
        data.put("duration", duration / 1000.0);
        notifyListeners("state", data);
    }

    @PluginMethod
    public void open(PluginCall call) {
        String path = call.getString("path", "");
        String id = call.getString("id", "");
        // The path must equal one of these two asset paths exactly and the id must be non-empty,
        // or the call is rejected before any view is made.
        if ((!path.equals("assets/gallery/cirurgia-faco-720p.mp4")
                && !path.equals("assets/gallery/cirurgia-pterigio-720p.mp4"))
                || id.isEmpty()) {
            call.reject("Vídeo não permitido.");
            return;
        }
        // Views are built on the UI thread, and the previous session is released first so only one
        // overlay exists. The call resolves at once; readiness arrives later as a "ready" event.
        getActivity().runOnUiThread(() -> {
            if (active != null) active.release();
            active = new Session(id, path, call);
            // If the surface is not ready yet, onSurfaceTextureAvailable calls prepare later.
            if (active.texture.isAvailable()) {
                active.prepare(active.texture.getSurfaceTexture());
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void command(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            Session session = active;
            // A command for a different id resolves without an error, so late calls from a closed
            // player do nothing.
            if (session == null || !session.id.equals(call.getString("id"))) {
                call.resolve();
                return;
            }
            String action = call.getString("action", "");
            try {
                // Play and pause only record intent; apply below starts or pauses the player.
                if (action.equals("play")) session.wanted = true;
                else if (action.equals("pause")) session.wanted = false;
                else if (action.equals("seek")) {
                    // A time of 2.5 becomes 2500 ms. It is stored even before preparation so the
                    // prepared listener can seek there.
                    session.seekMs = (int) (clamp(call.getDouble("time", 0d), 0, 86400) * 1000);
                    if (session.prepared && session.player != null) session.player.seekTo(session.seekMs);
                } else if (action.equals("volume")) {
                    session.volume = (float) clamp(call.getDouble("volume", 1d), 0, 1);
                } else {
                    call.reject("Comando inválido.");
                    return;
                }
                // apply runs before emit so the reported paused flag and position reflect the
                // command.
                session.apply();
                emit(session, "state", "");
                call.resolve();
            } catch (IllegalStateException error) {
                session.fail("Estado do reprodutor inválido.");
                call.reject("Não foi possível executar o comando de vídeo.");
            }
        });
    }

    @PluginMethod
    public void layout(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            Session session = active;
            if (session != null && session.id.equals(call.getString("id"))) {
                session.updateLayout(call);
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void close(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            Session session = active;
            if (session != null && session.id.equals(call.getString("id"))) {
                session.release();
                active = null;
            }
            call.resolve();
        });
    }

    /**
     * Pause and stop hide the overlay and pause playback through apply; resume shows it again and
     * restarts only if playback is still wanted.
     */
    @Override protected void handleOnPause() {
        foreground = false;
        if (active != null) { active.layout(); active.apply(); }
    }

    @Override protected void handleOnResume() {
        foreground = true;
        if (active != null) { active.layout(); active.apply(); }
    }

    @Override protected void handleOnStop() {
        foreground = false;
        if (active != null) { active.layout(); active.apply(); }
    }

    @Override protected void handleOnDestroy() {
        if (active != null) { active.release(); active = null; }
        handler.removeCallbacksAndMessages(null);
    }

    private final class Session implements TextureView.SurfaceTextureListener {
        final String id;
        final String path;
        final FrameLayout host;
        final TextureView texture;
        final TextView loading;
        final Runnable slow;
        Surface surface;
        MediaPlayer player;
        /**
         * Page coordinates from the web side; viewportWidth is the page's width in the same units,
         * used to scale them to pixels.
         */
        double x, y, width, height, viewportWidth;
        /**
         * wanted is the requested play state, cleared on completion; released and failed are never
         * reset once set.
         */
        boolean wanted, visible, loop, prepared, released, failed;
        float volume;
        /**
         * Position in ms to restore on preparation; onSurfaceTextureDestroyed saves the current
         * position here.
         */
        int seekMs;

        /**
         * Re-posts itself every 500 ms while the player runs and stops when paused or inactive;
         * apply restarts it.
         */
        final Runnable progress = new Runnable() {
            @Override public void run() {
                if (active != Session.this || released) return;
                emit(Session.this, "state", "");
                if (isPlaying()) handler.postDelayed(this, 500);
            }
        };

        Session(String id, String path, PluginCall call) {
            this.id = id;
            this.path = path;
            wanted = Boolean.TRUE.equals(call.getBoolean("autoplay", true));
            visible = Boolean.TRUE.equals(call.getBoolean("visible", true));
            loop = Boolean.TRUE.equals(call.getBoolean("loop", true));
            volume = (float) clamp(call.getDouble("volume", 1d), 0, 1);
            seekMs = (int) (clamp(call.getDouble("time", 0d), 0, 86400) * 1000);

            // The black host holds the video texture and a loading label stacked over it, neither
            // focusable nor clickable.
            host = new FrameLayout(getActivity());
            host.setBackgroundColor(Color.BLACK);
            host.setFocusable(false);
            host.setClickable(false);
            texture = new TextureView(getActivity());
            texture.setFocusable(false);
            texture.setClickable(false);
            host.addView(texture, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER));
            loading = new TextView(getActivity());
            loading.setText("Carregando vídeo…");
            loading.setTextColor(Color.WHITE);
            loading.setTextSize(18);
            loading.setGravity(Gravity.CENTER);
            loading.setFocusable(false);
            loading.setClickable(false);
            host.addView(loading, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // After 12000 ms, if the video is still neither prepared nor failed, the label
            // switches to a slow-load message; preparation or release cancels it.
            slow = () -> {
                if (!released && !prepared && !failed) {
                    loading.setText("O vídeo está demorando para abrir. "
                            + "Use as setas para trocar o conteúdo ou Voltar para sair.");
                }
            };
            texture.setSurfaceTextureListener(this);

            ViewGroup content = getActivity().findViewById(android.R.id.content);
            // Added at 1x1 px; updateLayout then sets the real size and position.
            content.addView(host, new FrameLayout.LayoutParams(1, 1));
            updateLayout(call);
            handler.postDelayed(slow, 12000);
        }

        /**
         * Keys missing from the call keep their current values, so a call carrying only "visible"
         * just shows or hides the overlay.
         */
        void updateLayout(PluginCall call) {
            x = call.getDouble("x", x);
            y = call.getDouble("y", y);
            width = call.getDouble("width", width);
            height = call.getDouble("height", height);
            viewportWidth = call.getDouble("viewportWidth", viewportWidth);
            visible = Boolean.TRUE.equals(call.getBoolean("visible", visible));
            layout();
            apply();
        }

        void layout() {
            if (released) return;
            View web = getBridge().getWebView();
            int[] webXy = new int[2];
            int[] parentXy = new int[2];
            web.getLocationOnScreen(webXy);
            ((View) host.getParent()).getLocationOnScreen(parentXy);
            // Converts web viewport coordinates into pixels relative to the host's parent.
            double scale = viewportWidth > 0 ? web.getWidth() / viewportWidth : 1;
            int w = Math.max(1, (int) Math.round(width * scale));
            int h = Math.max(1, (int) Math.round(height * scale));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
            params.leftMargin = webXy[0] - parentXy[0] + (int) Math.round(x * scale);
            params.topMargin = webXy[1] - parentXy[1] + (int) Math.round(y * scale);
            host.setLayoutParams(params);
            // The host stays GONE while hidden, in the background or after a failure.
            host.setVisibility(visible && foreground && !failed ? View.VISIBLE : View.GONE);
            fit();
        }

        boolean isPlaying() {
            try { return prepared && player != null && player.isPlaying(); }
            catch (IllegalStateException error) { return false; }
        }

        void apply() {
            // Does nothing until prepared, so the prepared listener calls it again to act on the
            // stored flags.
            if (released || !prepared || player == null) return;
            try {
                player.setVolume(volume, volume);
                if (wanted && visible && foreground && !failed) {
                    if (!player.isPlaying()) player.start();
                    // Removing before posting keeps only one progress chain running.
                    handler.removeCallbacks(progress);
                    handler.postDelayed(progress, 500);
                } else {
                    if (player.isPlaying()) player.pause();
                    handler.removeCallbacks(progress);
                }
            } catch (IllegalStateException error) {
                fail("Estado do reprodutor inválido.");
            }
        }

        /**
         * Letterboxes the video inside the host: a 960x600 host and a 1280x720 video give scale
         * min(0.75, 0.833) = 0.75, so a 960x540 texture centered on the black host.
         */
        void fit() {
            if (!prepared || player == null || released) return;
            int videoWidth = player.getVideoWidth();
            int videoHeight = player.getVideoHeight();
            if (videoWidth <= 0 || videoHeight <= 0) return;
            // Uses the layout params set by layout, not the measured size, so the fit is correct
            // before the next layout pass.
            int hostWidth = host.getLayoutParams().width;
            int hostHeight = host.getLayoutParams().height;
            double scale = Math.min(hostWidth / (double) videoWidth, hostHeight / (double) videoHeight);
            int displayedWidth = Math.max(1, (int) (videoWidth * scale));
            int displayedHeight = Math.max(1, (int) (videoHeight * scale));
            texture.setLayoutParams(new FrameLayout.LayoutParams(
                    displayedWidth, displayedHeight, Gravity.CENTER));
        }

        void prepare(SurfaceTexture source) {
            // Runs at most once per player. Because releasePlayer nulls the player, a surface that
            // comes back after destruction prepares a new player from seekMs.
            if (released || failed || player != null || active != this) return;
            try {
                surface = new Surface(source);
                player = new MediaPlayer();
                player.setSurface(surface);
                player.setLooping(loop);
                player.setOnPreparedListener(mp -> {
                    // Ignores a preparation that finishes after the session failed, was released
                    // or was replaced.
                    if (released || failed || active != this) return;
                    prepared = true;
                    loading.setVisibility(View.GONE);
                    handler.removeCallbacks(slow);
                    if (seekMs > 0) mp.seekTo(seekMs);
                    fit();
                    apply();
                    emit(this, "ready", "");
                });
                player.setOnVideoSizeChangedListener((mp, unusedW, unusedH) -> fit());
                player.setOnSeekCompleteListener(mp -> emit(this, "state", ""));
                player.setOnCompletionListener(mp -> {
                    wanted = false;
                    emit(this, "state", "");
                });
                // Returning true marks the error as handled after fail has released the player.
                player.setOnErrorListener((mp, what, extra) -> {
                    fail("Falha nativa " + what + "/" + extra + ".");
                    return true;
                });
                // Assets are read under the "public/" folder; try-with-resources closes the
                // descriptor once the player has its data source.
                try (AssetFileDescriptor descriptor = getActivity().getAssets()
                        .openFd("public/" + path)) {
                    player.setDataSource(descriptor.getFileDescriptor(),
                            descriptor.getStartOffset(), descriptor.getLength());
                }
                // Preparation is asynchronous; the result comes back through the prepared or error
                // listener.
                player.prepareAsync();
            } catch (Exception error) {
                fail("Não foi possível abrir o vídeo nativo (" + error.getClass().getSimpleName() + ").");
            }
        }

        void fail(String message) {
            // Runs once per session: it hides the host, frees the player and emits a single
            // "error" event; the session stays active but will not prepare again.
            if (released || active != this || failed) return;
            failed = true;
            host.setVisibility(View.GONE);
            releasePlayer();
            emit(this, "error", message);
        }

        /**
         * Can be called repeatedly; the listeners are detached before release so no callback
         * reaches a freed player, and the views are kept.
         */
        void releasePlayer() {
            handler.removeCallbacks(progress);
            handler.removeCallbacks(slow);
            prepared = false;
            if (player != null) {
                player.setOnErrorListener(null);
                player.setOnPreparedListener(null);
                player.release();
                player = null;
            }
            if (surface != null) { surface.release(); surface = null; }
        }

        /**
         * Final teardown: the released flag blocks every later callback, and the host leaves the
         * activity's content view.
         */
        void release() {
            released = true;
            releasePlayer();
            if (host.getParent() instanceof ViewGroup) {
                ((ViewGroup) host.getParent()).removeView(host);
            }
        }

        @Override public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            prepare(surfaceTexture);
        }
        @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {}
        /**
         * Saves the position so a new surface resumes there; returning true lets the TextureView
         * free the SurfaceTexture itself.
         */
        @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            if (prepared && player != null) {
                try { seekMs = player.getCurrentPosition(); } catch (IllegalStateException ignored) { }
            }
            releasePlayer();
            return true;
        }
        @Override public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}
    }
}
