package stubserver;

import java.io.IOException;
import java.net.URI;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static stubserver.StubServer.mappa;

/**
 * Part of the stand-in for the app's servers (see {@link StubServer}): the smaller services — EarOne
 * now playing and playlists (base/earone), SingRing lyrics (base/singring), iTunes search and lookup
 * (base/itunes), remote configuration (base/config), updates (base/update), the podcast tracker
 * (base/tracker) and Krux referrer mapping (base/krux).
 */
final class Servizi {

    /**
     * How many songs the EarOne playlist gives back
     */
    private static final int ULTIMI_BRANI = 10;
    private static final String FILE_CONFIG = "garsatix_332_config_android.json";
    /**
     * System property naming another data file to serve as the configuration (config.json when unset)
     */
    static final String PROPRIETA_CONFIG = "stubserver.config";

    private final StubServer s;

    Servizi(StubServer s) {
        this.s = s;
    }

    /**
     * /earone/broadcast_airplay/: get=now gives the song on air, get=playlist the last ones played or,
     * with program_id and date, the songs played during that program that day
     */
    void earOne(Richiesta r) throws IOException {
        StubServer.soloGet(r);
        percorso(r, "broadcast_airplay");
        if (r.header("User-Agent") == null) {
            throw new Richiesta.Errore(400, "manca lo User-Agent");
        }
        String get = r.obbligatorio("get");
        List<Dati.Brano> giro = s.dati.rotazione;
        if (get.equals("now")) {
            r.json(mappa("result", canzone(Onda.inOnda(giro, s.adesso()))));
        } else if (get.equals("playlist")) {
            List<Onda.Passaggio> passaggi;
            if (r.param("program_id") != null) {
                passaggi = scalettaProgramma(r.obbligatorio("program_id"), StubServer.giorno("date", r.obbligatorio("date")));
            } else {
                passaggi = Onda.precedenti(giro, s.adesso(), ULTIMI_BRANI);
            }
            List<Object> lista = new ArrayList<>();
            for (Onda.Passaggio p : passaggi) {
                lista.add(canzone(p));
            }
            r.json(mappa("result", lista));
        } else {
            throw new Richiesta.Errore(400, "get non gestito: " + get);
        }
    }

    /**
     * Songs of the main channel played in the program's slots that day, up to now
     */
    private List<Onda.Passaggio> scalettaProgramma(String id, LocalDate giorno) {
        boolean trovato = s.dati.programmi.stream().anyMatch(p -> p.id.equals(id));
        if (!trovato) {
            throw new Richiesta.Errore(404, "programma sconosciuto: " + id);
        }
        List<Onda.Passaggio> lista = new ArrayList<>();
        for (Dati.Fascia f : Onda.giorno(s.dati.palinsesto.get("radio"), giorno.getDayOfWeek().getValue())) {
            if (f.programma.equals(id)) {
                LocalDateTime fine = giorno.atStartOfDay().plusMinutes(f.fineMinuti());
                lista.addAll(Onda.tra(s.dati.rotazione, giorno.atStartOfDay().plusMinutes(f.inizioMinuti()),
                        fine.isAfter(s.adesso()) ? s.adesso() : fine));
            }
        }
        return lista;
    }

    /**
     * A song aired, as EarOneSong, with the program on air when it started; the now-playing
     * service always gives a cover (only web radio metadata may lack one)
     */
    private Map<String, Object> canzone(Onda.Passaggio p) {
        Dati.Fascia f = Onda.fascia(s.dati.palinsesto.get("radio"), p.inizio);
        String inizio = p.inizio.format(StubServer.DATA_ORA);
        return mappa("title", p.brano.titolo, "artist", p.brano.artista,
                "programName", f == null ? "" : s.dati.programma(f.programma).titolo,
                "songHash", Integer.toHexString((p.brano.id + "@" + inizio).hashCode()), "datePlay", inizio,
                "coverUrl", s.media("img/copertina-" + p.brano.id + "-300x300.png"),
                "smallCoverUrl", s.media("img/copertina-" + p.brano.id + "-100x100.png"));
    }

