package br.com.pelranix.teste;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicensingTest {
    private static JSONObject status(Host host) throws Exception {
        return Host.answer(host.call("Licensing", "status", "{}")).getJSONObject("data");
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("licensing-local-test-v1", Context.MODE_PRIVATE);
    }

    @Test
    public void statusOfAnUnlicensedDevice() throws Exception {
        JSONObject status = status(new Host());
        assertFalse(status.getBoolean("licensed"));
        assertEquals(0, status.getLong("remainingMs"));
        assertEquals(0, status.getLong("blockMs"));
        assertEquals(0, status.getLong("demoMs"));
        assertEquals("", status.getString("activationId"));
        assertEquals("http://127.0.0.1:47321", status.getString("server"));
        assertEquals("Demonstração", status.getString("reason"));
    }

    @Test
    public void examTimeIsDemoThenABlockThenDemoAgain() throws Exception {
        Host host = new Host();
        host.call("Licensing", "presentation", "{\"exam\":true}");
        host.waitMs(299_000);
        assertEquals(299_000, status(host).getLong("demoMs"));
        host.waitMs(1_000);
        assertEquals(15_000, status(host).getLong("blockMs"));
        assertEquals(0, status(host).getLong("demoMs"));
        host.waitMs(15_000);
        assertEquals(0, status(host).getLong("blockMs"));
        host.waitMs(5_000);
        assertEquals(5_000, status(host).getLong("demoMs"));
        host.call("Licensing", "presentation", "{\"exam\":false}");
        host.waitMs(60_000);
        assertEquals(5_000, status(host).getLong("demoMs"));
    }

    @Test
    public void onlyTheShippedServerIsAccepted() throws Exception {
        Host host = new Host();
        assertTrue(Host.answer(host.call("Licensing", "configure", "{\"server\":\"http://127.0.0.1:47321\"}")).getBoolean("success"));
        assertEquals("O endereço do servidor é definido pelo aplicativo",
            Host.error(host.call("Licensing", "configure", "{\"server\":\"http://127.0.0.1:8080\"}")));
    }

    @Test
    public void connectReachesTheServerAndPassesOnItsRefusal() throws Exception {
        Host host = new Host();
        for (String operation : new String[] { "start", "poll", "validate", "deactivate" }) {
            assertEquals(operation, "Licenciamento indisponível: o servidor recusou a solicitação",
                Host.error(host.call("Licensing", "connect", "{\"operation\":\"" + operation + "\",\"code\":\"1234\"}")));
        }
        assertEquals(4, prefs().getLong("request-counter", 0));
        assertEquals("Operação inválida", Host.error(host.call("Licensing", "connect", "{\"operation\":\"confirm\"}")));
        assertFalse(status(host).getBoolean("licensed"));
    }

    @Test
    public void theLedgerSurvivesARestartAndEditsAreNotTrusted() throws Exception {
        Host host = new Host();
        host.call("Licensing", "presentation", "{\"exam\":true}");
        host.waitMs(300_000);
        host.waitMs(5_000);
        host.restart();
        JSONObject status = status(host);
        assertEquals(10_000, status.getLong("blockMs"), 100);
        assertEquals("Demonstração", status.getString("reason"));

        // Edited while the app is paused, after it last saved.
        host.controller.pause();
        String ledger = prefs().getString("ledger", "");
        prefs().edit().putString("ledger", ledger.replaceFirst("\"block\":\\d+", "\"block\":0")).commit();
        host.restart();
        status = status(host);
        assertEquals("Dados locais inválidos; valide novamente", status.getString("reason"));
        assertEquals(0, status.getLong("blockMs"));
    }

    @Test
    public void offlineBudgetSpendsTheReserveFirstThenRefillsAndCheckpoints() {
        List<long[]> saved = new ArrayList<>();
        OfflineBudget.Checkpoint checkpoint = (remaining, reserve) -> saved.add(new long[] { remaining, reserve });
        assertArrayEquals(new long[] { 100_000, 1_000 }, OfflineBudget.consume(100_000, 3_000, 2_000, checkpoint));
        assertTrue(saved.isEmpty());
        assertArrayEquals(new long[] { 88_000, 10_000 }, OfflineBudget.consume(100_000, 3_000, 5_000, checkpoint));
        assertArrayEquals(new long[] { 88_000, 10_000 }, saved.get(0));
        assertArrayEquals(new long[] { 0, 4_000 }, OfflineBudget.consume(5_000, 0, 1_000, (remaining, reserve) -> { }));
    }
}
