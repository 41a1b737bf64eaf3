/*
 * Runs a Capacitor plugin that keeps a device-bound license with a limited offline time budget,
 * and falls back to a timed demo mode when no license is held. On load it creates an EC signing
 * key pair and an HMAC key in the Android Keystore, and derives a device id. It also reads the
 * server URL and the RSA issuer key from a bundled asset. It restores the saved ledger only when
 * that ledger's HMAC matches. A main-thread timer calls tick every second: tick draws the budget
 * down through OfflineBudget while the app is in the foreground, or advances the demo and block
 * counters when unlicensed. connect sends signed requests on a single-thread executor, checks the
 * RSA-signed replies, and hands them to accept, which installs or revokes a certificate. State
 * changes synchronize on the plugin instance, and save persists them.
 */
package br.com.pelranix.teste;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;

import org.json.JSONObject;

/**
 * The fields are shared by the main-thread timer, the plugin-method threads and the network
 * executor, so every read-modify-write of them happens while holding this instance's monitor.
 */
@CapacitorPlugin(name = "Licensing")
public class Licensing extends Plugin {
    /**
     * 100 × 60 × 60 × 1000 = 360,000,000 ms, which is 100 hours. A restored budget is clamped to
     * this value, and a certificate is accepted only if its offlineMs equals it exactly.
     */
    private static final long HOURS = 100 * 60 * 60 * 1000L;
    /**
     * 5 × 60 × 1000 = 300,000 ms of unlicensed exam time before a block starts.
     */
    private static final long DEMO = 5 * 60 * 1000L;
    /**
     * Length of the pause after the demo time is used up; a restored block is clamped to it.
     */
    private static final long BLOCK = 15_000L;
    private static final long RESERVE = 10_000L;

