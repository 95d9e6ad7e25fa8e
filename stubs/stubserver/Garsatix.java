/*
 * Answers the station's JSON API under base/api by switching on the second path segment; other
 * segment counts or unknown names give a 404 Richiesta.Errore, and bad parameters give a 400. Each
 * builder reads the loaded Dati through the shared StubServer, turns items into maps with mappa
 * and writes them with r.json. What is listed depends on the server clock (s.oggi(), s.adesso()):
 * articles dated after now are left out, Onda picks the slot on air, and archive and ranking days
 * appear only once that day's last slot of the program has ended. Pages are cut with
 * StubServer.pagina. Podcast listens come from the data, scaled down for older days, plus the
 * server's ascolti counts, which are read while holding the server object's lock.
 */
package stubserver;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.mappa;

/**
 * Part of the stand-in for the app's servers (see {@link StubServer}): the station's JSON API that
 * GarsatixApiInterface calls, at base/api.
 */
final class Garsatix {

    private static final String SEZIONE_PREDEFINITA = "radio";
    private static final int MAX_GIORNI_ARCHIVIO = 366;

    private final StubServer s;

    Garsatix(StubServer s) {
        this.s = s;
    }

    /**
     * Answers GET base/api/NAME, one method of GarsatixApiInterface each
     */
    void gestisci(Richiesta r) throws IOException {
        StubServer.soloGet(r);
        if (r.segmenti.size() != 2) {
            throw new Richiesta.Errore(404, "percorso sconosciuto");
        }
        switch (r.segmento(1)) {
            case "webradios":
                r.json(webradios(r.param("orderby"), r.param("order")));
                break;
            case "chart":
                r.json(mappa("date", s.oggi().with(DayOfWeek.MONDAY).toString(),
                        "tracks", classifica(r.intero("limit", 50), r.intero("offset", 0))));
                break;
            case "post":
                r.json(articolo(articolo(r.intero("id"))));
                break;
            case "list":
                Dati.Articolo lista = articolo(r.intero("id"));
                if (!lista.formato.equals("Lista")) {
                    throw new Richiesta.Errore(404, "l'articolo " + lista.id + " non è una lista");
                }
                r.json(articolo(lista));
                break;
            case "whatshot":
                r.json(mappa("news", notizie(r.param("category"), r.param("post_type"),
                        r.intero("limit", 10), r.intero("offset", 0))));
                break;
            case "topviral":
                r.json(mappa("virals", virali(r.intero("limit", 10))));
                break;
            case "bloggers":
                r.json(mappa("blogs", blogger()));
                break;
            case "announcements":
                r.json(annunci(r.param("area"), articolo(r.intero("post_id"))));
                break;
            case "schedules":
                r.json(palinsesto(sezione(r)));
                break;
            case "programs_ondemand":
                r.json(mappa("programs", onDemand(sezione(r))));
                break;
            case "streaming_urls":
                r.json(mappa("hds", s.media("live/diretta.f4m"), "hls", s.media("live/diretta.m3u8"),
                        "m3u8", s.media("live/diretta.m3u8")));
                break;
            case "program_onair":
                r.json(inOnda(sezione(r)));
                break;
            case "top50podcast":
                r.json(podcastPiuAscoltati());
                break;
            case "archive_ondemand":
                r.json(archivio(r));
                break;
            case "posts_related":
                r.json(mappa("news", correlati(articolo(r.intero("post_id")), r.obbligatorio("taxonomy_name"),
                        r.intero("limit", 5))));
                break;
            default:
                throw new Richiesta.Errore(404, "percorso sconosciuto: /api/" + r.segmento(1));
        }
    }

