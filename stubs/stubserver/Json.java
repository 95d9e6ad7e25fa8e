/*
 * Answers HTTP requests that stand in for the app's JSON API and for each blog's WordPress site,
 * building every reply from the shared data and clock of the StubServer it is given. gestisci
 * handles base/json paths: it sends POSTs to modulo, which sorts them by body type and fields, and
 * sends GETs by their path segment. host routes a full URL by its first segment to a blog's site,
 * the chat upload, the ad server, the lyrics page or a generic page. Comments, messages, feedback
 * and preferences live in lists and maps on the StubServer, and each change to them or copy of
 * them is made while holding that object's lock. Posts and their comments from the data show only
 * once their time, counted from today through giorni_fa and minuti_dopo, is not after s.adesso().
 */
package stubserver;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static stubserver.StubServer.mappa;

/**
 * Part of the stand-in for the app's servers (see {@link StubServer}): what JsonApiInterface and
 * XmlApiInterface reach at base/json (oEmbed, web radio metadata, ad HTML, device preferences,
 * login, and the forms posted to it), each blog's WordPress site at base/host/ (host: its sito in
 * the data; feeds, posts, their comment feeds and the comment form), and the URLs the code names in
 * full at base/host/path (chat upload, ad server, web pages).
 */
final class Json {

    private static final DateTimeFormatter RFC822 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    private static final int BRANI_SUCCESSIVI = 3;
    private static final int BRANI_PRECEDENTI = 5;
    private static final int POST_NEL_FEED = 10;
    private static final String CHAT = "chat.example";
    private static final String SERVER_PUBBLICITA = "oas.adserver.example";
    private static final String TESTI = "www.music-portal.example";

    private final StubServer s;

    Json(StubServer s) {
        this.s = s;
    }

    /**
     * Answers base/json/...: POSTs by their body, GETs by their path
     */
    void gestisci(Richiesta r) throws IOException {
        if (r.metodo.equals("POST")) {
            modulo(r);
            return;
        }
        StubServer.soloGet(r);
        String cosa = r.segmento(1);
        if (cosa == null) {
            oEmbed(r);
        } else if (cosa.equals("webradio") && r.segmenti.size() == 4 && r.segmento(3).equals("metadata")) {
            r.json(metadati(r.segmento(2)));
        } else if (cosa.equals("adv") && r.segmenti.size() == 3) {
            r.testo(200, "text/html", pubblicita(r.segmento(2), r.param("sezione")));
        } else if (cosa.equals("preferences") && r.segmenti.size() == 2) {
            r.json(preferenze(r));
        } else if (cosa.equals("message") && r.segmenti.size() == 2) {
            r.json(mappa("messages", messaggi(r.param("uuid"))));
        } else if (cosa.equals("feedback") && r.segmenti.size() == 2) {
            synchronized (s) {
                r.json(mappa("feedback", new ArrayList<>(s.feedback)));
            }
        } else {
            throw new Richiesta.Errore(404, "percorso sconosciuto: /" + String.join("/", r.segmenti));
        }
    }

    /**
     * A POST under /json, told apart by its body: JSON is a login, comment_post_ID a blog comment,
     * testata a feedback, uuid and text a live message
     */
    private void modulo(Richiesta r) throws IOException {
        if (r.tipoCorpo().startsWith("application/json")) {
            r.json(login(r));
        } else if (r.param("comment_post_ID") != null) {
            commenta(r);
        } else if (r.param("testata") != null) {
            Map<String, Object> m = mappa("testata", r.obbligatorio("testata"), "uuid", r.obbligatorio("uuid"),
                    "text", r.obbligatorio("text"), "date", s.adesso().format(StubServer.DATA_ORA));
            synchronized (s) {
                s.feedback.add(m);
                m.put("id", s.feedback.size());
            }
            r.json(mappa("status", "ok", "id", m.get("id")));
        } else if (r.param("text") != null) {
            r.json(mappa("status", "ok", "id", messaggio(r)));
        } else {
            throw new Richiesta.Errore(400, "modulo non riconosciuto");
        }
    }

