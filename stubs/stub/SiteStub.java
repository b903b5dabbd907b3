/*
 * Loads the seed lines into two in-memory lists, where lines tagged entry become posts and every
 * other line becomes a record such as an ad, a featured card or a form choice, then routes each
 * request through one synchronized handler chosen by Host header and path. On the ad host it
 * renders the ad record matching the path. On the api path it parses the JSON body, maps a Bearer
 * token to a user name, and answers login, forms and submit, or sends 401 with a JSON message for
 * an unknown token. The home page and load.php show posts newest-first, three at a time, using an
 * id cursor, while profile pages list every entry for one nine-digit number. Pages built by page()
 * gain an update-required meta tag when the request's version header is below minVersion, and any
 * exception while handling becomes a 500 plain-text reply.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import hu.solneza.app.PhoneNumbers;

/**
 * Stand-in for the SolneZa site (https://www.solneza.hu) and a sample ad site (https://hirdetes.example),
 * served over https on 127.0.0.1:443. Entries live in memory, seeded from stubs/site.tsv. It makes
 * target/stub/site.p12 and target/stub/trust.p12 on its first start; a JVM reaches it with
 * -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=target/stub/trust.p12
 * -Djavax.net.ssl.trustStorePassword=changeit. Sign-in is a plain stand-in: any non-empty name and
 * password get a new token.
 */
public final class SiteStub {
    static final String[] KINDS = {"identity", "quick", "photos", "data", "services", "prices", "address", "old_review"};
    private static SiteStub running;
    /** A page asked for by an app older than this is marked update-required. */
    public static volatile int minVersion = 1;

    private final List<String[]> entries = new ArrayList<>();
    private final List<String[]> records = new ArrayList<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, JSONObject> answered = new HashMap<>();

    public static void main(String[] args) throws Exception {
        if (args.length > 0) minVersion = Integer.parseInt(args[0]);
        start();
        System.out.println("SolneZa stand-in on https://www.solneza.hu and https://hirdetes.example (127.0.0.1:443)");
    }