    /**
     * The web radios (a bare array) ordered by menu_order (the default), id or title, asc or desc
     */
    private List<Object> webradios(String ordinaPer, String ordine) {
        Comparator<Dati.Webradio> confronto;
        switch (ordinaPer == null ? "" : ordinaPer) {
            case "":
            case "menu_order":
                confronto = Comparator.comparingInt(w -> w.ordine);
                break;
            case "id":
                confronto = Comparator.comparingInt(w -> w.id);
                break;
            case "title":
                confronto = Comparator.comparing(w -> w.titolo);
                break;
            default:
                throw new Richiesta.Errore(400, "orderby non gestito: " + ordinaPer);
        }
        if ("desc".equalsIgnoreCase(ordine)) {
            confronto = confronto.reversed();
        } else if (ordine != null && !ordine.isEmpty() && !"asc".equalsIgnoreCase(ordine)) {
            throw new Richiesta.Errore(400, "order non gestito: " + ordine);
        }
        List<Dati.Webradio> ordinate = new ArrayList<>(s.dati.webradio);
        ordinate.sort(confronto);
        List<Object> lista = new ArrayList<>();
        for (Dati.Webradio w : ordinate) {
            lista.add(mappa("id", w.id, "url", s.sito("webradio/" + w.slug + "/"), "title", w.titolo,
                    "description", w.descrizione, "images", s.immagini("webradio-" + w.slug),
                    "streaming_url_hls", s.media("live/" + w.slug + ".m3u8"),
                    "streaming_url_hds", s.media("live/" + w.slug + ".f4m"),
                    "metadata_url", s.base + "/json/webradio/" + w.slug + "/metadata",
                    "is_featured", w.in_evidenza ? "1" : "0", "status", w.stato));
        }
        return lista;
    }

    /**
     * One page of the chart; position counts from the top of the whole chart
     */
    private List<Object> classifica(int limite, int scarto) {
        List<Object> tracce = new ArrayList<>();
        int posizione = scarto;
        for (Dati.VoceClassifica voce : StubServer.pagina(s.dati.classifica, limite, scarto)) {
            Dati.Brano b = s.dati.brano(voce.brano);
            List<Object> persone = new ArrayList<>();
            for (String nome : voce.senza_artista ? new String[0] : b.artista.split(" feat\\. | & ")) {
                persone.add(mappa("name", nome));
            }
            posizione++;
            tracce.add(mappa("id", b.id, "name", b.titolo, "url", s.sito("brani/" + b.id + "/"),
                    "coverUrl", s.copertina(b), "track_itunes_id", String.valueOf(b.itunes_id),
                    "track_audio_file", s.media("audio/anteprime/" + b.id + ".mp3"), "track_video_file", "",
                    "previous_position", voce.precedente, "track_singring_id", b.singring_id,
                    "weeks", String.valueOf(voce.settimane), "position", posizione, "personas", persone));
        }
        return tracce;
    }

    /**
     * A published article, or 404
     */
    private Dati.Articolo articolo(int id) {
        for (Dati.Articolo a : pubblicati()) {
            if (a.id == id) {
                return a;
            }
        }
        throw new Richiesta.Errore(404, "articolo non trovato: " + id);
    }

    /**
     * Articles already published, newest first
     */
    private List<Dati.Articolo> pubblicati() {
        List<Dati.Articolo> lista = new ArrayList<>();
        for (Dati.Articolo a : s.dati.articoli) {
            if (!quando(a).isAfter(s.adesso())) {
                lista.add(a);
            }
        }
        lista.sort(Comparator.comparing(this::quando).reversed());
        return lista;
    }

    private LocalDateTime quando(Dati.Articolo a) {
        return Dati.quando(s.oggi(), a.giorni_fa, a.ora);
    }

    /**
     * An article as a list item (GarsatixNews, GarsatixPost)
     */
    private Map<String, Object> notizia(Dati.Articolo a) {
        return mappa("id", String.valueOf(a.id), "title", a.titolo,
                "date", quando(a).atZone(s.orologio.getZone()).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
                "description", a.sommario, "kicker", a.occhiello,
                "link", s.sito(a.tassonomie.get("category").get(0) + "/" + a.id + "-" + a.slug + "/"),
                "target", "_self", "images", s.immagini("articolo-" + a.id), "content_type", a.formato,
                "post_type", a.tipo);
    }