    /**
     * The device's login: its uuid, a token made from what it sent, and the time
     */
    private Map<String, Object> login(Richiesta r) {
        JsonObject corpo = r.corpoJson();
        String uuid = "";
        for (String chiave : new String[]{"uuid", "device_id", "deviceId"}) {
            if (corpo.has(chiave) && corpo.get(chiave).isJsonPrimitive()) {
                uuid = corpo.get(chiave).getAsString();
                break;
            }
        }
        return mappa("status", "ok", "uuid", uuid, "token", impronta(corpo.toString()),
                "date", s.adesso().format(StubServer.DATA_ORA));
    }

    private static String impronta(String testo) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(testo.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Keeps a chat or live message (fields email, phone, uuid, text, and an optional file) and
     * returns its number
     */
    private int messaggio(Richiesta r) {
        Map<String, Object> m = mappa("email", r.param("email"), "phone", r.param("phone"), "uuid", r.obbligatorio("uuid"),
                "text", r.obbligatorio("text"), "date", s.adesso().format(StubServer.DATA_ORA));
        for (Map.Entry<String, Richiesta.Parte> f : r.file.entrySet()) {
            m.put("file", mappa("field", f.getKey(), "name", f.getValue().nomeFile, "type", f.getValue().tipo,
                    "size", f.getValue().dati.length));
        }
        synchronized (s) {
            s.messaggi.add(m);
            m.put("id", s.messaggi.size());
            return s.messaggi.size();
        }
    }

    /**
     * Messages kept, newest first; only the device's when uuid is given
     */
    private List<Object> messaggi(String uuid) {
        List<Object> lista = new ArrayList<>();
        synchronized (s) {
            for (int i = s.messaggi.size() - 1; i >= 0; i--) {
                Map<String, Object> m = s.messaggi.get(i);
                if (uuid == null || uuid.equals(m.get("uuid"))) {
                    lista.add(m);
                }
            }
        }
        return lista;
    }

    /**
     * Keeps a blog comment (author, email, comment, comment_post_ID) for the comments feed
     */
    private void commenta(Richiesta r) throws IOException {
        int id;
        try {
            id = Integer.parseInt(r.obbligatorio("comment_post_ID"));
        } catch (NumberFormatException e) {
            throw new Richiesta.Errore(400, "comment_post_ID non valido");
        }
        Dati.PostBlog post = post(id);
        Dati.Commento c = new Dati.Commento();
        c.autore = r.obbligatorio("author");
        c.email = r.obbligatorio("email");
        c.testo = r.obbligatorio("comment");
        c.quando = s.adesso();
        if (!c.email.contains("@")) {
            throw new Richiesta.Errore(400, "email non valida");
        }
        synchronized (s) {
            s.commenti.computeIfAbsent(id, k -> new ArrayList<>()).add(c);
        }
        // After a stored comment, WordPress's wp-comments-post.php answers with a redirect to the
        // post's comment anchor; this stub answers 200 with a thank-you HTML page. It also always
        // requires author and email, and checks the email only for an "@".
        r.testo(200, "text/html", "<html><body><p>Grazie " + xml(c.autore) + ", il tuo commento a "
                + xml(post.titolo) + " è stato pubblicato.</p></body></html>");
    }

    /**
     * A published blog post, or 404
     */
    private Dati.PostBlog post(int id) {
        for (Dati.Blog b : s.dati.blog) {
            for (Dati.PostBlog p : pubblicati(s, b)) {
                if (p.id == id) {
                    return p;
                }
            }
        }
        throw new Richiesta.Errore(404, "post non trovato: " + id);
    }

    /**
     * The blog's posts already published, newest first
     */
    static List<Dati.PostBlog> pubblicati(StubServer s, Dati.Blog b) {
        List<Dati.PostBlog> lista = new ArrayList<>();
        for (Dati.PostBlog p : b.post) {
            if (!quando(s, p).isAfter(s.adesso())) {
                lista.add(p);
            }
        }
        lista.sort(Comparator.comparing((Dati.PostBlog p) -> quando(s, p)).reversed());
        return lista;
    }

    static LocalDateTime quando(StubServer s, Dati.PostBlog p) {
        return Dati.quando(s.oggi(), p.giorni_fa, p.ora);
    }

    /**
     * http://sito/yyyy/MM/dd/slug/, as WordPress writes a post's address on the blog's own host
     */
    static String permalink(StubServer s, Dati.Blog b, Dati.PostBlog p) {
        return home(b) + quando(s, p).format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) + "/" + p.slug + "/";
    }