    /**
     * /singring/getSongsByTitle.php (every word of str starts a word of the title) and
     * /singring/getLyricById.php (the lines of the text separated by "\ ")
     */
    void singRing(Richiesta r) throws IOException {
        StubServer.soloGet(r);
        r.obbligatorio("API_id");
        r.obbligatorio("API_key");
        String pagina = r.segmenti.size() == 2 ? r.segmento(1) : "";
        if (pagina.equals("getSongsByTitle.php")) {
            String[] parole = r.obbligatorio("str").toLowerCase(Locale.ITALIAN).split("\\s+");
            List<Object> lista = new ArrayList<>();
            for (Dati.Brano b : s.dati.brani) {
                List<String> delTitolo = List.of(b.titolo.toLowerCase(Locale.ITALIAN).split("[^\\p{L}\\p{N}]+"));
                boolean tutte = true;
                for (String parola : parole) {
                    tutte &= delTitolo.stream().anyMatch(t -> t.startsWith(parola));
                }
                if (tutte && !b.singring_id.isEmpty()) {
                    lista.add(mappa("id", b.singring_id, "title", b.titolo, "artist", b.artista));
                }
            }
            r.json(mappa("songs", lista));
        } else if (pagina.equals("getLyricById.php")) {
            String id = r.obbligatorio("id");
            for (Dati.Brano b : s.dati.brani) {
                if (b.singring_id.equals(id)) {
                    r.json(mappa("id", id, "title", b.titolo, "artist", b.artista, "text", String.join("\\ ", b.testo)));
                    return;
                }
            }
            throw new Richiesta.Errore(404, "testo non trovato: " + id);
        } else {
            throw new Richiesta.Errore(404, "percorso sconosciuto");
        }
    }

    /**
     * /itunes/search (every word of term in artist, title or album) and /itunes/lookup (ids separated
     * by commas), in the iTunes Search API's shape
     */
    void itunes(Richiesta r) throws IOException {
        StubServer.soloGet(r);
        String pagina = r.segmenti.size() == 2 ? r.segmento(1) : "";
        List<Object> risultati = new ArrayList<>();
        if (pagina.equals("search")) {
            String[] parole = r.obbligatorio("term").toLowerCase(Locale.ITALIAN).split("[\\s+]+");
            String media = r.param("media") == null ? "all" : r.param("media");
            String entita = r.param("entity") == null ? "song" : r.param("entity");
            int limite = Math.min(r.intero("limit", 50), 200);
            // Only songs are served: any other media or entity gives an empty result here, where
            // iTunes would return items of that kind (albums, artists, videos and so on).
            boolean brani = (media.equals("all") || media.equals("music")) && (entita.equals("song") || entita.equals("musicTrack"));
            for (Dati.Brano b : s.dati.brani) {
                String dove = (b.artista + " " + b.titolo + " " + b.album).toLowerCase(Locale.ITALIAN);
                boolean tutte = true;
                for (String parola : parole) {
                    tutte &= dove.contains(parola);
                }
                if (brani && tutte && risultati.size() < limite) {
                    risultati.add(traccia(b));
                }
            }
        } else if (pagina.equals("lookup")) {
            for (String id : r.obbligatorio("id").split(",")) {
                for (Dati.Brano b : s.dati.brani) {
                    if (String.valueOf(b.itunes_id).equals(id.trim())) {
                        risultati.add(traccia(b));
                    }
                }
            }
        } else {
            throw new Richiesta.Errore(404, "percorso sconosciuto");
        }
        r.json(mappa("resultCount", risultati.size(), "results", risultati));
    }