    /**
     * A whole article: the list item plus terms, body, paragraphs of a list and photos of a gallery
     */
    private Map<String, Object> articolo(Dati.Articolo a) {
        Map<String, Object> m = notizia(a);
        Map<String, Object> termini = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> t : a.tassonomie.entrySet()) {
            List<Object> lista = new ArrayList<>();
            for (String slug : t.getValue()) {
                lista.add(mappa("name", StubServer.nomeDa(slug), "slug", slug, "taxonomy", t.getKey()));
            }
            termini.put(t.getKey(), lista);
        }
        m.put("terms", termini);
        m.put("content", a.testo.replace("{base}", s.base));
        m.put("views", a.visite);
        if (!a.paragrafi.isEmpty()) {
            List<Object> paragrafi = new ArrayList<>();
            for (int i = 0; i < a.paragrafi.size(); i++) {
                Dati.Paragrafo p = a.paragrafi.get(i);
                paragrafi.add(mappa("is_ordered", 1, "title", (i + 1) + ". " + p.titolo, "title_text", p.titolo,
                        "description", p.testo, "media", s.media("img/articolo-" + a.id + "-" + (i + 1) + "-640x360.png"),
                        "listicle_type", "image", "position", i + 1));
            }
            m.put("paragraphs", paragrafi);
        }
        if (a.foto > 0) {
            List<String> foto = new ArrayList<>();
            for (int i = 1; i <= a.foto; i++) {
                foto.add(s.media("img/articolo-" + a.id + "-foto" + i + "-1024x768.png"));
            }
            m.put("gallery", foto);
        }
        return m;
    }

    /**
     * One page of the published articles of a category and post type (empty or absent: any), newest first
     */
    private List<Object> notizie(String categoria, String tipo, int limite, int scarto) {
        List<Dati.Articolo> scelti = new ArrayList<>();
        for (Dati.Articolo a : pubblicati()) {
            boolean categoriaOk = categoria == null || categoria.isEmpty() || a.tassonomie.get("category").contains(categoria);
            boolean tipoOk = tipo == null || tipo.isEmpty() || a.tipo.equals(tipo);
            if (categoriaOk && tipoOk) {
                scelti.add(a);
            }
        }
        List<Object> lista = new ArrayList<>();
        for (Dati.Articolo a : StubServer.pagina(scelti, limite, scarto)) {
            lista.add(notizia(a));
        }
        return lista;
    }

    /**
     * The most read articles first
     */
    private List<Object> virali(int limite) {
        List<Dati.Articolo> ordinati = pubblicati();
        ordinati.sort(Comparator.comparingInt((Dati.Articolo a) -> a.visite).reversed());
        List<Object> lista = new ArrayList<>();
        for (Dati.Articolo a : StubServer.pagina(ordinati, limite, 0)) {
            Map<String, Object> m = notizia(a);
            m.put("views", a.visite);
            lista.add(m);
        }
        return lista;
    }

    /**
     * Each blog with its latest post, the most recently updated blog first
     */
    private List<Object> blogger() {
        List<Map<String, Object>> lista = new ArrayList<>();
        for (Dati.Blog b : s.dati.blog) {
            List<Dati.PostBlog> post = Json.pubblicati(s, b);
            if (post.isEmpty()) {
                continue;
            }
            Dati.PostBlog ultimo = post.get(0);
            lista.add(mappa("blog_name", b.nome, "blog_feed", Json.home(b) + "feed/",
                    "title", ultimo.titolo, "link", Json.permalink(s, b, ultimo), "target", "_self",
                    "description", b.descrizione, "images", s.immagini("blog-" + b.slug),
                    "ultimo", Json.quando(s, ultimo)));
        }
        lista.sort(Comparator.comparing((Map<String, Object> m) -> (LocalDateTime) m.get("ultimo")).reversed());
        List<Object> risultato = new ArrayList<>();
        for (Map<String, Object> m : lista) {
            m.remove("ultimo");
            risultato.add(m);
        }
        return risultato;
    }

    /**
     * The article's announcements in the area (empty or absent: any), a bare array
     */
    private List<Object> annunci(String area, Dati.Articolo a) {
        List<Object> lista = new ArrayList<>();
        for (Dati.Annuncio an : s.dati.annunci) {
            if (an.articolo == a.id && (area == null || area.isEmpty() || an.area.equals(area))) {
                lista.add(mappa("title", an.titolo, "description", an.descrizione,
                        "url", s.sito("annunci/" + an.area + "/" + a.id + "-" + a.slug + "/")));
            }
        }
        return lista;
    }

    /**
     * The week of the section named by the section parameter ("radio" when absent), or 404
     */
    private List<Dati.Fascia> sezione(Richiesta r) {
        String nome = r.param("section");
        if (nome == null || nome.isEmpty()) {
            nome = SEZIONE_PREDEFINITA;
        }
        List<Dati.Fascia> settimana = s.dati.palinsesto.get(nome);
        if (settimana == null) {
            throw new Richiesta.Errore(404, "sezione sconosciuta: " + nome);
        }
        return settimana;
    }

    /**
     * A slot of the schedule as GarsatixPalinsestoProgram
     */
    private Map<String, Object> programma(Dati.Fascia f) {
        Dati.Programma p = s.dati.programma(f.programma);
        return mappa("id", p.id, "url", paginaProgramma(p), "title", p.titolo, "description", p.descrizione,
                "mode", f.replica ? "replica" : "diretta", "time_start", f.inizio, "time_end", f.fine,
                "images", s.immagini("programma-" + p.slug), "speakers", conduttori(p));
    }

    private String paginaProgramma(Dati.Programma p) {
        return s.sito("programmi/" + p.slug + "/");
    }

    private List<Object> conduttori(Dati.Programma p) {
        List<Object> lista = new ArrayList<>();
        for (String nome : p.conduttori) {
            lista.add(mappa("name", nome));
        }
        return lista;
    }

    /**
     * This week, Monday first, with the flat list, the cumulative count per day and the position of
     * the program on air now
     */
    private Map<String, Object> palinsesto(List<Dati.Fascia> settimana) {
        LocalDate lunedi = s.oggi().with(DayOfWeek.MONDAY);
        Dati.Fascia ora = Onda.fascia(settimana, s.adesso());
        List<Object> giorni = new ArrayList<>();
        List<Object> tutti = new ArrayList<>();
        int[] indice = new int[7];
        int inOnda = -1;
        for (int g = 1; g <= 7; g++) {
            List<Object> programmi = new ArrayList<>();
            for (Dati.Fascia f : Onda.giorno(settimana, g)) {
                if (f == ora && g == s.oggi().getDayOfWeek().getValue()) {
                    inOnda = tutti.size() + programmi.size();
                }
                programmi.add(programma(f));
            }
            tutti.addAll(programmi);
            indice[g - 1] = tutti.size();
            giorni.add(mappa("id", String.valueOf(g), "date", lunedi.plusDays(g - 1).toString(), "programs", programmi));
        }
        return mappa("week", giorni, "programsList", tutti, "index", indice, "indexOnAir", inOnda);
    }

    /**
     * The programs of the section that have podcasts or replays
     */
    private List<Object> onDemand(List<Dati.Fascia> settimana) {
        List<Object> lista = new ArrayList<>();
        for (Dati.Programma p : s.dati.programmi) {
            boolean inSezione = settimana.stream().anyMatch(f -> f.programma.equals(p.id));
            if (inSezione && !(p.podcast_id.isEmpty() && p.reloaded_id.isEmpty())) {
                List<Object> temi = new ArrayList<>();
                for (String tema : p.temi) {
                    temi.add(mappa("name", StubServer.nomeDa(tema), "slug", tema));
                }
                lista.add(mappa("id", p.id, "title", p.titolo, "description", p.descrizione,
                        "podcast_id", p.podcast_id, "reloaded_id", p.reloaded_id,
                        "images", s.immagini("programma-" + p.slug), "terms", temi, "speakers", conduttori(p)));
            }
        }
        return lista;
    }

    /**
     * The section's program on air now, or 404 in a gap of the schedule
     */
    private Map<String, Object> inOnda(List<Dati.Fascia> settimana) {
        Dati.Fascia f = Onda.fascia(settimana, s.adesso());
        if (f == null) {
            throw new Richiesta.Errore(404, "nessun programma in onda");
        }
        Dati.Programma p = s.dati.programma(f.programma);
        return mappa("id", p.id, "url", paginaProgramma(p), "date", s.oggi().toString(),
                "time_start", f.inizio, "time_end", f.fine, "mode", f.replica ? "replica" : "diretta",
                "program", mappa("id", p.id, "name", p.titolo, "description", p.descrizione,
                        "url", paginaProgramma(p), "images", s.immagini("programma-" + p.slug)),
                "speakers", conduttori(p));
    }

    /**
     * When the program's last slot of that day ends (in any section), or null if it is not on air
     * that day
     */
    private LocalDateTime finePuntata(Dati.Programma p, LocalDate giorno) {
        int fine = -1;
        for (List<Dati.Fascia> settimana : s.dati.palinsesto.values()) {
            for (Dati.Fascia f : Onda.giorno(settimana, giorno.getDayOfWeek().getValue())) {
                if (f.programma.equals(p.id)) {
                    fine = Math.max(fine, f.fineMinuti());
                }
            }
        }
        return fine < 0 ? null : giorno.atStartOfDay().plusMinutes(fine);
    }

    /**
     * The podcasts of one day's episode
     */
    private List<Map<String, Object>> podcast(Dati.Programma p, LocalDate giorno) {
        List<Map<String, Object>> lista = new ArrayList<>();
        for (int n = 1; n <= p.podcast.size(); n++) {
            String id = p.podcast_id + "-" + giorno.format(StubServer.GIORNO) + "-" + n;
            lista.add(mappa("id", id, "title", p.podcast.get(n - 1).titolo,
                    "file", s.media("audio/podcast/" + id + ".mp3"),
                    "url", s.sito("programmi/" + p.slug + "/podcast/" + id + "/"),
                    "date", giorno.format(StubServer.GIORNO)));
        }
        return lista;
    }

    /**
     * Days from da to a (both included, newest first) with an episode already over: its podcasts if
     * pid is the program's podcast id, its full replay if rid is its replay id
     */
    private Map<String, Object> archivio(Dati.Programma p, boolean conPodcast, boolean conRiascolto, LocalDate da, LocalDate a) {
        Map<String, Object> giorni = new LinkedHashMap<>();
        for (LocalDate g = a; !g.isBefore(da); g = g.minusDays(1)) {
            LocalDateTime fine = finePuntata(p, g);
            if (fine == null || fine.isAfter(s.adesso())) {
                continue;
            }
            String chiave = g.format(StubServer.GIORNO);
            Map<String, Object> giorno = new LinkedHashMap<>();
            if (conPodcast) {
                giorno.put("podcast", podcast(p, g));
            }
            if (conRiascolto) {
                String id = p.reloaded_id + "-" + chiave;
                giorno.put("reloaded", mappa("id", id, "title", chiave, "file", s.media("audio/reloaded/" + id + ".mp3"),
                        "url", s.sito("programmi/" + p.slug + "/puntate/" + chiave + "/")));
            }
            giorni.put(chiave, giorno);
        }
        return giorni;
    }

    /**
     * archive_ondemand: the program whose podcast id is pid or replay id is rid, over the last last_day days or from date_start to date_end
     */
    private Map<String, Object> archivio(Richiesta r) {
        String pid = r.param("pid") == null ? "" : r.param("pid").trim();
        String rid = r.param("rid") == null ? "" : r.param("rid").trim();
        if (pid.isEmpty() && rid.isEmpty()) {
            throw new Richiesta.Errore(400, "serve pid o rid");
        }
        Dati.Programma programma = null;
        for (Dati.Programma p : s.dati.programmi) {
            if ((!pid.isEmpty() && pid.equals(p.podcast_id)) || (!rid.isEmpty() && rid.equals(p.reloaded_id))) {
                programma = p;
                break;
            }
        }
        if (programma == null) {
            throw new Richiesta.Errore(404, "nessun programma con pid " + pid + " o rid " + rid);
        }
        LocalDate oggi = s.oggi();
        LocalDate da;
        LocalDate a;
        if (r.param("last_day") != null) {
            int giorni = r.intero("last_day", 0);
            if (giorni <= 0 || giorni > MAX_GIORNI_ARCHIVIO) {
                throw new Richiesta.Errore(400, "last_day fuori misura: " + giorni);
            }
            a = oggi;
            da = oggi.minusDays(giorni - 1);
        } else {
            da = StubServer.giorno("date_start", r.obbligatorio("date_start"));
            a = StubServer.giorno("date_end", r.obbligatorio("date_end"));
            if (a.isAfter(oggi)) {
                a = oggi;
            }
            if (ChronoUnit.DAYS.between(da, a) > MAX_GIORNI_ARCHIVIO) {
                throw new Richiesta.Errore(400, "intervallo troppo lungo");
            }
        }
        return archivio(programma, !pid.isEmpty() && pid.equals(programma.podcast_id),
                !rid.isEmpty() && rid.equals(programma.reloaded_id), da, a);
    }

    /**
     * The podcasts of the last seven days, ranked by listens: the data's daily listens, fewer for
     * older days, plus the hits the tracker counted
     */
    private List<Object> podcastPiuAscoltati() {
        List<Map<String, Object>> candidati = new ArrayList<>();
        for (int giorniFa = 0; giorniFa < 7; giorniFa++) {
            LocalDate giorno = s.oggi().minusDays(giorniFa);
            for (Dati.Programma p : s.dati.programmi) {
                LocalDateTime fine = finePuntata(p, giorno);
                if (p.podcast.isEmpty() || fine == null || fine.isAfter(s.adesso())) {
                    continue;
                }
                List<Map<String, Object>> podcast = podcast(p, giorno);
                for (int n = 0; n < podcast.size(); n++) {
                    Map<String, Object> audio = podcast.get(n);
                    audio.put("program", mappa("id", Integer.parseInt(p.id), "title", p.titolo,
                            "url", paginaProgramma(p), "images", s.immagini("programma-" + p.slug)));
                    int punti = p.podcast.get(n).ascolti * (7 - giorniFa) / 7;
                    synchronized (s) {
                        punti += s.ascolti.getOrDefault((String) audio.get("id"), 0);
                    }
                    candidati.add(mappa("punti", punti, "audio", audio));
                }
            }
        }
        candidati.sort(Comparator.comparingInt((Map<String, Object> m) -> (Integer) m.get("punti")).reversed());
        List<Object> lista = new ArrayList<>();
        for (Map<String, Object> c : StubServer.pagina(candidati, 50, 0)) {
            lista.add(mappa("position", lista.size() + 1, "audio", c.get("audio")));
        }
        return lista;
    }

    /**
     * Other articles sharing terms of the taxonomy with the post, most shared terms first
     */
    private List<Object> correlati(Dati.Articolo a, String tassonomia, int limite) {
        List<String> termini = a.tassonomie.getOrDefault(tassonomia, new ArrayList<>());
        List<Map<String, Object>> candidati = new ArrayList<>();
        for (Dati.Articolo altro : pubblicati()) {
            long comuni = altro.tassonomie.getOrDefault(tassonomia, new ArrayList<>()).stream().filter(termini::contains).count();
            if (altro.id != a.id && comuni > 0) {
                candidati.add(mappa("comuni", comuni, "notizia", notizia(altro)));
            }
        }
        candidati.sort(Comparator.comparingLong((Map<String, Object> m) -> (Long) m.get("comuni")).reversed());
        List<Object> lista = new ArrayList<>();
        for (Map<String, Object> c : StubServer.pagina(candidati, limite, 0)) {
            lista.add(c.get("notizia"));
        }
        return lista;
    }
}