    /**
     * http://sito/, the blog's home; its feed is home + "feed/"
     */
    static String home(Dati.Blog b) {
        return "http://" + b.sito + "/";
    }

    /**
     * GET base/json/?url=&adref=: an oEmbed video player for the URL, titled after its last segment
     */
    private void oEmbed(Richiesta r) throws IOException {
        String url = r.obbligatorio("url");
        String adref = r.param("adref") == null ? "" : r.param("adref");
        String[] parti = url.split("[?#]")[0].split("/");
        String ultimo = parti.length == 0 ? "" : parti[parti.length - 1];
        r.json(mappa("type", "video", "version", "1.0", "title", StubServer.nomeDa(ultimo.replaceAll("^\\d+-", "")),
                "provider_name", "Garsatix", "provider_url", s.sito(""), "width", 640, "height", 360,
                "thumbnail_url", s.media("img/embed-" + Math.abs(url.hashCode()) + "-640x360.png"),
                "html", "<iframe src=\"" + xml(url) + (url.contains("?") ? "&" : "?") + "adref=" + xml(adref)
                        + "\" width=\"640\" height=\"360\" frameborder=\"0\" allowfullscreen></iframe>"));
    }

    /**
     * The song now on the web radio, the next ones and the last ones played; an off radio has none
     */
    private Map<String, Object> metadati(String slug) {
        Dati.Webradio w = null;
        for (Dati.Webradio candidata : s.dati.webradio) {
            if (candidata.slug.equals(slug)) {
                w = candidata;
            }
        }
        if (w == null) {
            throw new Richiesta.Errore(404, "webradio sconosciuta: " + slug);
        }
        Map<String, Object> canzoni = new LinkedHashMap<>();
        List<Object> successivi = new ArrayList<>();
        List<Object> precedenti = new ArrayList<>();
        String revisione = "0-" + slug;
        if (w.stato.equals("on")) {
            List<Dati.Brano> giro = s.dati.brani(w);
            Onda.Passaggio ora = Onda.inOnda(giro, s.adesso());
            canzoni.put("now", canzone(ora.brano));
            for (Onda.Passaggio p : Onda.successivi(giro, s.adesso(), BRANI_SUCCESSIVI)) {
                successivi.add(canzone(p.brano));
            }
            for (Onda.Passaggio p : Onda.precedenti(giro, s.adesso(), BRANI_PRECEDENTI)) {
                precedenti.add(canzone(p.brano));
            }
            revisione = ora.inizio.toLocalTime().toSecondOfDay() + "-" + Integer.toHexString((slug + ora.inizio).hashCode());
        }
        canzoni.put("next", successivi);
        canzoni.put("playlist", precedenti);
        return mappa("_id", w.slug, "_rev", revisione, "active", w.stato.equals("on") ? "1" : "0", "json", canzoni);
    }

    /**
     * A song as WebradioSong
     */
    private Map<String, Object> canzone(Dati.Brano b) {
        return mappa("title", b.titolo, "artist", b.artista, "coverUrl", s.copertina(b));
    }

    /**
     * A blog's site, base/sito/...: a POST to wp-comments-post.php keeps a comment, feed/ and
     * yyyy[/MM]/feed/ are its feeds, the rest its posts' pages and comment feeds
     */
    private void sitoBlog(Richiesta r, Dati.Blog blog, List<String> resto) throws IOException {
        if (r.metodo.equals("POST") && resto.size() == 1 && resto.get(0).equals("wp-comments-post.php")) {
            commenta(r);
            return;
        }
        StubServer.soloGet(r);
        if (!resto.isEmpty() && resto.size() <= 3 && resto.get(resto.size() - 1).equals("feed")) {
            r.testo(200, "application/rss+xml", feedBlog(blog, resto));
        } else {
            paginaBlog(r, blog, resto);
        }
    }

