// Stand-in for the Klapa web service that Url names, which can't be reached here: a small working
// replacement on 127.0.0.1, port 80 (stubs/hosts points the service's host there). It keeps
// sessions by cookie, makes captchas, registers numbers, sends their codes as SMS, logs in and
// sends messages; every step is written to its log. See README.md.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

public class KlapaServer {
    public static final int PORT = 80;
    private static final int SPOROCIL = 30;
    private static final int MAX_ZNAKOV = 160;
    private static final String ZNAKI = "ABCDEFGHJKLMNPRSTUVZ23456789";

    private static HttpServer server = null;

    private static final Random random = new Random();
    private static final Map<String, Seja> seje = new HashMap<String, Seja>();
    /** number -> date and code, as "yyyy-MM-dd code" */
    private static final Map<String, String> kode = new HashMap<String, String>();
    /** number and date -> messages sent that day */
    private static final Map<String, Integer> poslano = new HashMap<String, Integer>();
    private static final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /** number -> text of the last code SMS sent to it */
    private static final Map<String, String> smsi = Collections.synchronizedMap(new HashMap<String, String>());

    private static class Seja {
        String captcha = null;
        boolean captchaResena = false;
        String gsm = null;
    }

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.createContext("/klapa/", KlapaServer::obdelaj);
            server.start();
            zapisi("listening on 127.0.0.1:" + PORT);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            zapisi("stopped");
        }
    }

    public static List<String> log() {
        synchronized (log) {
            return new ArrayList<String>(log);
        }
    }

    /** The text of the last code SMS that the service sent to the number, or null. */
    public static String sms(String gsm) {
        return smsi.get(gsm);
    }

    /** Makes the number's code for today and sends it to the number in an SMS. */
    public static synchronized String novaKoda(String gsm) {
        String koda = String.valueOf(100000 + random.nextInt(900000));
        kode.put(gsm, danes() + " " + koda);
        String sms = "Vasa koda za Klapo je " + koda;
        smsi.put(gsm, sms);
        zapisi("SMS to " + gsm + ": " + sms);
        return koda;
    }

    private static void zapisi(String vrstica) {
        log.add(vrstica);
        System.out.println("[klapa] " + vrstica);
    }

    private static String danes() {
        return LocalDate.now(ZoneId.of("Europe/Ljubljana")).toString();
    }

    private static void obdelaj(HttpExchange ex) throws IOException {
        try {
            synchronized (KlapaServer.class) {
                odgovori(ex);
            }
        } finally {
            ex.close();
        }
    }

    private static void odgovori(HttpExchange ex) throws IOException {
        String pot = ex.getRequestURI().getPath();
        boolean post = ex.getRequestMethod().equals("POST");
        Map<String, String> p = parametri(post
                ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : ex.getRequestURI().getRawQuery());
        Seja seja = seja(ex);
        zapisi(ex.getRequestMethod() + " " + pot + " " + p.keySet());

        if (pot.equals("/klapa/captcha.php")) {
            StringBuilder tekst = new StringBuilder();
            for (int i = 0; i < 5; i++) {
                tekst.append(ZNAKI.charAt(random.nextInt(ZNAKI.length())));
            }
            seja.captcha = tekst.toString();
            seja.captchaResena = false;
            zapisi("captcha: " + seja.captcha);
            poslji(ex, "image/png", slika(seja.captcha));
        } else if (pot.equals("/klapa/mini_login2.php") && post) {
            seja.captchaResena = seja.captcha != null && seja.captcha.equalsIgnoreCase(p.get("code"));
            zapisi("captcha " + (seja.captchaResena ? "solved" : "wrong"));
            html(ex, seja.captchaResena ? "<p>Varnostna koda je pravilna.</p>" : captchaObrazec());
        } else if (pot.equals("/klapa/mini_register.php") && post) {
            String gsm = p.getOrDefault("msisdn", "");
            if (!seja.captchaResena) {
                html(ex, captchaObrazec());
            } else if (!gsm.matches("386(30|31|40|41|51|64|65|68|69|70|71)\\d{6}")) {
                zapisi("register refused: " + gsm);
                html(ex, "<div class=\"error\">Številka " + gsm + " ni slovenska mobilna številka.</div>");
            } else {
                novaKoda(gsm);
                html(ex, "<p>Koda je bila poslana na " + gsm + ".</p>");
            }
        } else if (pot.equals("/klapa/j_spring_security_check") && post) {
            String gsm = p.getOrDefault("j_username", "");
            if ((danes() + " " + p.get("j_password")).equals(kode.get(gsm))) {
                seja.gsm = gsm;
                zapisi("logged in: " + gsm);
                html(ex, stran(seja, ""));
            } else {
                zapisi("login refused: " + gsm);
                html(ex, "<form method=\"post\" action=\"j_spring_security_check\">"
                        + "<input name=\"j_username\"><input name=\"j_password\" type=\"password\"></form>");
            }
        } else if (pot.equals("/klapa/mini_klapa.php") && post && seja.gsm != null) {
            List<String> prejemniki = new ArrayList<String>();
            for (String prejemnik : p.getOrDefault("recipient", "").split(",")) {
                if (!prejemnik.trim().isEmpty()) {
                    prejemniki.add(prejemnik.trim());
                }
            }
            if (prejemniki.isEmpty() || prejemniki.size() > ostanek(seja.gsm)) {
                html(ex, stran(seja, "<div class=\"error\">Sporočila ni bilo mogoče poslati.</div>"));
            } else {
                for (String prejemnik : prejemniki) {
                    zapisi("SMS from " + seja.gsm + " to " + prejemnik + ": " + p.get("text"));
                }
                poslano.put(seja.gsm + " " + danes(), SPOROCIL - ostanek(seja.gsm) + prejemniki.size());
                html(ex, stran(seja, "<p>Sporočilo je bilo posredovano.</p>"));
            }
        } else if (pot.equals("/klapa/mini_klapa.php")) {
            html(ex, stran(seja, ""));
        } else {
            ex.sendResponseHeaders(404, -1);
        }
    }

    private static int ostanek(String gsm) {
        return SPOROCIL - poslano.getOrDefault(gsm + " " + danes(), 0);
    }

    private static String captchaObrazec() {
        return "<img src=\"captcha.php\"><form method=\"post\" action=\"mini_login2.php\"><input name=\"code\"></form>";
    }

    /** The send page: a session that is not logged in gets its send button disabled. */
    private static String stran(Seja seja, String sporocilo) {
        StringBuilder s = new StringBuilder(sporocilo);
        s.append("<form method=\"post\" action=\"mini_klapa.php\"><input name=\"recipient\">");
        s.append("<textarea name=\"text\" maxlength=\"").append(MAX_ZNAKOV).append("\"></textarea>");
        if (seja.gsm == null) {
            s.append("<input type=\"submit\" disabled=\"disabled\"></form>");
        } else {
            s.append("<input type=\"submit\"></form><b>Na voljo sporočil: ").append(ostanek(seja.gsm)).append("</b>");
        }
        return s.toString();
    }

    private static Seja seja(HttpExchange ex) {
        String piskotek = ex.getRequestHeaders().getFirst("Cookie");
        String id = null;
        if (piskotek != null) {
            for (String del : piskotek.split(";")) {
                if (del.trim().startsWith("KLAPASESSION=")) {
                    id = del.trim().substring("KLAPASESSION=".length());
                }
            }
        }
        if (id == null || !seje.containsKey(id)) {
            id = Long.toHexString(random.nextLong());
            seje.put(id, new Seja());
            ex.getResponseHeaders().add("Set-Cookie", "KLAPASESSION=" + id + "; Path=/klapa");
        }
        return seje.get(id);
    }

    private static Map<String, String> parametri(String niz) {
        Map<String, String> p = new HashMap<String, String>();
        if (niz != null) {
            for (String par : niz.split("&")) {
                int i = par.indexOf('=');
                if (i > 0) {
                    p.put(URLDecoder.decode(par.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return p;
    }

    private static byte[] slika(String tekst) throws IOException {
        BufferedImage slika = new BufferedImage(150, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = slika.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 150, 50);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 28));
        g.drawString(tekst, 15, 35);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(slika, "png", out);
        return out.toByteArray();
    }

    private static void html(HttpExchange ex, String telo) throws IOException {
        poslji(ex, "text/html; charset=UTF-8",
                ("<html><body>" + telo + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void poslji(HttpExchange ex, String tip, byte[] telo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tip);
        ex.sendResponseHeaders(200, telo.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(telo);
        }
    }
}