    private SharedPreferences prefs;
    private KeyStore store;
    private PublicKey issuer;
    /**
     * Both server fields take the asset's value on load; configure compares callers against
     * configuredServer, and request builds URLs from server.
     */
    private String publicKey, deviceId, product = "VisuCharts", configuredServer, server;
    /**
     * reason is reported by status only while not licensed.
     */
    private String activationId = "", token = "", reason = "Demonstração";
    /**
     * The budget is remaining plus reserve, where reserve is the slice OfflineBudget has already
     * set aside. lastTick holds the elapsedRealtime of the previous tick, and lastSave drives the
     * periodic save while unlicensed.
     */
    private long remaining = 0, reserve = 0, lastTick = 0, demo = 0, block = 0, lastSave = 0;
    /**
     * While foreground is false, tick charges no time. exam is set by presentation and is the only
     * condition under which demo time accrues.
     */
    private boolean foreground = true, exam = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread runs connect calls one at a time, so request counters and the
     * deactivate/confirm pair don't interleave.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * The timer re-posts itself after every tick, so it runs about once a second until
     * handleOnDestroy removes it.
     */
    private final Runnable timer = new Runnable() {
        @Override
        public void run() {
            synchronized (Licensing.this) {
                tick();
            }
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Reads the stream to its end in 8 KB chunks and closes it, even when reading fails.
     */
    private static byte[] read(InputStream input) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = source.read(buffer)) != -1) output.write(buffer, 0, count);
            return output.toByteArray();
        }
    }

    private static byte[] bytes(String value) { return value.getBytes(StandardCharsets.UTF_8); }
    private static String b64(byte[] value) { return Base64.encodeToString(value, Base64.NO_WRAP); }
    private static byte[] decode(String value) { return Base64.decode(value, Base64.DEFAULT); }

    /**
     * Returns SHA-256 as 64 lowercase hex characters; the `& 255` keeps negative bytes from being
     * sign-extended.
     */
    private static String sha(String value) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes(value));
        StringBuilder result = new StringBuilder();
        for (byte item : hash) result.append(String.format("%02x", item & 255));
        return result.toString();
    }

    @Override
    public void load() {
        try {
            prefs = getContext().getSharedPreferences("licensing-local-test-v1", Context.MODE_PRIVATE);
            store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            // The EC key pair is created only once per alias; later loads reuse it. Its private
            // key signs requests, and its public key identifies the device to the server.
            if (!store.containsAlias("optotipo-device-test")) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
                generator.initialize(new KeyGenParameterSpec.Builder("optotipo-device-test", KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setDigests(KeyProperties.DIGEST_SHA256).build());
                generator.generateKeyPair();
            }
            // This HMAC key authenticates the stored ledger, so edits made outside this code fail
            // the check on the next load.
            if (!store.containsAlias("optotipo-ledger-test")) {
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder("optotipo-ledger-test", KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY).build());
                generator.generateKey();
            }
            // The base64 X.509 encoding of the device public key is sent in each envelope and
            // hashed for the deviceKeyHash check.
            publicKey = b64(store.getCertificate("optotipo-device-test").getPublicKey().getEncoded());
            // The device id is the SHA-256 hex of the ANDROID_ID joined with a fixed suffix, so it
            // is stable for this app on this device.
            deviceId = sha(Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID) + "|PelraNix-local-test");

            // The asset must contain server and publicKey; if either is missing, getString throws
            // and the catch below leaves the plugin unlicensed.
            String fingerprintText = new String(read(getContext().getAssets().open("public/license-public.json")), StandardCharsets.UTF_8);
            JSONObject fingerprint = new JSONObject(fingerprintText);
            server = configuredServer = fingerprint.getString("server");
            product = fingerprint.optString("product", "VisuCharts");
            // Strips the PEM armor and all whitespace, leaving only base64 DER for
            // X509EncodedKeySpec.
            String der = fingerprint.getString("publicKey")
                .replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "")
                .replaceAll("\\s", "");
            issuer = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decode(der)));

            String ledger = prefs.getString("ledger", "");
            String mac = prefs.getString("mac", "");
            // isEqual compares the MACs in constant time. An empty ledger restores nothing; a
            // ledger whose MAC does not match keeps the defaults and only changes reason.
            if (!ledger.isEmpty() && MessageDigest.isEqual(decode(mac), decode(mac(ledger)))) {
                JSONObject saved = new JSONObject(ledger);
                activationId = saved.optString("activationId", "");
                token = saved.optString("token", "");
                // Restored values are clamped: remaining to 0..HOURS, block to 0..BLOCK, and demo
                // to at least 0. For example, a saved remaining of 500,000,000 becomes
                // 360,000,000.
                remaining = Math.max(0, Math.min(HOURS, saved.optLong("remaining")));
                demo = Math.max(0, saved.optLong("demo"));
                block = Math.max(0, Math.min(BLOCK, saved.optLong("block")));
                // A stored token is verified again on every load. If verification fails, the
                // exception reaches the catch block, which drops the license.
                if (!token.isEmpty()) {
                    JSONObject checked = verifyCertificate(new JSONObject(token));
                    activationId = checked.getString("activationId");
                }
            } else if (!ledger.isEmpty()) {
                reason = "Dados locais inválidos; valide novamente";
            }
            // lastTick is reset here so the time the process was not running is never charged.
            lastTick = SystemClock.elapsedRealtime();
            // This rewrites the ledger with the clamped values and a fresh MAC, replacing an
            // invalid ledger with the defaults.
            save();
            handler.post(timer);
        } catch (Exception e) {
            reason = "Não foi possível carregar a licença: " + e.getMessage();
            token = "";
            activationId = "";
            remaining = 0;
            lastTick = SystemClock.elapsedRealtime();
            handler.post(timer);
        }
    }

    /**
     * Computes HMAC-SHA256 of the UTF-8 text with the Keystore ledger key and returns it as
     * base64.
     */
    private String mac(String message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(store.getKey("optotipo-ledger-test", null));
        return b64(mac.doFinal(bytes(message)));
    }

    /**
     * Writes the ledger and its MAC together with commit, which is synchronous. reserve is not
     * stored, so after a restart only remaining is restored. If writing fails, the in-memory
     * license is dropped.
     */
    private synchronized void save() {
        if (prefs == null) return;
        try {
            JSONObject data = new JSONObject();
            data.put("token", token);
            data.put("activationId", activationId);
            data.put("remaining", remaining);
            data.put("demo", demo);
            data.put("block", block);
            String text = data.toString();
            prefs.edit().putString("ledger", text).putString("mac", mac(text)).commit();
            lastSave = SystemClock.elapsedRealtime();
        } catch (Exception e) {
            token = "";
            remaining = 0;
            reserve = 0;
            reason = "Falha no armazenamento da licença";
        }
    }

    /**
     * Verifies the RSA signature over the payload text exactly as received. It then decodes that
     * text as base64 JSON and checks product, device key hash, device id, offlineMs == HOURS and
     * majorVersion == 1. A missing field throws JSONException.
     */
    private JSONObject verifyCertificate(JSONObject certificate) throws Exception {
        String payloadText = certificate.getString("payload");
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(issuer);
        verifier.update(bytes(payloadText));
        if (!verifier.verify(decode(certificate.getString("signature")))) throw new SecurityException("Assinatura da licença inválida");
        JSONObject payload = new JSONObject(new String(decode(payloadText), StandardCharsets.UTF_8));
        if (!payload.getString("product").equals(product) || !payload.getString("deviceKeyHash").equals(sha(publicKey)) ||
            !payload.getString("deviceId").equals(deviceId) || payload.getLong("offlineMs") != HOURS || payload.getInt("majorVersion") != 1)
            throw new SecurityException("Licença não pertence a este aparelho");
        return payload;
    }

    /**
     * Licensed means a certificate is held and some budget is left in remaining or reserve.
     */
    private boolean licensed() { return !token.isEmpty() && remaining + reserve > 0; }

    private synchronized void tick() {
        long now = SystemClock.elapsedRealtime();
        // Elapsed time is clamped to zero or more. lastTick advances even in the background, so
        // paused time is never charged later.
        long elapsed = Math.max(0, now - lastTick);
        lastTick = now;
        if (!foreground) return;
        if (licensed()) {
            // consume may call the checkpoint, which assigns the fields and saves before
            // returning; the assignments after it store the same values.
            long[] next = OfflineBudget.consume(remaining, reserve, elapsed, (availableTime, reserveTime) -> {
                remaining = availableTime;
                reserve = reserveTime;
                save();
            });
            remaining = next[0];
            reserve = next[1];
            // The ledger is saved once, at the moment the budget runs out.
            if (!licensed()) { reason = "Saldo offline esgotado"; save(); }
        } else {
            // When unlicensed, a running block counts down first, and demo time grows only while
            // exam is set and no block is running. Example: demo 299,000 plus elapsed 1,000
            // reaches 300,000, so demo resets to 0 and block becomes 15,000.
            if (block > 0) {
                block = Math.max(0, block - elapsed);
                if (block == 0) save();
            } else if (exam) {
                demo += elapsed;
                if (demo >= DEMO) {
                    demo = 0;
                    block = BLOCK;
                    save();
                }
            }
            // Saves at least every 10 seconds while unlicensed, so demo and block progress survive
            // the process being killed.
            if (now - lastSave >= 10_000) save();
        }
    }

    @Override
    protected synchronized void handleOnPause() {
        tick();
        foreground = false;
        remaining += reserve;
        reserve = 0;
        save();
    }

    @Override
    protected synchronized void handleOnResume() {
        foreground = true;
        lastTick = SystemClock.elapsedRealtime();
        tick();
    }

    @Override
    protected void handleOnDestroy() {
        handler.removeCallbacks(timer);
        network.shutdownNow();
    }

    @PluginMethod
    public synchronized void status(PluginCall call) {
        tick();
        JSObject result = new JSObject();
        result.put("licensed", licensed());
        result.put("remainingMs", remaining + reserve);
        result.put("blockMs", block);
        result.put("demoMs", demo);
        result.put("activationId", activationId);
        result.put("server", server);
        result.put("reason", licensed() ? "Licença vitalícia de teste" : reason);
        call.resolve(result);
    }

    @PluginMethod
    public synchronized void presentation(PluginCall call) {
        tick();
        exam = Boolean.TRUE.equals(call.getBoolean("exam", false));
        if (!exam) save();
        call.resolve();
    }

    @PluginMethod
    public synchronized void configure(PluginCall call) {
        if (!configuredServer.equals(call.getString("server", ""))) {
            call.reject("O endereço do servidor é definido pelo aplicativo");
        } else {
            call.resolve();
        }
    }

    /**
     * Builds the request payload from the operation, a counter, a random nonce and device details,
     * then merges the body keys into it; a body key with the same name overwrites the base value.
     * The counter is committed before anything is sent, and the call fails if that commit fails.
     */
    private JSONObject request(String operation, JSONObject body) throws Exception {
        JSONObject payload = new JSONObject();
        payload.put("operation", operation);
        long counter = prefs.getLong("request-counter", 0) + 1;
        if (!prefs.edit().putLong("request-counter", counter).commit()) throw new Exception("Não foi possível guardar a solicitação");
        payload.put("counter", counter);
        payload.put("nonce", UUID.randomUUID().toString());
        payload.put("deviceId", deviceId);
        payload.put("platform", "Android / Android TV");
        payload.put("name", Build.MANUFACTURER + " " + Build.MODEL);
        if (body != null) {
            Iterator<String> keys = body.keys();
            while (keys.hasNext()) { String key = keys.next(); payload.put(key, body.get(key)); }
        }
        String payloadText = payload.toString();
        // The payload text is signed with the device's ECDSA key. The envelope carries that exact
        // text, the signature and the public key.
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign((PrivateKey) store.getKey("optotipo-device-test", null));
        signer.update(bytes(payloadText));
        JSONObject envelope = new JSONObject();
        envelope.put("payload", payloadText);
        envelope.put("signature", b64(signer.sign()));
        envelope.put("publicKey", publicKey);
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "/api/device/" + operation).openConnection();
        // Redirects are not followed; connecting may take up to 5 s and each read up to 10 s.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);

        try {
            connection.getOutputStream().write(bytes(envelope.toString()));
            int code = connection.getResponseCode();
            // For status 400 and above, the error stream is read and its "error" text is rethrown.
            InputStream stream = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (stream == null) throw new Exception("Servidor indisponível");
            String text = new String(read(stream), StandardCharsets.UTF_8);
            JSONObject response = new JSONObject(text);
            if (code >= 400) throw new Exception(response.optString("error", "Falha na validação"));
            // The reply must be signed by the issuer RSA key, and it must echo this request's
            // nonce. Only the inner "result" object is returned.
            String responsePayload = response.getString("payload");
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(issuer);
            verifier.update(bytes(responsePayload));
            if (!verifier.verify(decode(response.getString("signature")))) throw new SecurityException("Resposta do servidor inválida");
            JSONObject result = new JSONObject(new String(decode(responsePayload), StandardCharsets.UTF_8));
            if (!result.getString("nonce").equals(payload.getString("nonce"))) throw new SecurityException("Resposta antiga ou repetida");
            return result.getJSONObject("result");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A certificate is verified, then installed with a full HOURS budget, and demo and block are
     * reset. When the reply is also marked revoked, that runs afterwards and clears the license
     * again.
     */
    private synchronized void accept(JSONObject result) throws Exception {
        if (result.has("certificate")) {
            JSONObject certificate = result.getJSONObject("certificate");
            JSONObject payload = verifyCertificate(certificate);
            token = certificate.toString();
            activationId = payload.getString("activationId");
            remaining = HOURS;
            reserve = 0;
            demo = 0;
            block = 0;
            reason = "Licença vitalícia de teste";
            lastTick = SystemClock.elapsedRealtime();
            save();
        }
        if (result.optBoolean("revoked")) {
            clearLicense();
            activationId = "";
            save();
        }
    }

    /**
     * Demo and block counters are reset only if a certificate was actually held, so clearing while
     * unlicensed keeps the demo limits in place.
     */
    private synchronized void clearLicense() {
        boolean hadCertificate = !token.isEmpty();
        token = "";
        remaining = 0;
        reserve = 0;
        if (hadCertificate) { demo = 0; block = 0; }
        reason = "Demonstração";
        save();
    }

    @PluginMethod
    public void connect(PluginCall call) {
        network.execute(() -> {
            try {
                String operation = call.getString("operation", "validate");
                // Only these four operations may be sent; "confirm" is sent only internally, after
                // a deactivate.
                if (!Arrays.asList("start", "poll", "validate", "deactivate").contains(operation)) throw new Exception("Operação inválida");
                JSONObject body = new JSONObject();
                synchronized (Licensing.this) {
                    tick();
                    if (!activationId.isEmpty()) body.put("activationId", activationId);
                }
                if (operation.equals("poll")) body.put("code", call.getString("code", ""));
                JSONObject result = request(operation, body);
                // If the server asks for deactivation, the license is cleared locally first. A
                // confirm request then carries the activation id, and the confirm reply is what
                // reaches accept and the caller.
                if (result.optBoolean("deactivate")) {
                    String id;
                    synchronized (Licensing.this) {
                        activationId = result.optString("activationId", activationId);
                        id = activationId;
                        clearLicense();
                    }
                    JSONObject confirmation = new JSONObject();
                    confirmation.put("activationId", id);
                    result = request("confirm", confirmation);
                }
                accept(result);
                call.resolve(new JSObject(result.toString()));
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        });
    }
}
