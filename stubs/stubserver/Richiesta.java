package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in for the app's servers (see {@link StubServer}): one HTTP exchange, with the
 * path split into segments, the query, and the fields of a url-encoded or multipart body, plus the
 * ways to answer it.
 */
final class Richiesta {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern NOME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern NOME_FILE = Pattern.compile("filename=\"([^\"]*)\"");

    /**
     * A file sent in a multipart body
     */
    static final class Parte {
        String nomeFile;
        String tipo;
        byte[] dati;
    }

    final String metodo;
    /**
     * Decoded path segments, without empty ones: "/json/blog/anna/feed/" gives [json, blog, anna, feed]
     */
    final List<String> segmenti = new ArrayList<>();
    final Map<String, String> query;
    /**
     * Text fields of a form or multipart body
     */
    final Map<String, String> campi = new LinkedHashMap<>();
    /**
     * File parts of a multipart body, by field name
     */
    final Map<String, Parte> file = new LinkedHashMap<>();
    final byte[] corpo;
    private final HttpExchange scambio;

    Richiesta(HttpExchange scambio) throws IOException {
        this.scambio = scambio;
        metodo = scambio.getRequestMethod().toUpperCase();
        for (String s : scambio.getRequestURI().getPath().split("/")) {
            if (!s.isEmpty()) {
                segmenti.add(s);
            }
        }
        query = decodifica(scambio.getRequestURI().getRawQuery());
        corpo = leggi(scambio.getRequestBody());
        String tipo = tipoCorpo();
        if (tipo.startsWith("application/x-www-form-urlencoded")) {
            campi.putAll(decodifica(new String(corpo, StandardCharsets.UTF_8)));
        } else if (tipo.startsWith("multipart/")) {
            leggiMultipart(tipo);
        }
    }

    /**
     * Content type of the body, lower case, "" when absent
     */
    String tipoCorpo() {
        String tipo = header("Content-Type");
        return tipo == null ? "" : tipo.toLowerCase();
    }

    /**
     * The body as a JSON object, or 400
     */
    JsonObject corpoJson() {
        try {
            JsonElement letto = new JsonParser().parse(new String(corpo, StandardCharsets.UTF_8));
            if (!letto.isJsonObject()) {
                throw new Errore(400, "il corpo deve essere un oggetto JSON");
            }
            return letto.getAsJsonObject();
        } catch (JsonParseException e) {
            throw new Errore(400, "JSON non valido");
        }
    }

    String header(String nome) {
        return scambio.getRequestHeaders().getFirst(nome);
    }

    /**
     * A query parameter, or else a body field; null when neither is there
     */
    String param(String nome) {
        String valore = query.get(nome);
        return valore != null ? valore : campi.get(nome);
    }

    /**
     * A parameter that must be there and not empty
     */
    String obbligatorio(String nome) {
        String valore = param(nome);
        if (valore == null || valore.trim().isEmpty()) {
            throw new Errore(400, "manca il parametro " + nome);
        }
        return valore.trim();
    }

    /**
     * A whole-number parameter; the default when it is absent or empty
     */
    int intero(String nome, int predefinito) {
        String valore = param(nome);
        if (valore == null || valore.trim().isEmpty()) {
            return predefinito;
        }
        try {
            return Integer.parseInt(valore.trim());
        } catch (NumberFormatException e) {
            throw new Errore(400, "il parametro " + nome + " non è un numero: " + valore);
        }
    }

    /**
     * A whole-number parameter that must be there
     */
    int intero(String nome) {
        obbligatorio(nome);
        return intero(nome, 0);
    }

    /**
     * Path segment at index i, or null past the end
     */
    String segmento(int i) {
        return i < segmenti.size() ? segmenti.get(i) : null;
    }

    void json(Object risposta) throws IOException {
        rispondi(200, "application/json; charset=utf-8", GSON.toJson(risposta).getBytes(StandardCharsets.UTF_8));
    }

    void testo(int codice, String tipo, String testo) throws IOException {
        rispondi(codice, tipo + "; charset=utf-8", testo.getBytes(StandardCharsets.UTF_8));
    }

