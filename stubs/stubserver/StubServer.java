package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's servers, which no registry serves and which cannot be reached from here:
 * the station's JSON API (GarsatixApiInterface, at /api), its feeds, generic JSON, blog comment
 * form, ad HTML and web radio metadata (JsonApiInterface and XmlApiInterface, at /json), the
 * EarOne now-playing service (/earone), SingRing lyrics (/singring), iTunes search and lookup
 * (/itunes), remote configuration (/config), updates (/update), the podcast tracker (/tracker),
 * Krux (/krux), the Parse server's objects (/parse), and every URL the code names in full,
 * scheme://host/path, at /host/path (the chat
 * upload, the ad server, web pages). The streams, audio and images in its answers are generated and
 * served under /media; each blog is a WordPress site on a host of its own (its sito in the data),
 * reached at /host/ like the other full URLs: feeds, posts at /yyyy/MM/dd/slug/ and comment form.
 * <p>
 * Every answer is computed from the request, the clock and the data files in /stubserver/data/;
 * comments, chat messages, feedback, device preferences and podcast hits sent to it are kept in
 * memory and listed afterwards. It listens on 127.0.0.1 only.
 * <p>
 * Start: {@code java stubserver.StubServer [port]} (port {@link #PORTA_PREDEFINITA} by default), or
 * in a JVM: {@code StubServer server = StubServer.start(0); server.baseUrl(); server.close();}.
 */
public final class StubServer implements AutoCloseable {

    /**
     * The port used when none is given on the command line
     */
    public static final int PORTA_PREDEFINITA = 8080;

    static final DateTimeFormatter DATA_ORA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter GIORNO = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter[] FORMATI_GIORNO = {
            GIORNO, DateTimeFormatter.ISO_LOCAL_DATE, DateTimeFormatter.ofPattern("dd/MM/yyyy"),
            DateTimeFormatter.ofPattern("dd-MM-yyyy")
    };
    /**
     * Host of the station's web pages in the answers (reached at base/host/path)
     */
    private static final String SITO = "www.station.example";

    final Dati dati;
    final Clock orologio;
    final String base;

    /**
     * Blog comments posted, by post id
     */
    final Map<Integer, List<Dati.Commento>> commenti = new HashMap<>();
    /**
     * Chat and live messages posted, oldest first
     */
    final List<Map<String, Object>> messaggi = new ArrayList<>();
    final List<Map<String, Object>> feedback = new ArrayList<>();
    /**
     * Device uuid to the programs (id to name) it wants notifications for
     */
    final Map<String, Map<String, String>> preferenze = new HashMap<>();
    /**
     * Podcast id to the hits the tracker counted
     */
    final Map<String, Integer> ascolti = new HashMap<>();
    /**
     * Parse objects saved, by class and then by objectId
     */
    final Map<String, Map<String, Map<String, Object>>> oggettiParse = new HashMap<>();

    private final HttpServer server;
    private final ExecutorService esecutore;
    private final Garsatix garsatix = new Garsatix(this);
    private final Servizi servizi = new Servizi(this);
    private final Json json = new Json(this);
    private final Media media = new Media(this);
    private final Parse parse = new Parse(this);

    private StubServer(int porta, Clock orologio) throws IOException {
        this.dati = Dati.carica();
        this.orologio = orologio;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        InetAddress indirizzo = server.getAddress().getAddress();
        String host = indirizzo instanceof Inet6Address ? "[" + indirizzo.getHostAddress() + "]" : indirizzo.getHostAddress();
        base = "http://" + host + ":" + server.getAddress().getPort();
        esecutore = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(esecutore);
        server.createContext("/", this::gestisci);
        server.start();
    }

    /**
     * Starts a server on the port (0 = any free port) with the system clock
     */
    public static StubServer start(int porta) throws IOException {
        return start(porta, Clock.systemDefaultZone());
    }

    /**
     * Starts a server on the port (0 = any free port); "now" and the time zone of every answer come
     * from the clock
     */
    public static StubServer start(int porta, Clock orologio) throws IOException {
        return new StubServer(porta, orologio);
    }

    /**
     * http://127.0.0.1:PORT (the loopback address), the base of every URL the app reaches it by
     */
    public String baseUrl() {
        return base;
    }

    @Override
    public void close() {
        server.stop(0);
        esecutore.shutdownNow();
    }

    /**
     * Starts a server on the port given as first argument, or on {@link #PORTA_PREDEFINITA}
     */
    public static void main(String[] args) throws IOException {
        int porta = args.length > 0 ? Integer.parseInt(args[0]) : PORTA_PREDEFINITA;
        StubServer server = start(porta);
        System.out.println("Server stand-in in ascolto su " + server.baseUrl());
    }

    /**
     * Every request: routed by its first path segment; errors are answered as {"errore": message}
     */
    private void gestisci(HttpExchange scambio) {
        try {
            Richiesta r = new Richiesta(scambio);
            try {
                instrada(r);
            } catch (Richiesta.Errore e) {
                r.testo(e.codice, "application/json", new Gson().toJson(mappa("errore", e.getMessage())));
            } catch (RuntimeException e) {
                r.testo(500, "text/plain", "errore interno: " + e);
            }
        } catch (IOException e) {
            // the client went away: nothing left to answer
        } finally {
            scambio.close();
        }
    }

    private void instrada(Richiesta r) throws IOException {
        String primo = r.segmento(0);
        if (primo == null) {
            throw new Richiesta.Errore(404, "percorso sconosciuto: /");
        }
        switch (primo) {
            case "api":
                garsatix.gestisci(r);
                break;
            case "json":
                json.gestisci(r);
                break;
            case "earone":
                servizi.earOne(r);
                break;
            case "singring":
                servizi.singRing(r);
                break;
            case "itunes":
                servizi.itunes(r);
                break;
            case "config":
                servizi.config(r);
                break;
            case "update":
                servizi.aggiornamenti(r);
                break;
            case "tracker":
                servizi.tracker(r);
                break;
            case "krux":
                servizi.krux(r);
                break;
            case "media":
                media.gestisci(r);
                break;
            case "parse":
                parse.gestisci(r);
                break;
            default:
                if (primo.contains(".")) {
                    json.host(r);
                } else {
                    throw new Richiesta.Errore(404, "percorso sconosciuto: /" + String.join("/", r.segmenti));
                }
        }
    }

    LocalDateTime adesso() {
        return LocalDateTime.now(orologio);
    }

    LocalDate oggi() {
        return adesso().toLocalDate();
    }

    /**
     * URL of a page of the station's web site
     */
    String sito(String percorso) {
        return base + "/" + SITO + "/" + percorso;
    }

    /**
     * URL of a file under /media
     */
    String media(String percorso) {
        return base + "/media/" + percorso;
    }

    /**
     * Cover of a song, "" for songs whose cover the app must find on iTunes
     */
    String copertina(Dati.Brano b) {
        return b.copertina ? media("img/copertina-" + b.id + "-300x300.png") : "";
    }

    /**
     * The images of an item: keys thumbnail, medium and large, each a PNG of that size
     */
    Map<String, String> immagini(String nome) {
        Map<String, String> immagini = new LinkedHashMap<>();
        immagini.put("thumbnail", media("img/" + nome + "-160x90.png"));
        immagini.put("medium", media("img/" + nome + "-320x180.png"));
        immagini.put("large", media("img/" + nome + "-640x360.png"));
        return immagini;
    }

    /**
     * A JSON object from key, value, key, value...; null values are left out by Gson
     */
    static Map<String, Object> mappa(Object... chiaviValori) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < chiaviValori.length; i += 2) {
            m.put((String) chiaviValori[i], chiaviValori[i + 1]);
        }
        return m;
    }

    /**
     * A date given as yyyyMMdd, yyyy-MM-dd, dd/MM/yyyy or dd-MM-yyyy
     */
    static LocalDate giorno(String nome, String valore) {
        for (DateTimeFormatter formato : FORMATI_GIORNO) {
            try {
                return LocalDate.parse(valore, formato);
            } catch (DateTimeParseException e) {
                // try the next format
            }
        }
        throw new Richiesta.Errore(400, "data non valida in " + nome + ": " + valore);
    }

    /**
     * Fails with 405 unless the request is a GET
     */
    static void soloGet(Richiesta r) {
        if (!r.metodo.equals("GET")) {
            throw new Richiesta.Errore(405, "metodo non ammesso: " + r.metodo);
        }
    }

    /**
     * Turns "le-onde-corte" into "Le onde corte"
     */
    static String nomeDa(String slug) {
        String testo = slug.replace('-', ' ').replace('_', ' ');
        return testo.isEmpty() ? testo : Character.toUpperCase(testo.charAt(0)) + testo.substring(1);
    }

    /**
     * The items from scarto (offset), at most limite (limit)
     */
    static <T> List<T> pagina(List<T> lista, int limite, int scarto) {
        if (limite < 0 || scarto < 0) {
            throw new Richiesta.Errore(400, "limit e offset non possono essere negativi");
        }
        if (scarto >= lista.size()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(lista.subList(scarto, Math.min(lista.size(), scarto + limite)));
    }
}