    /**
     * feed/ (latest posts), {yyyy}/feed/ (that year), {yyyy}/{MM}/feed/ (that month)
     */
    private String feedBlog(Dati.Blog blog, List<String> resto) {
        Integer anno = resto.size() >= 2 ? numero(resto.get(0)) : null;
        Integer mese = resto.size() == 3 ? numero(resto.get(1)) : null;
        if (mese != null && (mese < 1 || mese > 12)) {
            throw new Richiesta.Errore(400, "mese non valido: " + mese);
        }
        StringBuilder voci = new StringBuilder();
        int quanti = 0;
        for (Dati.PostBlog p : pubblicati(s, blog)) {
            LocalDateTime quando = quando(s, p);
            // Year and month feeds here list every published post of that period, while WordPress
            // caps every feed, archive feeds included, at its posts-per-feed setting (10 by
            // default); only the plain feed/ is capped here, at POST_NEL_FEED.
            boolean scelto = anno == null ? quanti < POST_NEL_FEED
                    : quando.getYear() == anno && (mese == null || quando.getMonthValue() == mese);
            if (!scelto) {
                continue;
            }
            quanti++;
            String link = permalink(s, blog, p);
            voci.append("<item><title>").append(xml(p.titolo)).append("</title><link>").append(xml(link))
                    .append("</link><comments>").append(xml(link)).append("#comments</comments><pubDate>")
                    .append(data(quando)).append("</pubDate><dc:creator>").append(xml(blog.nome))
                    .append("</dc:creator><guid isPermaLink=\"false\">").append(xml(home(blog) + "?p=" + p.id))
                    .append("</guid><description>").append(xml(p.testo.replaceAll("<[^>]*>", "")))
                    .append("</description><content:encoded><![CDATA[").append(p.testo)
                    .append("]]></content:encoded><wfw:commentRss>").append(xml(link)).append("feed/</wfw:commentRss>")
                    .append("<slash:comments>").append(commenti(p).size()).append("</slash:comments>")
                    .append("<post-id xmlns=\"com-wordpress:feed-additions:1\">").append(p.id).append("</post-id></item>");
        }
        return rss(blog.nome, home(blog), blog.descrizione, voci);
    }

    private static Integer numero(String testo) {
        try {
            return Integer.parseInt(testo);
        } catch (NumberFormatException e) {
            throw new Richiesta.Errore(404, "feed sconosciuto");
        }
    }

    /**
     * The post's comments already visible, the data's and those posted, oldest first
     */
    private List<Dati.Commento> commenti(Dati.PostBlog p) {
        List<Dati.Commento> lista = new ArrayList<>();
        for (Dati.Commento c : p.commenti) {
            LocalDateTime quando = quando(s, p).plusMinutes(c.minuti_dopo);
            if (!quando.isAfter(s.adesso())) {
                Dati.Commento visibile = new Dati.Commento();
                visibile.autore = c.autore;
                visibile.testo = c.testo;
                visibile.quando = quando;
                lista.add(visibile);
            }
        }
        synchronized (s) {
            lista.addAll(s.commenti.getOrDefault(p.id, new ArrayList<>()));
        }
        lista.sort(Comparator.comparing((Dati.Commento c) -> c.quando));
        return lista;
    }

