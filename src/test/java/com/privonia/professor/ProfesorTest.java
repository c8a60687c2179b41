/*
 * Robolectric tests drive MainActivity and the Bridge object it registers on its WebView, against
 * one local HttpServer that acts as both a classroom agent and the update server. Each test starts
 * the activity through iniciar(), then sends fake agent beacons over UDP to Discovery.PORT until
 * bridge.agents() lists the agent. Every request the app makes is queued as "METHOD uri body", and
 * tests read these in order with siguiente(). The server thread reads version and apk while tests
 * change them, so both are volatile.
 */
package com.privonia.professor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HexFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Pruebas de los trabajos del profesor: arranque, agentes, WOL y actualización. */
@RunWith(RobolectricTestRunner.class)
public class ProfesorTest {
    /**
     * Filled only by the server thread and drained in order by siguiente(), so an unexpected
     * request would shift every later assertion.
     */
    private final BlockingQueue<String> recibidos = new LinkedBlockingQueue<>();
    private HttpServer agente;
    private ActivityController<MainActivity> ctl;
    private Bridge bridge;
    private WebView web;
    /**
     * Body served for any URI ending in ".txt".
     */
    private volatile String version = "12";
    /**
     * Body served for any URI ending in ".apk"; it is empty unless a test replaces it.
     */
    private volatile byte[] apk = new byte[0];
    /**
     * Read only inside iniciar(), so a test must change it before starting the activity.
     */
    private String urlUpdate = "http://127.0.0.1:1"; // nadie escucha: sin actualización

    @Before public void arrancar() throws Exception {
        // agente y servidor de actualizaciones falsos: anota "MÉTODO ruta cuerpo"; al chat responde con lo pedido
        agente = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        agente.createContext("/", ex -> {
            String cuerpo = new String(ex.getRequestBody().readAllBytes(), "UTF-8"), ruta = ex.getRequestURI().toString();
            recibidos.add(ex.getRequestMethod() + " " + ruta + " " + cuerpo);
            // Any other URI gets JSON echoing its query: for "/chat?since=5" the body is
            // {"pedido":"since=5"}. With no query the echoed value is the text "null".
            byte[] r = ruta.endsWith(".txt") ? version.getBytes() : ruta.endsWith(".apk") ? apk
                : ("{\"pedido\":\"" + ex.getRequestURI().getQuery() + "\"}").getBytes("UTF-8");
            // The length is sent up front, so exactly r.length bytes must follow.
            ex.sendResponseHeaders(200, r.length);
            try (java.io.OutputStream o = ex.getResponseBody()) { o.write(r); }
        });
        agente.start();
    }

    /**
     * The activity is destroyed before the server stops, and only if a test left it running.
     */
    @After public void parar() { if (ctl != null) ctl.destroy(); agente.stop(0); }

    private String base() { return "http://127.0.0.1:" + agente.getAddress().getPort(); }

    /**
     * Returns null after 5 s with no request, which callers treat as a failure.
     */
    private String siguiente() throws Exception { return recibidos.poll(5, TimeUnit.SECONDS); }

    private static JSONObject buscar(String lista, String id) throws Exception {
        JSONArray a = new JSONArray(lista);
        // Linear scan that returns the first entry whose id matches, or null when none does.
        for (int i = 0; i < a.length(); i++) if (id.equals(a.getJSONObject(i).getString("id"))) return a.getJSONObject(i);
        return null;
    }

    private JSONObject vivo(String id) throws Exception { return buscar(bridge.agents(), id); }

