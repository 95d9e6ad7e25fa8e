package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Part of the stand-in for the app's servers (see {@link StubServer}): the media its answers point
 * to, generated at base/media — images (img/NAME-WxH.png, a PNG of that size in a colour taken from
 * the name), audio (audio/...mp3, a few seconds of silent MP3) and live streams (live/NAME.m3u8, an
 * HLS playlist whose segments follow the clock; live/NAME.f4m; live/NAME.mp3) for the main channel
 * ("diretta") and the web radios that are on.
 */
final class Media {

    /**
     * Frames in one audio file: 1152 samples each at 32 kHz, so about five seconds
     */
    private static final int FOTOGRAMMI = 139;
    private static final double SECONDI_SEGMENTO = FOTOGRAMMI * 1152 / 32000.0;
    private static final int LATO_MASSIMO = 2048;
    private static final Pattern MISURE = Pattern.compile("(.*)-(\\d{1,4})x(\\d{1,4})");

    private final StubServer s;

    Media(StubServer s) {
        this.s = s;
    }

    /**
     * Answers GET base/media/...
     */
    void gestisci(Richiesta r) throws IOException {
        StubServer.soloGet(r);
        String tipo = r.segmento(1) == null ? "" : r.segmento(1);
        String ultimo = r.segmento(r.segmenti.size() - 1);
        if (tipo.equals("img") && r.segmenti.size() == 3 && ultimo.endsWith(".png")) {
            immagine(r, ultimo.substring(0, ultimo.length() - 4));
        } else if (tipo.equals("audio") && r.segmenti.size() > 2 && ultimo.endsWith(".mp3")) {
            r.rispondi(200, "audio/mpeg", silenzio());
        } else if (tipo.equals("live") && r.segmenti.size() == 3) {
            int punto = ultimo.lastIndexOf('.');
            String nome = punto < 0 ? ultimo : ultimo.substring(0, punto);
            String estensione = punto < 0 ? "" : ultimo.substring(punto + 1);
            flusso(nome);
            if (estensione.equals("m3u8")) {
                r.testo(200, "application/vnd.apple.mpegurl", playlist(nome));
            } else if (estensione.equals("f4m")) {
                r.testo(200, "application/f4m+xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<manifest xmlns=\"http://ns.adobe.com/f4m/1.0\"><id>" + nome + "</id><streamType>live</streamType>"
                        + "<media url=\"" + Json.xml(s.media("live/" + nome + ".mp3")) + "\" bitrate=\"32\"/></manifest>\n");
            } else if (estensione.equals("mp3")) {
                r.rispondi(200, "audio/mpeg", silenzio());
            } else {
                throw new Richiesta.Errore(404, "formato non servito: " + ultimo);
            }
        } else if (tipo.equals("live") && r.segmenti.size() == 4 && ultimo.matches("\\d+\\.mp3")) {
            flusso(r.segmento(2));
            r.rispondi(200, "audio/mpeg", silenzio());
        } else {
            throw new Richiesta.Errore(404, "file non trovato: /" + String.join("/", r.segmenti));
        }
    }

    /**
     * Fails unless the stream is the main channel or a web radio that is on
     */
    private void flusso(String nome) {
        if (nome.equals("diretta")) {
            return;
        }
        for (Dati.Webradio w : s.dati.webradio) {
            if (w.slug.equals(nome) && w.stato.equals("on")) {
                return;
            }
        }
        throw new Richiesta.Errore(404, "nessun flusso in onda: " + nome);
    }

    /**
     * A live HLS playlist: the last three segments, numbered by the clock
     */
    private String playlist(String nome) {
        long numero = (long) (s.adesso().toEpochSecond(ZoneOffset.UTC) / SECONDI_SEGMENTO);
        StringBuilder testo = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
                .append((int) Math.ceil(SECONDI_SEGMENTO)).append("\n#EXT-X-MEDIA-SEQUENCE:").append(numero - 2).append('\n');
        for (long n = numero - 2; n <= numero; n++) {
            testo.append(String.format(Locale.ROOT, "#EXTINF:%.3f,\n", SECONDI_SEGMENTO))
                    .append(s.media("live/" + nome + "/" + n + ".mp3")).append('\n');
        }
        return testo.toString();
    }

    /**
     * MPEG-1 Layer III frames, 32 kbit/s, 32 kHz, mono, with no audio data: silence
     */
    private static byte[] silenzio() {
        byte[] dati = new byte[FOTOGRAMMI * 144];
        for (int i = 0; i < FOTOGRAMMI; i++) {
            dati[i * 144] = (byte) 0xFF;
            dati[i * 144 + 1] = (byte) 0xFB;
            dati[i * 144 + 2] = (byte) 0x18;
            dati[i * 144 + 3] = (byte) 0xC0;
        }
        return dati;
    }

    /**
     * NAME-WxH.png: a PNG of that size (300x300 without a size)
     */
    private void immagine(Richiesta r, String nome) throws IOException {
        int larghezza = 300;
        int altezza = 300;
        Matcher m = MISURE.matcher(nome);
        if (m.matches()) {
            nome = m.group(1);
            larghezza = Integer.parseInt(m.group(2));
            altezza = Integer.parseInt(m.group(3));
        }
        if (larghezza < 1 || altezza < 1 || larghezza > LATO_MASSIMO || altezza > LATO_MASSIMO) {
            throw new Richiesta.Errore(400, "misure non servite: " + larghezza + "x" + altezza);
        }
        // a light colour from the name: each channel between 128 and 255
        int colore = nome.hashCode() | 0x808080;
        r.rispondi(200, "image/png", png(larghezza, altezza, colore));
    }

    /**
     * A PNG of one colour (RGB, 8 bits a channel)
     */
    private static byte[] png(int larghezza, int altezza, int colore) throws IOException {
        byte[] riga = new byte[1 + larghezza * 3];
        for (int x = 0; x < larghezza; x++) {
            riga[1 + x * 3] = (byte) (colore >> 16);
            riga[2 + x * 3] = (byte) (colore >> 8);
            riga[3 + x * 3] = (byte) colore;
        }
        Deflater compressore = new Deflater();
        ByteArrayOutputStream compressi = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int y = 0; y < altezza; y++) {
            compressore.setInput(riga);
            while (!compressore.needsInput()) {
                compressi.write(buffer, 0, compressore.deflate(buffer));
            }
        }
        compressore.finish();
        while (!compressore.finished()) {
            compressi.write(buffer, 0, compressore.deflate(buffer));
        }
        compressore.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream testata = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(testata);
        d.writeInt(larghezza);
        d.writeInt(altezza);
        d.write(new byte[]{8, 2, 0, 0, 0});
        blocco(out, "IHDR", testata.toByteArray());
        blocco(out, "IDAT", compressi.toByteArray());
        blocco(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void blocco(ByteArrayOutputStream out, String tipo, byte[] dati) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] nome = tipo.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(dati.length);
        d.write(nome);
        d.write(dati);
        CRC32 crc = new CRC32();
        crc.update(nome);
        crc.update(dati);
        d.writeInt((int) crc.getValue());
    }
}