    /**
     * yyyy/MM/dd/slug/ is the post's page (so is ?p=ID, its guid); yyyy/MM/dd/slug/feed/ its
     * comments feed, newest first
     */
    private void paginaBlog(Richiesta r, Dati.Blog blog, List<String> resto) throws IOException {
        Dati.PostBlog post = null;
        for (Dati.PostBlog p : pubblicati(s, blog)) {
            String percorso = permalink(s, blog, p).substring(home(blog).length());
            if (percorso.equals(String.join("/", resto.subList(0, Math.min(4, resto.size()))) + "/")
                    || (resto.isEmpty() && String.valueOf(p.id).equals(r.param("p")))) {
                post = p;
            }
        }
        if (post == null || resto.size() > 5 || (resto.size() == 5 && !resto.get(4).equals("feed"))) {
            throw new Richiesta.Errore(404, "pagina non trovata");
        }
        String link = permalink(s, blog, post);
        if (resto.size() <= 4) {
            r.testo(200, "text/html", "<html><head><title>" + xml(post.titolo) + "</title></head><body><h1>"
                    + xml(post.titolo) + "</h1>" + post.testo + "</body></html>");
            return;
        }
        List<Dati.Commento> commenti = commenti(post);
        StringBuilder voci = new StringBuilder();
        for (int i = commenti.size() - 1; i >= 0; i--) {
            Dati.Commento c = commenti.get(i);
            voci.append("<item><title>").append(xml("Di: " + c.autore)).append("</title><link>").append(xml(link))
                    .append("#comment-").append(i + 1).append("</link><dc:creator>").append(xml(c.autore))
                    .append("</dc:creator><pubDate>").append(data(c.quando)).append("</pubDate><guid isPermaLink=\"false\">")
                    .append(xml(link)).append("#comment-").append(i + 1).append("</guid><description>").append(xml(c.testo))
                    .append("</description><content:encoded><![CDATA[<p>").append(xml(c.testo))
                    .append("</p>]]></content:encoded></item>");
        }
        r.testo(200, "application/rss+xml", rss("Commenti a: " + post.titolo, link, "Commenti a " + post.titolo, voci));
    }

