// Sustituto del agente de aula (stand-in): el programa que corre en cada ordenador del aula no es de este
// proyecto. Este hace lo que la app del profesor espera de él: baliza UDP cada 2 s y las órdenes por HTTP.
// Uso: java stubs/Agent.java [id] [nombre] [puertoHttp] [mac] [destinoBaliza]
// Por la entrada estándar: "ayuda" pide ayuda; cualquier otra línea es un mensaje de chat del alumno.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Agent {
    static volatile String help = "";
    static final List<String> chat = new ArrayList<>(); // cada mensaje ya en JSON; su número es posición + 1
    static final Pattern TEXTO = Pattern.compile("\"text\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static void main(String[] a) throws Exception {
        String id = arg(a, 0, "pc1"), name = arg(a, 1, "Alumno 1"), mac = arg(a, 3, "aa:bb:cc:dd:ee:01");
        int port = Integer.parseInt(arg(a, 2, "8766"));
        InetAddress destino = InetAddress.getByName(arg(a, 4, "127.0.0.1"));

        HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", ex -> {
            String ruta = ex.getRequestURI().getPath(), cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("<- " + ex.getRequestMethod() + " " + ex.getRequestURI() + " " + cuerpo);
            String r = "{}";
            switch (ruta) {
                case "/help/onway": help = "onway"; break;
                case "/help/clear": help = ""; break;
                case "/chat/send":
                    java.util.regex.Matcher m = TEXTO.matcher(cuerpo);
                    if (m.find()) agregar("profe", m.group(1));
                    break;
                case "/chat":
                    String q = ex.getRequestURI().getQuery();
                    int since = q != null && q.startsWith("since=") ? Integer.parseInt(q.substring(6)) : 0;
                    synchronized (chat) { r = "{\"msgs\":[" + String.join(",", chat.subList(Math.max(0, Math.min(since, chat.size())), chat.size())) + "]}"; }
                    break;
                case "/cmd/shutdown": responder(ex, r); System.out.println("Apagando el equipo."); System.exit(0);
                default: break; // /ctrl y /msg: basta con mostrarlos
            }
            responder(ex, r);
        });
        http.start();

        Thread baliza = new Thread(() -> {
            try (DatagramSocket s = new DatagramSocket()) {
                s.setBroadcast(true);
                while (true) {
                    byte[] b = ("{\"app\":\"privonia-monitor\",\"role\":\"agent\",\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"port\":" + port
                        + ",\"mac\":\"" + mac + "\",\"help\":\"" + help + "\",\"ver\":1}").getBytes(StandardCharsets.UTF_8);
                    s.send(new DatagramPacket(b, b.length, destino, 48888));
                    Thread.sleep(2000);
                }
            } catch (Exception e) { e.printStackTrace(); }
        });
        baliza.setDaemon(true);
        baliza.start();
        System.out.println("Agente " + id + " (" + name + ") en http://localhost:" + port + ", baliza a " + destino.getHostAddress() + ":48888");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String l; (l = in.readLine()) != null; ) {
            if (l.trim().equalsIgnoreCase("ayuda")) { help = "ayuda"; System.out.println("Ayuda pedida."); }
            else if (!l.isEmpty()) agregar("alumno", l.replace("\\", "\\\\").replace("\"", "\\\""));
        }
    }

    static String arg(String[] a, int i, String def) { return a.length > i ? a[i] : def; }

    /** Añade un mensaje (texto ya escapado para JSON) con el número siguiente. */
    static void agregar(String from, String texto) {
        synchronized (chat) { chat.add("{\"n\":" + (chat.size() + 1) + ",\"from\":\"" + from + "\",\"text\":\"" + texto + "\"}"); }
        System.out.println("[chat] " + from + ": " + texto);
    }

    static void responder(HttpExchange ex, String r) throws java.io.IOException {
        byte[] b = r.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
