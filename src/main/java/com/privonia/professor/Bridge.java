package com.privonia.professor;

import android.webkit.JavascriptInterface;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONArray;
import org.json.JSONObject;

/** Ponte Java <-> JavaScript (expuesta como window.Bridge). */
public class Bridge {
    private final Discovery d;
    Bridge(Discovery d) { this.d = d; }

    @JavascriptInterface public String agents() { return d.agents().toString(); }
    @JavascriptInterface public String known() { return d.known().toString(); }
    @JavascriptInterface public void wol(String id) { sendWol(d.macOf(id)); }
    @JavascriptInterface public int wolAll() {
        int n = 0;
        JSONArray k = d.known();
        for (int i=0;i<k.length();i++) { try { if (sendWol(k.getJSONObject(i).optString("mac"))) n++; } catch (Exception ignored){} }
        return n;
    }
    @JavascriptInterface public void shutdown(String id) { post(baseOf(id), "/cmd/shutdown", null); }
    @JavascriptInterface public void ctrl(String base, String j) { post(liveBase(base), "/ctrl", j); }
    @JavascriptInterface public void msg(String base, String j) { post(liveBase(base), "/msg", j); }
    @JavascriptInterface public void clearHelp(String id) { post(baseOf(id), "/help/clear", null); }
    @JavascriptInterface public void onway(String id) { post(baseOf(id), "/help/onway", null); }
    @JavascriptInterface public void setNick(String id, String nick) { d.setNick(id, nick); }

    // Chat alumno<->profe
    @JavascriptInterface public String chatGet(String id, int since) {
        String b = baseOf(id); if (b == null || b.length()==0) return "{}";
        return get(b, "/chat?since=" + since);
    }
    @JavascriptInterface public void chatSend(String id, String text) {
        try { JSONObject o = new JSONObject(); o.put("text", text); post(baseOf(id), "/chat/send", o.toString()); } catch (Exception ignored){}
    }

    private String get(String base, String path) {
        java.net.HttpURLConnection con = null;
        try {
            con = (java.net.HttpURLConnection) new java.net.URL(base + path).openConnection();
            con.setConnectTimeout(3000); con.setReadTimeout(3000);
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            try (java.io.InputStream is = con.getInputStream()) {
                byte[] b = new byte[4096]; int n;
                while ((n = is.read(b)) > 0) bos.write(b, 0, n);
            }
            return new String(bos.toByteArray(), "UTF-8");
        } catch (Exception e) { return "{}"; } finally { if (con != null) con.disconnect(); }
    }

    private String baseOf(String id) { JSONObject a = d.liveById(id); return a==null?null:a.optString("base"); }

    private String liveBase(String base) {
        if (base == null) return null;
        JSONArray a = d.agents();
        for (int i=0;i<a.length();i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && base.equals(o.optString("base"))) return base;
        }
        return null;
    }

    private void post(final String base, final String path, final String body) {
        if (base == null || base.length()==0) return;
        new Thread(() -> {
            java.net.HttpURLConnection con = null;
            try {
                con = (java.net.HttpURLConnection) new java.net.URL(base + path).openConnection();
                con.setRequestMethod("POST");
                con.setConnectTimeout(4000); con.setReadTimeout(4000);
                if (body != null) { con.setDoOutput(true); con.getOutputStream().write(body.getBytes("UTF-8")); }
                con.getResponseCode();
            } catch (Exception e) { /* agente offline */ } finally { if (con != null) con.disconnect(); }
        }).start();
    }

    private boolean sendWol(String mac) {
        if (mac == null) return false;
        mac = mac.replace(":", "").replace("-", "").trim();
        if (mac.length() != 12) return false;
        try {
            byte[] m = new byte[6];
            for (int i=0;i<6;i++) m[i] = (byte) Integer.parseInt(mac.substring(i*2, i*2+2), 16);
            byte[] pkt = new byte[102];
            for (int i=0;i<6;i++) pkt[i] = (byte) 0xFF;
            for (int i=6;i<102;i+=6) System.arraycopy(m, 0, pkt, i, 6);
            DatagramSocket s = new DatagramSocket();
            s.setBroadcast(true);
            for (int port : new int[]{9, 7}) {
                try { s.send(new DatagramPacket(pkt, pkt.length, InetAddress.getByName(System.getProperty("privonia.wol.addr", "255.255.255.255")), port)); } catch (Exception ignored){}
            }
            s.close();
            return true;
        } catch (Exception e) { return false; }
    }
}
