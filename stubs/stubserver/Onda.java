package stubserver;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Part of the stand-in for the app's servers (see {@link StubServer}): what is on air at a given
 * time. A section's program comes from its week of slots; songs are played back to back in a fixed
 * order that starts again every midnight, so the song at any time follows from the clock.
 */
final class Onda {

    /**
     * A song aired from a given time
     */
    static final class Passaggio {
        final Dati.Brano brano;
        final LocalDateTime inizio;

        Passaggio(Dati.Brano brano, LocalDateTime inizio) {
            this.brano = brano;
            this.inizio = inizio;
        }
    }

    private Onda() {
    }

    /**
     * The song of the order {@code giro} playing at {@code t}
     */
    static Passaggio inOnda(List<Dati.Brano> giro, LocalDateTime t) {
        int totale = 0;
        for (Dati.Brano b : giro) {
            totale += b.durata;
        }
        int secondi = t.toLocalTime().toSecondOfDay();
        int resto = secondi % totale;
        LocalDateTime inizio = t.toLocalDate().atStartOfDay().plusSeconds(secondi - resto);
        int i = 0;
        while (resto >= giro.get(i).durata) {
            resto -= giro.get(i).durata;
            inizio = inizio.plusSeconds(giro.get(i).durata);
            i++;
        }
        return new Passaggio(giro.get(i), inizio);
    }

    /**
     * The {@code quanti} songs played before the one playing at {@code t}, newest first
     */
    static List<Passaggio> precedenti(List<Dati.Brano> giro, LocalDateTime t, int quanti) {
        List<Passaggio> lista = new ArrayList<>();
        Passaggio p = inOnda(giro, t);
        while (lista.size() < quanti) {
            p = inOnda(giro, p.inizio.minusSeconds(1));
            lista.add(p);
        }
        return lista;
    }

    /**
     * The {@code quanti} songs that follow the one playing at {@code t}
     */
    static List<Passaggio> successivi(List<Dati.Brano> giro, LocalDateTime t, int quanti) {
        List<Passaggio> lista = new ArrayList<>();
        Passaggio p = inOnda(giro, t);
        while (lista.size() < quanti) {
            p = inOnda(giro, p.inizio.plusSeconds(p.brano.durata));
            lista.add(p);
        }
        return lista;
    }

    /**
     * The songs that start from {@code da} (included) to {@code a} (excluded), in the order played
     */
    static List<Passaggio> tra(List<Dati.Brano> giro, LocalDateTime da, LocalDateTime a) {
        List<Passaggio> lista = new ArrayList<>();
        Passaggio p = inOnda(giro, da);
        if (p.inizio.isBefore(da)) {
            p = inOnda(giro, p.inizio.plusSeconds(p.brano.durata));
        }
        while (p.inizio.isBefore(a)) {
            lista.add(p);
            p = inOnda(giro, p.inizio.plusSeconds(p.brano.durata));
        }
        return lista;
    }

    /**
     * The slots of one day of the week (1 = Monday), by start time
     */
    static List<Dati.Fascia> giorno(List<Dati.Fascia> settimana, int giorno) {
        List<Dati.Fascia> lista = new ArrayList<>();
        for (Dati.Fascia f : settimana) {
            if (f.giorni.contains(giorno)) {
                lista.add(f);
            }
        }
        lista.sort(Comparator.comparingInt(Dati.Fascia::inizioMinuti));
        return lista;
    }

    /**
     * The slot on air at {@code t}, or null in a gap of the schedule
     */
    static Dati.Fascia fascia(List<Dati.Fascia> settimana, LocalDateTime t) {
        int minuto = t.toLocalTime().toSecondOfDay() / 60;
        for (Dati.Fascia f : giorno(settimana, t.getDayOfWeek().getValue())) {
            if (f.inizioMinuti() <= minuto && minuto < f.fineMinuti()) {
                return f;
            }
        }
        return null;
    }
}
