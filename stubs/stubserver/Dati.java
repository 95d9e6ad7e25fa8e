package stubserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the app's servers (see {@link StubServer}): the data files in
 * /stubserver/data/, read once, and the look-ups the answers need. Dates in the data are relative
 * (days ago and a time of day), so every list stays current.
 */
final class Dati {

    private static final String CARTELLA = "/stubserver/data/";

    static final class Programma {
        String id;
        String slug;
        String titolo;
        String descrizione;
        String podcast_id = "";
        String reloaded_id = "";
        List<String> conduttori = new ArrayList<>();
        List<String> temi = new ArrayList<>();
        /**
         * One podcast of each of these is published for every day the program is on air
         */
        List<ModelloPodcast> podcast = new ArrayList<>();
    }

    static final class ModelloPodcast {
        String titolo;
        /**
         * Listens the day it is published; the tracker's hits add to it
         */
        int ascolti;
    }

    /**
     * A program's slot in a section's week
     */
    static final class Fascia {
        String programma;
        /**
         * 1 = Monday ... 7 = Sunday
         */
        List<Integer> giorni = new ArrayList<>();
        String inizio;
        /**
         * "00:00" ends at midnight
         */
        String fine;
        boolean replica;

        int inizioMinuti() {
            return LocalTime.parse(inizio).toSecondOfDay() / 60;
        }

        int fineMinuti() {
            int minuti = LocalTime.parse(fine).toSecondOfDay() / 60;
            return minuti == 0 ? 24 * 60 : minuti;
        }
    }

    static final class Brano {
        String id;
        String titolo;
        String artista;
        String album;
        /**
         * Seconds
         */
        int durata;
        long itunes_id;
        String singring_id = "";
        boolean copertina = true;
        List<String> testo = new ArrayList<>();
    }

    static final class VoceClassifica {
        String brano;
        int settimane;
        String precedente;
        /**
         * The chart gives no artist for the song (the app completes it from iTunes)
         */
        boolean senza_artista;
    }

    static final class Webradio {
        int id;
        String slug;
        String titolo;
        String descrizione;
        /**
         * on, off or coming_soon
         */
        String stato;
        boolean in_evidenza;
        int ordine;
        List<String> brani = new ArrayList<>();
    }

    static final class Articolo {
        int id;
        String slug;
        String titolo;
        String occhiello;
        String sommario;
        /**
         * post_type: post or film
         */
        String tipo;
        /**
         * content_type: Articolo, Lista or Gallery
         */
        String formato;
        String testo;
        Map<String, List<String>> tassonomie = new LinkedHashMap<>();
        int giorni_fa;
        String ora;
        int visite;
        int foto;
        List<Paragrafo> paragrafi = new ArrayList<>();
    }

    static final class Paragrafo {
        String titolo;
        String testo;
    }

    static final class Blog {
        String slug;
        String nome;
        String titolo;
        String descrizione;
        /**
         * Host of the blog's own site, as WordPress serves it: http://sito/feed/, http://sito/yyyy/MM/dd/slug/
         */
        String sito;
        List<PostBlog> post = new ArrayList<>();
    }

    static final class PostBlog {
        int id;
        String slug;
        String titolo;
        String testo;
        int giorni_fa;
        String ora;
        List<Commento> commenti = new ArrayList<>();
    }

    /**
     * A blog comment: from the data (minuti_dopo the post) or posted to the server (quando)
     */
    static final class Commento {
        String autore;
        String email;
        String testo;
        int minuti_dopo;
        transient LocalDateTime quando;
    }

    static final class Annuncio {
        String area;
        int articolo;
        String titolo;
        String descrizione;
    }

    static final class Aggiornamento {
        String id;
        int versione;
        String titolo;
        String messaggio;
        String dal;
        String al;
        int volte;
    }

    static final class Pubblicita {
        Map<String, List<Integer>> formati = new LinkedHashMap<>();
        List<Campagna> campagne = new ArrayList<>();
        Tetto interstitial;
    }

    static final class Campagna {
        String nome;
        String titolo;
        List<String> sezioni = new ArrayList<>();
    }

    static final class Tetto {
        int tetto;
        int secondi;
    }

    private static final class FileBrani {
        List<String> rotazione;
        List<Brano> brani;
    }

    final List<Programma> programmi;
    /**
     * Section name to its week of slots
     */
    final Map<String, List<Fascia>> palinsesto;
    final List<Brano> brani;
    /**
     * The main channel's songs in the order they are played, from midnight
     */
    final List<Brano> rotazione = new ArrayList<>();
    final List<VoceClassifica> classifica;
    final List<Webradio> webradio;
    final List<Articolo> articoli;
    final List<Blog> blog;
    final List<Annuncio> annunci;
    final List<Aggiornamento> aggiornamenti;
    final Pubblicita pubblicita;
    /**
     * The remote configuration, with {base} where the server's base URL goes
     */
    final String config;

    private Dati() throws IOException {
        Gson gson = new Gson();
        programmi = gson.fromJson(leggi("programmi.json"), new TypeToken<List<Programma>>() { }.getType());
        palinsesto = gson.fromJson(leggi("palinsesto.json"), new TypeToken<LinkedHashMap<String, List<Fascia>>>() { }.getType());
        FileBrani fileBrani = gson.fromJson(leggi("brani.json"), FileBrani.class);
        brani = fileBrani.brani;
        classifica = lista(gson, "classifica.json", new TypeToken<List<VoceClassifica>>() { }.getType());
        webradio = lista(gson, "webradio.json", new TypeToken<List<Webradio>>() { }.getType());
        articoli = lista(gson, "articoli.json", new TypeToken<List<Articolo>>() { }.getType());
        blog = lista(gson, "blog.json", new TypeToken<List<Blog>>() { }.getType());
        annunci = lista(gson, "annunci.json", new TypeToken<List<Annuncio>>() { }.getType());
        aggiornamenti = lista(gson, "aggiornamenti.json", new TypeToken<List<Aggiornamento>>() { }.getType());
        pubblicita = gson.fromJson(leggi("pubblicita.json"), Pubblicita.class);
        config = leggi("config.json");
        for (String id : fileBrani.rotazione) {
            rotazione.add(brano(id));
        }
    }

    static Dati carica() throws IOException {
        return new Dati();
    }

    /**
     * A program of the data; the data name only existing ones
     */
    Programma programma(String id) {
        for (Programma p : programmi) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        throw new IllegalStateException("programma sconosciuto nei dati: " + id);
    }

    /**
     * A song of the data; the data name only existing ones
     */
    Brano brano(String id) {
        for (Brano b : brani) {
            if (b.id.equals(id)) {
                return b;
            }
        }
        throw new IllegalStateException("brano sconosciuto nei dati: " + id);
    }

    /**
     * Songs of a web radio, in the order it plays them
     */
    List<Brano> brani(Webradio w) {
        List<Brano> giro = new ArrayList<>();
        for (String id : w.brani) {
            giro.add(brano(id));
        }
        return giro;
    }

    /**
     * The time of a dated item: giorniFa days before today, at ora
     */
    static LocalDateTime quando(LocalDate oggi, int giorniFa, String ora) {
        return oggi.minusDays(giorniFa).atTime(LocalTime.parse(ora));
    }

    private static <T> List<T> lista(Gson gson, String nome, Type tipo) throws IOException {
        return gson.fromJson(leggi(nome), tipo);
    }

    static String leggi(String nome) throws IOException {
        try (InputStream in = Dati.class.getResourceAsStream(CARTELLA + nome)) {
            if (in == null) {
                throw new IOException("file di dati non trovato nel classpath: " + CARTELLA + nome);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