    /**
     * An RSS 2.0 document with the namespaces WordPress uses
     */
    private String rss(String titolo, String link, String descrizione, CharSequence voci) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\""
                + " xmlns:wfw=\"http://wellformedweb.org/CommentAPI/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:slash=\"http://purl.org/rss/1.0/modules/slash/\"><channel><title>" + xml(titolo)
                + "</title><link>" + xml(link) + "</link><description>" + xml(descrizione)
                + "</description><lastBuildDate>" + data(s.adesso()) + "</lastBuildDate><language>it-IT</language>"
                + voci + "</channel></rss>\n";
    }

    /**
     * A time as RFC 822, in the English the RSS readers expect
     */
    private String data(LocalDateTime quando) {
        return quando.atZone(s.orologio.getZone()).format(RFC822);
    }

    /**
     * Ad HTML of a slot (masthead, bigRectangle, floor) for a section: the first campaign booked on
     * the section (or on the section it starts with), else the one booked on "generica"
     */
    private String pubblicita(String formato, String sezione) {
        List<Integer> misure = null;
        for (Map.Entry<String, List<Integer>> f : s.dati.pubblicita.formati.entrySet()) {
            if (f.getKey().equalsIgnoreCase(formato)) {
                misure = f.getValue();
                formato = f.getKey();
            }
        }
        if (misure == null) {
            throw new Richiesta.Errore(404, "formato sconosciuto: " + formato);
        }
        Dati.Campagna campagna = campagna(sezione == null || sezione.isEmpty() ? "generica" : sezione);
        String immagine = s.media("img/adv-" + campagna.nome + "-" + misure.get(0) + "x" + misure.get(1) + ".png");
        return "<div class=\"adv adv-" + formato + "\"><a href=\"" + xml(s.sito("promo/" + campagna.nome + "/"))
                + "\"><img src=\"" + xml(immagine) + "\" width=\"" + misure.get(0) + "\" height=\"" + misure.get(1)
                + "\" alt=\"" + xml(campagna.titolo) + "\"/></a></div>";
    }

    /**
     * The first campaign booked on the section (or on the section it starts with), else the one booked on "generica"
     */
    private Dati.Campagna campagna(String sezione) {
        Dati.Campagna generica = null;
        for (Dati.Campagna c : s.dati.pubblicita.campagne) {
            for (String prenotata : c.sezioni) {
                if (sezione.equals(prenotata) || sezione.startsWith(prenotata + "_")) {
                    return c;
                }
                if (prenotata.equals("generica") && generica == null) {
                    generica = c;
                }
            }
        }
        return generica;
    }

    /**
     * /json/preferences?uuid=&program_id=&program_name=&enable=: turns a program's notifications on
     * or off for the device, and lists the programs it has on
     */
    private Map<String, Object> preferenze(Richiesta r) {
        String uuid = r.obbligatorio("uuid");
        List<Object> programmi = new ArrayList<>();
        synchronized (s) {
            Map<String, String> scelti = s.preferenze.computeIfAbsent(uuid, k -> new LinkedHashMap<>());
            if (r.param("program_id") != null) {
                String id = r.obbligatorio("program_id");
                String attiva = r.obbligatorio("enable");
                if (attiva.equals("1") || attiva.equalsIgnoreCase("true")) {
                    scelti.put(id, r.param("program_name") == null ? "" : r.param("program_name"));
                } else if (attiva.equals("0") || attiva.equalsIgnoreCase("false")) {
                    scelti.remove(id);
                } else {
                    throw new Richiesta.Errore(400, "enable deve essere true o false");
                }
            }
            for (Map.Entry<String, String> p : scelti.entrySet()) {
                programmi.add(mappa("id", p.getKey(), "name", p.getValue()));
            }
        }
        return mappa("uuid", uuid, "programs", programmi);
    }

    /**
     * base/host/path for a URL named in full: a blog's site, the chat upload (POST keeps a message,
     * GET lists them), the ad server (the interstitial as JSON, other slots as HTML), the lyrics
     * copyright page, and any other page as a small HTML page titled after its path
     */
    void host(Richiesta r) throws IOException {
        String host = r.segmento(0);
        String percorso = String.join("/", r.segmenti.subList(1, r.segmenti.size()));
        for (Dati.Blog b : s.dati.blog) {
            if (b.sito.equals(host)) {
                sitoBlog(r, b, r.segmenti.subList(1, r.segmenti.size()));
                return;
            }
        }
        if (host.equals(CHAT) && percorso.equals("api/message/index.php")) {
            if (r.metodo.equals("POST")) {
                r.json(mappa("status", "ok", "id", messaggio(r)));
            } else {
                StubServer.soloGet(r);
                r.json(mappa("messages", messaggi(r.param("uuid"))));
            }
            return;
        }
        StubServer.soloGet(r);
        if (host.equals(SERVER_PUBBLICITA) && percorso.startsWith("RealMedia/ads/adstream_sx.ads/") && r.segmenti.size() == 7) {
            String sezione = r.segmento(5);
            String posizione = r.segmento(6).contains("@") ? r.segmento(6).substring(r.segmento(6).indexOf('@') + 1) : "";
            if (sezione.equals("interstitial")) {
                Dati.Campagna c = campagna(sezione);
                List<Integer> misure = s.dati.pubblicita.formati.get("interstitial");
                r.json(mappa("exposure_cap", s.dati.pubblicita.interstitial.tetto,
                        "exposure_time", s.dati.pubblicita.interstitial.secondi,
                        "imageURL", s.media("img/adv-" + c.nome + "-" + misure.get(0) + "x" + misure.get(1) + ".png"),
                        "targetURL", s.sito("promo/" + c.nome + "/")));
            } else {
                String formato = posizione.equals("Middle") ? "bigRectangle" : posizione.equals("Bottom") ? "floor" : "masthead";
                r.testo(200, "text/html", pubblicita(formato, sezione));
            }
            return;
        }
        String titolo;
        String corpo;
        if (host.equals(TESTI) && percorso.equals("testi/copyright")) {
            String id = r.obbligatorio("song_id");
            Dati.Brano brano = null;
            for (Dati.Brano b : s.dati.brani) {
                if (b.singring_id.equals(id)) {
                    brano = b;
                }
            }
            if (brano == null) {
                throw new Richiesta.Errore(404, "testo non trovato: " + id);
            }
            titolo = brano.titolo + " - " + brano.artista;
            corpo = "<p>Testo di " + xml(brano.titolo) + " (" + xml(brano.artista) + "), pubblicato su licenza.</p>";
        } else {
            String ultimo = r.segmenti.size() > 1 ? r.segmento(r.segmenti.size() - 1) : host;
            titolo = StubServer.nomeDa(ultimo.replaceAll("^\\d+-", ""));
            corpo = "<p>" + xml(host + "/" + percorso) + "</p>";
        }
        r.testo(200, "text/html", "<html><head><title>" + xml(titolo) + "</title></head><body><h1>" + xml(titolo)
                + "</h1>" + corpo + "</body></html>");
    }

    /**
     * Escapes text for XML and HTML
     */
    static String xml(String testo) {
        return testo.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