    void rispondi(int codice, String tipo, byte[] dati) throws IOException {
        scambio.getResponseHeaders().set("Content-Type", tipo);
        scambio.sendResponseHeaders(codice, dati.length == 0 ? -1 : dati.length);
        try (OutputStream out = scambio.getResponseBody()) {
            out.write(dati);
        }
    }

    /**
     * An answer other than 200, thrown by the handlers and written by the server as JSON
     */
    static final class Errore extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int codice;

        Errore(int codice, String messaggio) {
            super(messaggio);
            this.codice = codice;
        }
    }

    private static Map<String, String> decodifica(String testo) {
        Map<String, String> valori = new LinkedHashMap<>();
        if (testo == null || testo.isEmpty()) {
            return valori;
        }
        for (String coppia : testo.split("&")) {
            if (coppia.isEmpty()) {
                continue;
            }
            int uguale = coppia.indexOf('=');
            String chiave = uguale < 0 ? coppia : coppia.substring(0, uguale);
            String valore = uguale < 0 ? "" : coppia.substring(uguale + 1);
            valori.put(URLDecoder.decode(chiave, StandardCharsets.UTF_8), URLDecoder.decode(valore, StandardCharsets.UTF_8));
        }
        return valori;
    }

    private static byte[] leggi(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /**
     * Splits the body on the boundary; each part's headers give its name (and file name, for files)
     */
    private void leggiMultipart(String tipo) {
        int b = tipo.indexOf("boundary=");
        if (b < 0) {
            throw new Errore(400, "multipart senza boundary");
        }
        String confine = header("Content-Type").substring(b + "boundary=".length()).split(";")[0].replace("\"", "").trim();
        byte[] separatore = ("--" + confine).getBytes(StandardCharsets.ISO_8859_1);
        int pos = trova(corpo, separatore, 0);
        while (pos >= 0) {
            int inizio = pos + separatore.length;
            if (inizio + 2 <= corpo.length && corpo[inizio] == '-' && corpo[inizio + 1] == '-') {
                break;
            }
            inizio += 2;
            int fine = trova(corpo, separatore, inizio);
            if (fine < 0) {
                throw new Errore(400, "multipart non chiuso");
            }
            int finiTestate = trova(corpo, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), inizio);
            if (finiTestate < 0 || finiTestate + 4 > fine - 2) {
                throw new Richiesta.Errore(400, "parte multipart senza testate");
            }
            String testate = new String(corpo, inizio, finiTestate - inizio, StandardCharsets.UTF_8);
            byte[] dati = Arrays.copyOfRange(corpo, finiTestate + 4, fine - 2);
            String nome = null;
            String nomeFile = null;
            String tipoParte = null;
            for (String riga : testate.split("\r\n")) {
                String minuscola = riga.toLowerCase();
                if (minuscola.startsWith("content-disposition:")) {
                    String valore = riga.substring(riga.indexOf(':') + 1);
                    Matcher m = NOME.matcher(valore);
                    nome = m.find() ? m.group(1) : null;
                    Matcher f = NOME_FILE.matcher(valore);
                    nomeFile = f.find() ? f.group(1) : null;
                } else if (minuscola.startsWith("content-type:")) {
                    tipoParte = riga.substring(riga.indexOf(':') + 1).trim();
                }
            }
            if (nome != null && nomeFile != null) {
                Parte parte = new Parte();
                parte.nomeFile = nomeFile;
                parte.tipo = tipoParte;
                parte.dati = dati;
                file.put(nome, parte);
            } else if (nome != null) {
                campi.put(nome, new String(dati, StandardCharsets.UTF_8));
            }
            pos = fine;
        }
    }

    private static int trova(byte[] dove, byte[] cosa, int da) {
        for (int i = da; i <= dove.length - cosa.length; i++) {
            int j = 0;
            while (j < cosa.length && dove[i + j] == cosa[j]) {
                j++;
            }
            if (j == cosa.length) {
                return i;
            }
        }
        return -1;
    }
}
