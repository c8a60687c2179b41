package com.privonia.professor;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Escucha broadcasts UDP de agentes y los mantiene vivos; recuerda los conocidos (con MAC para WOL). */
public class Discovery extends Thread {
    static final int PORT = 48888;
    static final String TAG = "privonia-monitor";
    static final long OFFLINE_MS = 8000;
    private volatile boolean running = true;
    private final ConcurrentHashMap<String, JSONObject> live = new ConcurrentHashMap<>();
    private final SharedPreferences prefs;
    private volatile DatagramSocket sock;

    Discovery(Context c) { prefs = c.getSharedPreferences("vp_known", Context.MODE_PRIVATE); }

    @Override public void run() {
        try {
            sock = new DatagramSocket(null);
            sock.setReuseAddress(true);
            sock.setBroadcast(true);
            sock.bind(new InetSocketAddress(PORT));
            byte[] buf = new byte[8192];
            while (running) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    sock.receive(p);
                    JSONObject o = new JSONObject(new String(p.getData(), 0, p.getLength(), "UTF-8"));
                    if (!TAG.equals(o.optString("app")) || !"agent".equals(o.optString("role"))) continue;
                    String ip = p.getAddress().getHostAddress();
                    int port = o.optInt("port", 8766);
                    String id = o.optString("id", ip+":"+port);
                    String mac = o.optString("mac", "");
                    JSONObject a = new JSONObject();
                    a.put("id", id); a.put("rawname", o.optString("name", ip)); a.put("name", effName(id, o.optString("name", ip)));
                    a.put("ip", ip); a.put("port", port); a.put("mac", mac);
                    a.put("help", o.optString("help","")); a.put("ver", o.optInt("ver",0));
                    a.put("base", "http://"+ip+":"+port);
                    a.put("last", System.currentTimeMillis());
                    live.put(id, a);
                    synchronized (this) {
                        JSONObject k = loadKnown(id);
                        k.put("name", o.optString("name", ip));
                        if (mac.length()>0) k.put("mac", mac);
                        k.put("ip", ip);
                        prefs.edit().putString(id, k.toString()).apply();
                    }
                } catch (Exception e) {}
            }
        } catch (Exception e) {} finally {
            if (sock != null) sock.close();
        }
    }
    void stopIt() { running = false; if (sock != null) sock.close(); }

    JSONObject loadKnown(String id) {
        String s = prefs.getString(id, null);
        if (s != null) try { return new JSONObject(s); } catch (Exception ignored) {}
        return new JSONObject();
    }
    /** Nombre efectivo: el apodo asignado por el profe si lo hay; si no, el nombre del agente. */
    String effName(String id, String rawname) {
        String nk = loadKnown(id).optString("nick", "");
        return nk.length() > 0 ? nk : rawname;
    }
    synchronized void setNick(String id, String nick) {
        JSONObject k = loadKnown(id);
        try {
            if (nick != null && nick.trim().length() > 0) k.put("nick", nick.trim());
            else k.remove("nick");
            prefs.edit().putString(id, k.toString()).apply();
        } catch (Exception ignored) {}
    }

    JSONArray agents() {
        long now = System.currentTimeMillis();
        JSONArray arr = new JSONArray();
        Iterator<Map.Entry<String, JSONObject>> it = live.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, JSONObject> e = it.next();
            if (now - e.getValue().optLong("last") > OFFLINE_MS) it.remove();
            else arr.put(e.getValue());
        }
        return arr;
    }
    JSONArray known() {
        JSONArray arr = new JSONArray();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            try { JSONObject o = new JSONObject((String) e.getValue()); o.put("id", e.getKey());
                o.put("name", effName(e.getKey(), o.optString("name", "")));
                if (o.optString("mac", "").length() > 0) arr.put(o); } catch (Exception ignored) {}
        }
        return arr;
    }
    String macOf(String id) {
        JSONObject a = live.get(id);
        if (a != null && a.optString("mac","").length()>0) return a.optString("mac");
        String s = prefs.getString(id, null);
        if (s != null) try { return new JSONObject(s).optString("mac", ""); } catch (Exception ignored) {}
        return "";
    }
    JSONObject liveById(String id) { return live.get(id); }
}