    /**
     * A song as an iTunes track
     */
    private Map<String, Object> traccia(Dati.Brano b) {
        String copertina = "img/copertina-" + b.id + "-";
        // country, currency and genre are fixed here, and any country parameter is ignored. iTunes
        // reports the store asked for (the US store by default) and each track's own genre.
        return mappa("wrapperType", "track", "kind", "song", "trackId", b.itunes_id, "artistName", b.artista,
                "trackName", b.titolo, "collectionName", b.album, "trackTimeMillis", b.durata * 1000L,
                "previewUrl", s.media("audio/anteprime/" + b.id + ".mp3"),
                "artworkUrl30", s.media(copertina + "30x30.png"), "artworkUrl60", s.media(copertina + "60x60.png"),
                "artworkUrl100", s.media(copertina + "100x100.png"), "trackViewUrl", s.sito("brani/" + b.id + "/"),
                "country", "ITA", "currency", "EUR", "primaryGenreName", "Pop");
    }

    /**
     * /config/garsatix_332_config_android.json: the data's configuration (or the file the property
     * {@link #PROPRIETA_CONFIG} names) with this server's URLs
     */
    void config(Richiesta r) throws IOException {
        StubServer.soloGet(r);
        percorso(r, FILE_CONFIG);
        String altra = System.getProperty(PROPRIETA_CONFIG);
        String config = altra == null ? s.dati.config : Dati.leggi(altra);
        r.testo(200, "application/json", config.replace("{base}", s.base));
    }

    /**
     * /update/updates.json: the updates whose period includes today
     */
    void aggiornamenti(Richiesta r) throws IOException {
        StubServer.soloGet(r);
        percorso(r, "updates.json");
        List<Object> lista = new ArrayList<>();
        for (Dati.Aggiornamento a : s.dati.aggiornamenti) {
            LocalDate oggi = s.oggi();
            if (!oggi.isBefore(LocalDate.parse(a.dal)) && !oggi.isAfter(LocalDate.parse(a.al))) {
                lista.add(mappa("id", a.id, "versionCode", a.versione, "title", a.titolo, "message", a.messaggio,
                        "url", s.sito("app/"), "startDate", a.dal, "endDate", a.al, "maxImpressions", a.volte));
            }
        }
        r.json(mappa("updates", lista));
    }

    /**
     * /tracker/void.js?ugcId=: counts a listen of the podcast
     */
    void tracker(Richiesta r) throws IOException {
        StubServer.soloGet(r);
        percorso(r, "void.js");
        String id = r.obbligatorio("ugcId");
        int volte;
        synchronized (s) {
            volte = s.ascolti.merge(id, 1, Integer::sum);
        }
        String referer = r.header("Referer");
        r.testo(200, "application/javascript", "/* ugcId=" + id + " ascolti=" + volte
                + (referer == null ? "" : " referer=" + referer) + " */");
    }

    /**
     * /krux/{path}?url=: the section path of the page, without its host (and without this server's
     * base/host when the page is one of ours)
     */
    void krux(Richiesta r) throws IOException {
        StubServer.soloGet(r);
        if (r.segmenti.size() != 2) {
            throw new Richiesta.Errore(404, "percorso sconosciuto");
        }
        String url = r.obbligatorio("url");
        String percorso;
        try {
            percorso = URI.create(url.startsWith(s.base) ? url.substring(s.base.length()) : url).getPath();
        } catch (IllegalArgumentException e) {
            throw new Richiesta.Errore(400, "url non valido: " + url);
        }
        if (percorso == null) {
            percorso = "";
        }
        if (url.startsWith(s.base) && percorso.matches("/[^/]*\\..*")) {
            percorso = percorso.substring(percorso.indexOf('/', 1) < 0 ? percorso.length() : percorso.indexOf('/', 1));
        }
        if (percorso.endsWith("/")) {
            percorso = percorso.substring(0, percorso.length() - 1);
        }
        r.json(mappa("url", percorso));
    }

    /**
     * Fails with 404 unless the path is the service name and then nome
     */
    private static void percorso(Richiesta r, String nome) {
        if (r.segmenti.size() != 2 || !r.segmento(1).equals(nome)) {
            throw new Richiesta.Errore(404, "percorso sconosciuto");
        }
    }
}