    private void enviar(String json) throws Exception {
        try (DatagramSocket s = new DatagramSocket()) {
            byte[] b = json.getBytes("UTF-8");
            s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), Discovery.PORT));
        }
    }

    /** Envía la baliza del agente hasta que agents() lo muestra con ese nombre y esa ayuda. */
    private JSONObject baliza(String id, String mac, String help, String nombre) throws Exception {
        // Up to 50 rounds of 100 ms, about 5 s in all. The beacon is resent each round because UDP
        // may drop it and a later beacon can change name and help.
        for (int i = 0; i < 50; i++) {
            enviar("{\"app\":\"privonia-monitor\",\"role\":\"agent\",\"id\":\"" + id + "\",\"name\":\"Aula " + id
                + "\",\"port\":" + agente.getAddress().getPort() + ",\"mac\":\"" + mac + "\",\"help\":\"" + help + "\",\"ver\":1}");
            Thread.sleep(100);
            JSONObject a = vivo(id);
            // The name is checked as well as help because a nickname can replace the beacon name,
            // as conocidosConMacYApodos shows.
            if (a != null && nombre.equals(a.getString("name")) && help.equals(a.getString("help"))) return a;
        }
        throw new AssertionError("el agente " + id + " no aparece");
    }

    private MainActivity iniciar() {
        if (ctl != null) ctl.destroy();
        // Set before setup() so the value is already in place while the activity starts.
        System.setProperty("privonia.update.url", urlUpdate);
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        // Assumes the WebView is the first child of the content view.
        web = (WebView) ((ViewGroup) ctl.get().findViewById(android.R.id.content)).getChildAt(0);
        bridge = (Bridge) shadowOf(web).getJavascriptInterface("Bridge");
        return ctl.get();
    }

    @Test public void arranqueCargaDashboardConBridgeYSueltaElLock() throws Exception {
        MainActivity act = iniciar();
        assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // mcLock is private, so reflection reads it to check that the lock is held while the
        // activity lives.
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField("mcLock");
        f.setAccessible(true);
        WifiManager.MulticastLock lock = (WifiManager.MulticastLock) f.get(act);
        assertTrue(lock.isHeld());
        assertEquals("file:///android_asset/dashboard.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(bridge);
        assertTrue(new String(act.getAssets().open("dashboard.html").readAllBytes(), "UTF-8").contains("Bridge.agents()"));
        // Nulling ctl stops parar() from destroying the activity a second time.
        ctl.destroy(); ctl = null;
        assertFalse(lock.isHeld());
    }

    @Test public void agentesVivosConSusDatosEIgnoraOtrasApps() throws Exception {
        iniciar();
        // Both packets must be ignored: the first has the wrong app, the next one the wrong role.
        enviar("{\"app\":\"otra\",\"role\":\"agent\",\"id\":\"x1\"}");
        enviar("{\"app\":\"privonia-monitor\",\"role\":\"teacher\",\"id\":\"x2\"}");
        JSONObject a = baliza("pc1", "aa:bb:cc:dd:ee:01", "ayuda", "Aula pc1");
        assertEquals("127.0.0.1 " + agente.getAddress().getPort() + " aa:bb:cc:dd:ee:01 " + base(),
            a.getString("ip") + " " + a.getInt("port") + " " + a.getString("mac") + " " + a.getString("base"));
        assertNull(vivo("x1"));
        assertNull(vivo("x2"));
    }

    @Test public void conocidosConMacYApodos() throws Exception {
        MainActivity act = iniciar();
        baliza("pc1", "aa:bb:cc:dd:ee:01", "", "Aula pc1");
        // With an empty MAC the agent stays out of known(), as the check below shows.
        baliza("pc2", "", "", "Aula pc2");
        assertEquals("aa:bb:cc:dd:ee:01", buscar(bridge.known(), "pc1").getString("mac"));
        assertNull(buscar(bridge.known(), "pc2"));
        assertTrue(act.getSharedPreferences("vp_known", Context.MODE_PRIVATE).getString("pc1", "").contains("aa:bb:cc:dd:ee:01"));

        // The nickname is stored trimmed, the beacon name is kept as rawname, and an empty
        // nickname restores the beacon name.
        bridge.setNick("pc1", " Mesa 3 ");
        assertEquals("Mesa 3", buscar(bridge.known(), "pc1").getString("name"));
        assertEquals("Aula pc1", baliza("pc1", "aa:bb:cc:dd:ee:01", "", "Mesa 3").getString("rawname"));
        bridge.setNick("pc1", "");
        assertEquals("Aula pc1", buscar(bridge.known(), "pc1").getString("name"));
    }

    @Test public void ordenesLleganSoloAAgentesVivos() throws Exception {
        iniciar();
        baliza("pc1", "", "ayuda", "Aula pc1");
        // Same server reached through "localhost", so it matches no live agent's base. The three
        // calls below must send nothing, because the first queued request has to be the lock.
        String otra = "http://localhost:" + agente.getAddress().getPort();
        bridge.ctrl(otra, "{\"cmd\":\"lock\"}");
        bridge.msg(otra, "{\"text\":\"no\"}");
        bridge.shutdown("nadie");
        bridge.ctrl(base(), "{\"cmd\":\"lock\"}");
        assertEquals("POST /ctrl {\"cmd\":\"lock\"}", siguiente());
        bridge.msg(base(), "{\"text\":\"hola\"}");
        assertEquals("POST /msg {\"text\":\"hola\"}", siguiente());
        bridge.shutdown("pc1");
        assertEquals("POST /cmd/shutdown ", siguiente());
        bridge.onway("pc1");
        assertEquals("POST /help/onway ", siguiente());
        bridge.clearHelp("pc1");
        assertEquals("POST /help/clear ", siguiente());
        assertTrue(recibidos.isEmpty());
    }

    @Test public void chatLeeDesdeYEnvia() throws Exception {
        iniciar();
        baliza("pc1", "", "", "Aula pc1");
        assertEquals("{\"pedido\":\"since=5\"}", bridge.chatGet("pc1", 5));
        assertEquals("GET /chat?since=5 ", siguiente());
        // An unknown id returns "{}" without any request reaching the server.
        assertEquals("{}", bridge.chatGet("nadie", 0));
        bridge.chatSend("pc1", "¿Qué tal?");
        assertEquals("POST /chat/send {\"text\":\"¿Qué tal?\"}", siguiente());
    }

    @Test public void wolEnviaPaqueteMagicoYWolAllCuentaLosValidos() throws Exception {
        // Wake-on-LAN is pointed at loopback so this test can receive it on ports 9 and 7.
        System.setProperty("privonia.wol.addr", "127.0.0.1");
        iniciar();
        baliza("pc1", "aa:bb:cc:dd:ee:01", "", "Aula pc1");
        baliza("pc2", "12:34", "", "Aula pc2");
        try (DatagramSocket p9 = new DatagramSocket(9, InetAddress.getLoopbackAddress());
             DatagramSocket p7 = new DatagramSocket(7, InetAddress.getLoopbackAddress())) {
            bridge.wol("pc1");
            for (DatagramSocket s : new DatagramSocket[]{p9, p7}) {
                s.setSoTimeout(3000);
                DatagramPacket p = new DatagramPacket(new byte[200], 200);
                s.receive(p);
                // The magic packet is 6 bytes of 0xFF followed by the MAC 16 times: 6 + 96 = 102
                // bytes.
                assertEquals("ffffffffffff" + "aabbccddee01".repeat(16), HexFormat.of().formatHex(p.getData(), 0, p.getLength()));
            }
            // pc2's "12:34" is not a full MAC, so only pc1 is counted.
            assertEquals(1, bridge.wolAll());
        }
    }

    private Intent instalador(MainActivity act, String ruta) throws Exception {
        String r;
        // Skips queued requests until one contains ruta; it fails if 5 s pass with none.
        do { r = siguiente(); assertNotNull(r); } while (!r.contains(ruta));
        Thread.sleep(500);
        // The sleep gives background work time, and idle() then runs tasks posted to the main
        // looper, where the installer intent is started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(act).getNextStartedActivity();
    }

    @Test public void actualizaSoloConVersionMayorYApkCompleta() throws Exception {
        version = "13";
        apk = new byte[20000];
        // A fixed seed makes the served APK bytes the same on every run.
        new java.util.Random(7).nextBytes(apk);
        urlUpdate = base();
        MainActivity act = iniciar();
        Intent i = instalador(act, ".apk");
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertEquals("content", i.getData().getScheme());
        assertEquals("com.privonia.professor.fileprovider", i.getData().getAuthority());
        // Reading the FileProvider URI must return exactly the bytes the server sent.
        assertArrayEquals(apk, act.getContentResolver().openInputStream(i.getData()).readAllBytes());

        version = "12";
        // With version 12 the test waits for the version check, then expects no installer to
        // start.
        assertNull(instalador(iniciar(), ".txt"));
        version = "13";
        apk = new byte[9999];
        // Version 13 with a 9999-byte file must also leave no installer started.
        assertNull(instalador(iniciar(), ".apk"));
    }
}