    /** Starts the site once in this class loader. */
    public static synchronized void start() throws Exception {
        if (running != null) return;
        SiteStub site = new SiteStub();
        for (String line : Files.readAllLines(Paths.get("stubs/site.tsv"))) {
            if (line.startsWith("#") || line.isBlank()) continue;
            String[] fields = line.split("\t", -1);
            (fields[0].equals("entry") ? site.entries : site.records).add(fields);
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", exchange -> {
            try {
                site.handle(exchange);
            } catch (Exception e) {
                site.reply(exchange, 500, "text/plain", String.valueOf(e));
            }
        });
        server.start();
        running = site;
    }

    private static SSLContext tls() throws Exception {
        File keys = new File("target/stub/site.p12");
        if (!keys.exists()) {
            keys.getParentFile().mkdirs();
            keytool("-genkeypair", "-alias", "site", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=www.solneza.hu",
                    "-ext", "SAN=dns:www.solneza.hu,dns:hirdetes.example", "-keystore", keys.getPath());
            keytool("-exportcert", "-alias", "site", "-keystore", keys.getPath(), "-file", "target/stub/site.cer");
            keytool("-importcert", "-noprompt", "-alias", "site", "-file", "target/stub/site.cer", "-keystore", "target/stub/trust.p12");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
        command.addAll(List.of(args));
        command.addAll(List.of("-storetype", "PKCS12", "-storepass", "changeit"));
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IOException("keytool failed: " + command);
    }

    private synchronized void handle(HttpExchange exchange) throws Exception {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
        if (host.equals("hirdetes.example")) {
            for (String[] ad : records) {
                if (ad[0].equals("ad") && ad[1].equals(path)) {
                    page(exchange, "<title>" + esc(ad[3]) + "</title><meta property='og:title' content='" + esc(ad[3]) + "'>"
                            + "<meta property='og:image' content='" + esc(ad[4]) + "'>", "<h1>" + esc(ad[3]) + "</h1>"
                            + (ad[2].isEmpty() ? "" : "<a href='tel:+36" + ad[2] + "'>Hívás</a>"));
                    return;
                }
            }
            reply(exchange, 404, "text/plain", "Nincs ilyen hirdetés.");
        } else if (path.startsWith("/__app/api/")) {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String user = auth == null ? null : tokens.get(auth.replace("Bearer ", ""));
            JSONObject answer = api(path.substring("/__app/api/".length()), user, request);
            reply(exchange, answer == null ? 401 : 200, "application/json",
                    (answer == null ? new JSONObject().put("message", "Lejárt a belépésed. Lépj be újra.") : answer).toString());
        } else if (path.equals("/")) {
            page(exchange, "<title>Főoldal | SolneZa</title>", "<h1>Legfrissebb bejegyzések</h1>" + featured() + posts(Long.MAX_VALUE));
        } else if (path.equals("/reborn/solneza/load.php") && query.matches("utolso_id=\\d+")) {
            reply(exchange, 200, "text/html", posts(Long.parseLong(query.substring(10))));
        } else if (path.matches("/telefon/[1-9]\\d{8}/")) {
            profile(exchange, path.substring(9, 18));
        } else if (path.equals("/__app/icon-guide")) {
            page(exchange, "<title>Ikonmagyarázat | SolneZa</title>", "<h1>Ikonmagyarázat</h1><p>⊞ Pozitív körülmény</p>"
                    + "<p>⊖ Negatív körülmény</p><p>○ Semleges vagy bizonytalan körülmény</p><p>✔ Megbízható, ellenőrzött beküldő</p>");
        } else if (path.equals("/__app/address-map")) {
            reply(exchange, 200, "text/html", "<!doctype html><meta name='viewport' content='width=device-width'><div id='map' style='height:100vh'></div>"
                    + "<script>var picked=null;function solnezaPicked(){return picked;}function initMap(){var map=new google.maps.Map("
                    + "document.getElementById('map'),{center:{lat:47.4979,lng:19.0402},zoom:12}),geocoder=new google.maps.Geocoder();"
                    + "map.addListener('click',function(e){picked={address:'',latitude:e.latLng.lat(),longitude:e.latLng.lng(),ready:false};"
                    + "geocoder.geocode({location:e.latLng},function(r){if(r&&r[0])picked={address:r[0].formatted_address,"
                    + "latitude:e.latLng.lat(),longitude:e.latLng.lng(),ready:true};});});}</script>"
                    + "<script async src='https://maps.googleapis.com/maps/api/js?callback=initMap'></script>");
        } else {
            reply(exchange, 404, "text/plain", "Nincs ilyen oldal.");
        }
    }

    /** Returns null for an unknown token, which the app reads as an ended session. */
    private JSONObject api(String endpoint, String user, JSONObject request) throws Exception {
        if (endpoint.equals("login")) {
            String name = request.optString("name").trim();
            if (name.isEmpty() || request.optString("password").isEmpty()) {
                return new JSONObject().put("success", false).put("message", "Add meg a nevet és a jelszót.");
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, name);
            return new JSONObject().put("success", true).put("token", token).put("name", name);
        }
        if (user == null) return null;
        String phone = request.optString("phone");
        if (!phone.matches("[1-9]\\d{8}")) return new JSONObject().put("success", false).put("message", "Érvénytelen telefonszám.");
        if (endpoint.equals("forms")) {
            JSONObject data = new JSONObject();
            JSONArray services = new JSONArray();
            for (String[] choice : records) {
                if (choice[0].equals("choice") && choice[1].equals("data")) data.put(choice[2], choice[3]);
                if (choice[0].equals("choice") && choice[1].equals("services")) {
                    services.put(new JSONObject().put("id", Integer.parseInt(choice[2])).put("label", choice[3]));
                }
            }
            return new JSONObject().put("success", true).put("canWrite", true).put("canLink", true)
                    .put("message", "Szia, " + user + "! Írhatsz bejegyzést ehhez a számhoz.")
                    .put("dataChoices", data).put("serviceChoices", services);
        }
        if (!endpoint.equals("submit")) return new JSONObject().put("success", false).put("message", "Ismeretlen kérés.");
        String kind = request.optString("kind");
        if (!List.of(KINDS).contains(kind)) return new JSONObject().put("success", false).put("message", "Ismeretlen bejegyzéstípus.");
        // A retry with the same request id gets the first answer and adds nothing.
        JSONObject earlier = answered.get(request.optString("requestId"));
        if (earlier != null) return earlier;
        StringBuilder text = new StringBuilder(request.optString("text"));
        for (String key : new String[]{"otherName", "otherPhone", "identityNote", "sos_francia", "fel_ora", "egy_ora", "masfel_ora", "ket_ora"}) {
            String value = request.optString(key);
            if (!value.isEmpty() && !value.equals("0")) text.append(text.length() == 0 ? "" : "; ").append(key).append(": ").append(value);
        }
        String name = request.optString("name").isEmpty() ? name(phone) : request.optString("name");
        entries.add(new String[]{"entry", String.valueOf(Long.parseLong(entries.get(entries.size() - 1)[1]) + 1), phone, name, kind, text.toString(), LocalDate.now().toString()});
        JSONObject answer = new JSONObject().put("success", true).put("message", "Köszönjük! A bejegyzésed megjelent az adatlapon.");
        answered.put(request.optString("requestId"), answer);
        return answer;
    }

    private String name(String phone) {
        String name = "";
        for (String[] entry : entries) if (entry[2].equals(phone) && !entry[3].isEmpty()) name = entry[3];
        return name;
    }

    private String featured() {
        StringBuilder html = new StringBuilder();
        for (String[] ad : records) {
            if (!ad[0].equals("featured")) continue;
            html.append("<a href='").append(esc(ad[1])).append("'><span class='kep'><img src='").append(esc(ad[2])).append("'></span><div>")
                    .append("<span>Kiemelten megbízható hirdető</span>");
            for (int n = 3; n < ad.length; n++) html.append("<span>").append(esc(ad[n])).append("</span>");
            html.append("</div></a>");
        }
        return html.toString();
    }

    /** Three posts older than the cursor, newest first, then the cursor of the last one; none past the end. */
    private String posts(long before) {
        StringBuilder html = new StringBuilder();
        String last = "";
        for (int n = entries.size() - 1, shown = 0; n >= 0 && shown < 3; n--) {
            String[] entry = entries.get(n);
            if (Long.parseLong(entry[1]) >= before) continue;
            html.append("<section class='post'><a class='post-link' href='/telefon/").append(entry[2]).append("/'><h3>")
                    .append(esc(entry[3])).append(" – ").append(PhoneNumbers.display(entry[2])).append("</h3></a><p>").append(esc(entry[5]))
                    .append("</p><time datetime='").append(entry[6]).append("'>").append(entry[6]).append("</time></section>");
            last = entry[1];
            shown++;
        }
        return last.isEmpty() ? "" : html.append("<div class='lista-kurzor' data-utolso-id='").append(last).append("'></div>").toString();
    }

    private void profile(HttpExchange exchange, String phone) throws IOException {
        String name = name(phone);
        StringBuilder reviews = new StringBuilder();
        int count = 0;
        for (int n = entries.size() - 1; n >= 0; n--) {
            String[] entry = entries.get(n);
            if (!entry[2].equals(phone)) continue;
            count++;
            reviews.append("<section class='sg-review'><p class='sg-review-meta'>").append(entry[4]).append(" · <time>").append(entry[6])
                    .append("</time></p><p>").append(esc(entry[5])).append("</p></section>");
        }
        page(exchange, "<title>" + PhoneNumbers.display(phone) + " | SolneZa</title>", "<article class='sg-phone-profile'>"
                + "<div class='sg-entity-answer'><h2>" + PhoneNumbers.display(phone) + (name.isEmpty() ? "" : " – " + esc(name)) + "</h2>"
                + "<p class='sg-direct-answer'><strong>" + PhoneNumbers.display(phone) + "</strong> hirdetőneve: <strong>" + esc(name) + "</strong></p></div>"
                + "<img src='/kepek/" + phone + ".jpg' alt=''><div class='sg-rating'><p class='sg-rating-verdict'>" + count
                + " bejegyzés</p><details>Hogyan számolunk?</details><a class='sg-call' href='tel:+36" + phone + "'>Hívás</a></div>"
                + "<p><button onclick=\"jelmagyarazat()\">Jelmagyarázat</button></p><div id='jelmagyarazat' style='display:none'>⊞ ⊖ ○</div>"
                + "<p><a href='tel:+36" + phone + "'><i class='fa fa-phone'></i>" + PhoneNumbers.display(phone) + "</a></p>"
                + (count == 0 ? "<p>Ehhez a számhoz még nincs bejegyzés.</p>" : reviews) + "</article>");
    }

    private void page(HttpExchange exchange, String head, String main) throws IOException {
        String version = exchange.getRequestHeaders().getFirst("X-SolneZa-App-Version");
        boolean outdated = version != null && Integer.parseInt(version) < minVersion;
        reply(exchange, 200, "text/html", "<!doctype html><html lang='hu'><head><meta charset='utf-8'>" + head
                + (outdated ? "<meta name='solneza-update-required' content='1'>" : "") + "</head><body><header>SolneZa</header><main>"
                + main + "</main><footer>© SolneZa</footer></body></html>");
    }

    private void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String esc(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }
}
