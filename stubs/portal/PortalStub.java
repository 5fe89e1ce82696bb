/*
 * Stand-in for the recharge portal (AppUtils.OFFER_URL, OFFER_SUBMIT_URL, OFFER_IMAGE_URL), which can't be had
 * here: a small working replacement on the JDK's com.sun.net.httpserver. It serves the offers of
 * stubs/portal/portal.tsv (Cmd=OFFERLIST), books orders against them (Cmd=OFFERBOOK) and serves their images
 * (/Recharge/<image path>). start() runs it on free loopback ports and points the JVM's proxy settings at it,
 * so the app's URLs stay as they are: plain HTTP goes to its HTTP server, and HTTPS through a CONNECT tunnel to
 * its HTTPS server, whose certificate for the URLs' host keytool makes and the JVM is told to trust.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import com.melreren.recharge.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class PortalStub {
    private static final File DATA = new File("stubs/portal");
    // Id, ItemName, ItemDescription, ItemUrl, ItemImage, Price, MinQty, IsActive
    private final List<String[]> offers = new ArrayList<>();
    private final List<String> orders = new ArrayList<>();
    /** The Cmd of each API request that came over plain HTTP, with the account's PIN readable on the way. */
    public final List<String> cleartext = Collections.synchronizedList(new ArrayList<String>());
    private static SSLContext tls;
    private String mobile;
    private String pin;
    private HttpServer server;
    private HttpsServer https;
    private ServerSocket tunnel;

    public static PortalStub start() throws Exception {
        PortalStub portal = new PortalStub();
        for (String line : Files.readAllLines(new File(DATA, "portal.tsv").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f[0].equals("account")) {
                portal.mobile = f[1];
                portal.pin = f[2];
            } else if (f[0].equals("offer")) {
                portal.offers.add(Arrays.copyOfRange(f, 1, 9));
            }
        }
        portal.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal.https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        for (HttpServer s : new HttpServer[] {portal.server, portal.https}) {
            s.createContext("/ReCharge/APIAndroid.aspx", portal::api);
            s.createContext("/Recharge/", portal::image);
            s.start();
        }
        portal.tunnel = new ServerSocket(0, 50, portal.https.getAddress().getAddress());
        Thread accept = new Thread(portal::tunnel);
        accept.setDaemon(true);
        accept.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(portal.server.getAddress().getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(portal.tunnel.getLocalPort()));
        System.setProperty("http.nonProxyHosts", "");
        return portal;
    }

    public void stop() throws IOException {
        tunnel.close();
        server.stop(0);
        https.stop(0);
    }

    /** A self-signed certificate for the host of the app's URLs, trusted by the JVM's HTTPS connections. */
    private static synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            File store = File.createTempFile("portal", ".p12");
            store.delete();
            store.deleteOnExit();
            char[] password = "portal".toCharArray();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "portal",
                    "-alias", "portal", "-keyalg", "EC", "-validity", "2", "-dname", "CN=portal",
                    "-ext", "SAN=dns:" + new URL(AppUtils.OFFER_SUBMIT_URL).getHost()).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keys);
            tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        return tls;
    }

    /** The proxy's side of HTTPS: answers each CONNECT and pipes the tunnel to the HTTPS server. */
    private void tunnel() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                InputStream in = client.getInputStream();
                for (int c, last = 0; (c = in.read()) != -1 && !(c == '\n' && last == '\n'); ) {
                    last = c == '\r' ? last : c;
                }
                client.getOutputStream()
                        .write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                Socket target = new Socket(https.getAddress().getAddress(), https.getAddress().getPort());
                pipe(client, target);
                pipe(target, client);
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        Thread copy = new Thread(() -> {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException e) {
                // the other side closed
            }
            try {
                from.close();
                to.close();
            } catch (IOException e) {
                // already closed
            }
        });
        copy.setDaemon(true);
        copy.start();
    }

    private synchronized void api(HttpExchange ex) throws IOException {
        Map<String, String> p = form(ex.getRequestURI().getRawQuery());
        if (ex.getRequestMethod().equals("POST")) {
            p.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        if (!(ex instanceof HttpsExchange)) {
            cleartext.add(p.get("Cmd"));
        }
        if (!mobile.equals(p.get("Mob")) || !pin.equals(p.get("pin"))) {
            send(ex, "text/plain", "Invalid mobile number or PIN.");
        } else if ("OFFERLIST".equals(p.get("Cmd"))) {
            StringBuilder json = new StringBuilder("[");
            for (String[] o : offers) {
                if (o[7].equals("true")) {
                    json.append(json.length() > 1 ? "," : "").append("{\"Id\":").append(o[0])
                            .append(",\"ItemName\":").append(JSONObject.quote(o[1]))
                            .append(",\"ItemDescription\":").append(JSONObject.quote(o[2]))
                            .append(",\"ItemUrl\":").append(JSONObject.quote(o[3]))
                            .append(",\"ItemImage\":").append(JSONObject.quote(o[4]))
                            .append(",\"Price\":").append(o[5]).append(",\"MinQty\":").append(o[6])
                            .append(",\"IsActive\":true}");
                }
            }
            send(ex, "application/json", json.append("]").toString());
        } else if ("OFFERBOOK".equals(p.get("Cmd"))) {
            send(ex, "text/plain", book(p));
        } else {
            send(ex, "text/plain", "Invalid command.");
        }
    }

    private String book(Map<String, String> p) {
        for (String[] o : offers) {
            if (o[0].equals(p.get("ItemId")) && o[7].equals("true")) {
                try {
                    int qty = Integer.parseInt(p.get("Qty"));
                    double total = qty * Double.parseDouble(o[5]);
                    if (qty < Integer.parseInt(o[6])) {
                        return "Quantity must be at least " + o[6] + ".";
                    }
                    if (Math.abs(Double.parseDouble(p.get("Amount")) - total) > 0.005) {
                        return "Amount does not match Qty x Price.";
                    }
                    orders.add(o[0] + "\t" + qty + "\t" + total);
                    return String.format("Order %d booked: %s x %d, Rs. %.2f", 1000 + orders.size(), o[1], qty,
                            total);
                } catch (RuntimeException e) {
                    return "Invalid quantity or amount.";
                }
            }
        }
        return "Item not found.";
    }

    private void image(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/Recharge/".length());
        for (String[] o : offers) {
            if (o[4].equals("~/" + path)) {
                ex.getResponseHeaders().set("Content-Type", "image/png");
                byte[] png = Files.readAllBytes(new File(DATA, path).toPath());
                ex.sendResponseHeaders(200, png.length);
                ex.getResponseBody().write(png);
                ex.close();
                return;
            }
        }
        ex.sendResponseHeaders(404, -1);
        ex.close();
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> p = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return p;
    }

    private static void send(HttpExchange ex, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        ex.close();
    }
}
