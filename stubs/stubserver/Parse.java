package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import static stubserver.StubServer.mappa;

/**
 * Part of the stand-in for the app's servers (see {@link StubServer}): the Parse server that the
 * remote configuration names (base/parse), as far as the Parse SDK's object saves reach it. POST
 * /parse/classes/C creates an object of class C with the fields sent, PUT /parse/classes/C/id sets
 * fields of one (a {"__op":"Delete"} field removes it), GET /parse/classes/C lists the objects of
 * the class and GET /parse/classes/C/id gives one.
 */
final class Parse {

    private static final DateTimeFormatter DATA_PARSE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final StubServer s;

    Parse(StubServer s) {
        this.s = s;
    }

    void gestisci(Richiesta r) throws IOException {
        if (!"classes".equals(r.segmento(1)) || r.segmenti.size() < 3 || r.segmenti.size() > 4) {
            throw new Richiesta.Errore(404, "percorso sconosciuto: /" + String.join("/", r.segmenti));
        }
        String id = r.segmento(3);
        String adesso = DATA_PARSE.format(s.orologio.instant());
        synchronized (s) {
            Map<String, Map<String, Object>> oggetti = s.oggettiParse.computeIfAbsent(r.segmento(2), c -> new LinkedHashMap<>());
            if (r.metodo.equals("GET")) {
                r.json(id == null ? mappa("results", new ArrayList<>(oggetti.values())) : trova(oggetti, id));
            } else if (r.metodo.equals("POST") && id == null) {
                id = String.format("ogg%07d", s.oggettiParse.values().stream().mapToInt(Map::size).sum() + 1);
                Map<String, Object> oggetto = mappa("objectId", id, "createdAt", adesso, "updatedAt", adesso);
                imposta(oggetto, r);
                oggetti.put(id, oggetto);
                // Parse answers a create with 201 Created; this stub sends 200.
                r.json(mappa("objectId", id, "createdAt", adesso));
            } else if (r.metodo.equals("PUT") && id != null) {
                Map<String, Object> oggetto = trova(oggetti, id);
                imposta(oggetto, r);
                oggetto.put("updatedAt", adesso);
                r.json(mappa("updatedAt", adesso));
            } else {
                throw new Richiesta.Errore(405, "metodo non ammesso: " + r.metodo);
            }
        }
    }

    private static Map<String, Object> trova(Map<String, Map<String, Object>> oggetti, String id) {
        Map<String, Object> oggetto = oggetti.get(id);
        if (oggetto == null) {
            throw new Richiesta.Errore(404, "oggetto non trovato: " + id);
        }
        return oggetto;
    }

    /**
     * Copies the fields of the JSON body onto the object
     */
    private static void imposta(Map<String, Object> oggetto, Richiesta r) {
        JsonObject corpo = r.corpoJson();
        for (Map.Entry<String, JsonElement> campo : corpo.entrySet()) {
            JsonElement valore = campo.getValue();
            // Only Delete is applied; other __op objects, such as Increment, are stored as sent,
            // where Parse applies them.
            if (valore.isJsonObject() && valore.getAsJsonObject().has("__op")
                    && valore.getAsJsonObject().get("__op").getAsString().equals("Delete")) {
                oggetto.remove(campo.getKey());
            } else {
                oggetto.put(campo.getKey(), new Gson().fromJson(valore, new TypeToken<Object>() { }.getType()));
            }
        }
    }
}
