/*
 * Runs the live radio screen: the program on air, the song on air, and a list of recently played
 * songs grouped under program separators, plus a play button for the live stream. On resume, two
 * Handler runnables attach to or start RoboSpice requests, one for the current song and one for
 * the current program. Successful answers with data set a new delay and repost their runnable, so
 * both poll until onPause removes the callbacks and resets the delays to zero. A program answer,
 * or a changed song title, also asks for the recent playlist. Pressing play fetches the streaming
 * URLs once and hands a PlayInfo to PlayerController, while Otto PlayInfo events keep the play
 * flag in step with the player. Otto option events open popup menus for sharing, buying,
 * favourites and program notifications.
 */
package it.garsatix.radiodeejay.fragments.radio;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.squareup.otto.Subscribe;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.ChitChatActivity;
import it.garsatix.radiodeejay.activities.SongDetailActivity;
import it.garsatix.radiodeejay.adapters.OnAirAdapter;
import it.garsatix.radiodeejay.adapters.OptionsAdapter.OptionType;
import it.garsatix.radiodeejay.bus.events.OptionEarOneSongEvent;
import it.garsatix.radiodeejay.bus.events.OptionInteractEvent;
import it.garsatix.radiodeejay.bus.events.OptionProgramEvent;
import it.garsatix.radiodeejay.fragments.BaseInterstitialFragment;
import it.garsatix.radiodeejay.krux.KruxUtils;
import it.garsatix.radiodeejay.models.adv.LayoutType;
import it.garsatix.radiodeejay.models.garsatix.FavProgram;
import it.garsatix.radiodeejay.models.garsatix.SongDetail;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixOnAirProgramResponse;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixStreamingUrlsResponse;
import it.garsatix.radiodeejay.models.dialog.OptionItemType;
import it.garsatix.radiodeejay.models.earone.EarOneNowResponse;
import it.garsatix.radiodeejay.models.earone.EarOnePlaylistResponse;
import it.garsatix.radiodeejay.models.earone.EarOneSong;
import it.garsatix.radiodeejay.models.player.PlayInfo;
import it.garsatix.radiodeejay.models.player.PlayerWebTrekk;
import it.garsatix.radiodeejay.player.MediaPlayerState;
import it.garsatix.radiodeejay.player.PlayerController;
import it.garsatix.radiodeejay.spice.requests.FavProgramRequest;
import it.garsatix.radiodeejay.spice.requests.OnAirProgramRequest;
import it.garsatix.radiodeejay.spice.requests.OnAirSongRequest;
import it.garsatix.radiodeejay.spice.requests.PlaylistRequest;
import it.garsatix.radiodeejay.spice.requests.SetPreferenceDeviceRequest;
import it.garsatix.radiodeejay.spice.requests.StreamingUrlsRequest;
import it.garsatix.radiodeejay.utils.DateUtilities;
import it.garsatix.radiodeejay.utils.ProgramsAlertUtils;
import it.garsatix.radiodeejay.utils.ShareUtilities;
import it.garsatix.radiodeejay.utils.Utilities;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils.Audio;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils.Section;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils.SubSection;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils.Type;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import retrofit.client.Response;

/**
 * Sezione Diretta
 *
 */
public class OnAirFragment extends BaseInterstitialFragment implements AdapterView.OnItemClickListener, OnAirAdapter.PlayButtonListener {

    /**
     * Poll delay of 90,000 ms (60,000 plus 30,000). It is used after a song change, or while the
     * current song started less than this long ago.
     */
    private static int ONE_MINUTE_THIRTY_SECONDS = 1000 * 60 * 1 + 1000 * 30;
    /**
     * Short poll delay of 10,000 ms. It is used when the current song has run past 90 s, when
     * there is no earlier answer to compare with, or after an unreadable answer.
     */
    private static int TEN_SECONDS = 1000 * 10;
    /**
     * Bundle keys under which onSaveInstanceState stores the four responses; onCreateView and
     * reloadSavedObjects read them back so a recreated screen can show data before any new request
     * returns.
     */
    public static final String STREAMING_URL_KEY = "streaming_url_key";
    public static final String ONAIR_PROGRAM_RESPONSE_KEY = "onair_playlist_response";
    public static final String EARONE_NOW_RESPONSE_KEY = "earone_now_response";
    public static final String EARONE_PLAYLIST_RESPONSE_KEY = "earone_playlist_response";
    /**
     * Each poller owns a Handler and a Runnable; the Handler is created once, while the Runnable
     * is rebuilt on every loadContentFragment, so onPause must remove the current Runnable from
     * its matching Handler.
     */
    private Handler mOnAirSongHandler;
    private Handler mOnAirProgramHandler;
    private OnAirAdapter mAdapter;
    private GarsatixStreamingUrlsResponse mGarsatixStreamingUrlsResponse;
    private EarOneNowResponse mEarOneNowResponse;
    private EarOnePlaylistResponse mEarOnePlaylistResponse;
    private OptionType mOptionType;
    private FavProgram mFavProgram;
    private Runnable mOnAirSongRunnable;
    /**
     * Delay in ms for the next song poll; 0 means post immediately. Set by
     * OnAirSongRequestListener and reset to 0 in onPause.
     */
    private long mOnAirSongWaitDelay = 0;
    private Runnable mOnAirProgramRunnable;
    /**
     * Delay in ms for the next program poll, derived from the current program's end time; reset to
     * 0 in onPause.
     */
    private long mOnAirProgramWaitDelay = 0;
    private GarsatixOnAirProgramResponse mGarsatixOnAirProgramResponse;
    /**
     * Last PlayInfo received through onInfo; the program listener reads its mediaPlayerState to
     * decide whether autoplay may start.
     */
    private PlayInfo mLastPlayerInfo;
    /**
     * Only the Boolean.TRUE and Boolean.FALSE constants are ever assigned here, which is what lets
     * the identity test against Boolean.FALSE in the program listener match.
     */
    private Boolean mIsPlayPressed = Boolean.FALSE; //Diventa TRUE quando si fa il play e torna FALSE quando lo stream viene fermato.
    /**
     * Anchor view for the popup menus, set from each option event; the favourite lookup answers
     * later, so it reads this field to anchor its menu to the tapped row.
     */
    View tappedItemView;

    /**
     * Crea una nuova istanza di questa classe
     * @return Istanza della classe
     */
    public static OnAirFragment newInstance() {
        return new OnAirFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout holds the loader, the list and the interstitial frame used below;
        // the loader stays visible until program data is restored or a request listener hides it.
        View view = inflater.inflate(R.layout.fragment_musica_recenti, null);
        initLoader(view);
        showLoading();
        ListView list = (ListView) view.findViewById(R.id.recent_song_list);
        mAdapter = new OnAirAdapter(mContext);
        mAdapter.setPlayListener(this);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);

        // The streaming URLs are cleared first and restored only from a saved state, so a fresh
        // fragment fetches them on its first play press.
        mGarsatixStreamingUrlsResponse = null;
        if (savedInstanceState != null) {
            mGarsatixStreamingUrlsResponse = (GarsatixStreamingUrlsResponse) savedInstanceState.getSerializable(STREAMING_URL_KEY);
        }

        // Restored responses fill the adapter right away; the requests started in onResume replace
        // them when new data arrives.
        reloadSavedObjects(savedInstanceState);

        // With a restored program response there is nothing to wait for, so the loader is hidden
        // here rather than by a request listener.
        if (mGarsatixOnAirProgramResponse != null) {
            mAdapter.setGarsatixOnAirProgramResponse(mGarsatixOnAirProgramResponse);
            hideLoading();
        }
        if (mEarOneNowResponse != null) {
            mAdapter.setEarOneNowResponse(mEarOneNowResponse);
        }

        // loadPlaylist rebuilds the grouped list, separator rows included, from the restored
        // playlist.
        if (mEarOnePlaylistResponse != null) {
            loadPlaylist();
        }

        setInterstitialFrameLayout((FrameLayout) view.findViewById(R.id.interstitialFrameLayout));

        return view;
    }


    /**
     * Recupera dal savedInstanceState i vari oggetti precedentemente ottenuti
     * @param savedInstanceState Bundle contenente delle informazioni che vengono utilizzate
     */
    private void reloadSavedObjects(Bundle savedInstanceState) {
       // Each response is assigned only when present, so a key missing from the Bundle leaves the
       // field as it was instead of clearing it.
       if (savedInstanceState != null) {
            if (savedInstanceState.getSerializable(ONAIR_PROGRAM_RESPONSE_KEY) != null) {
                mGarsatixOnAirProgramResponse = (GarsatixOnAirProgramResponse) savedInstanceState.getSerializable(ONAIR_PROGRAM_RESPONSE_KEY);
            }

           if (savedInstanceState.getSerializable(EARONE_NOW_RESPONSE_KEY) != null) {
               mEarOneNowResponse = (EarOneNowResponse) savedInstanceState.getSerializable(EARONE_NOW_RESPONSE_KEY);
           }

           if (savedInstanceState.getSerializable(EARONE_PLAYLIST_RESPONSE_KEY) != null) {
               mEarOnePlaylistResponse = (EarOnePlaylistResponse) savedInstanceState.getSerializable(EARONE_PLAYLIST_RESPONSE_KEY);
            }
       }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Null fields are stored too; on restore, reloadSavedObjects skips null values and
        // onCreateView casts a null URL response back to null.
        outState.putSerializable(STREAMING_URL_KEY, mGarsatixStreamingUrlsResponse);
        outState.putSerializable(EARONE_NOW_RESPONSE_KEY, mEarOneNowResponse);
        outState.putSerializable(EARONE_PLAYLIST_RESPONSE_KEY, mEarOnePlaylistResponse);
        outState.putSerializable(ONAIR_PROGRAM_RESPONSE_KEY, mGarsatixOnAirProgramResponse);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        //Non fa nulla.
        super.onStart();
    }

    /**
     * Called from onResume. Each poll is a posted Runnable that first tries to attach to a request
     * still pending under the same response class and cache key; only when none is found does the
     * listener's onRequestNotFound execute a new one.
     */
    @Override
    protected void loadContentFragment() {
        //Attiva le request. Se sono già state eseguite, vengono recuperati solo i risultati.
        PlayerController.getInfo(mContext);

        if (mOnAirSongHandler == null) {
            mOnAirSongHandler = new Handler();
        }

        mOnAirSongRunnable = new Runnable() {
            @Override
            public void run() {
                // Cache key hashCode() + 2 belongs to the song poll; the program and playlist use
                // hashCode() and the streaming URLs hashCode() + 1, with the response class
                // telling same-key requests apart.
                mUncachedSpiceManager.addListenerIfPending(EarOneNowResponse.class, OnAirFragment.this.hashCode() + 2, new OnAirSongRequestListener());
            }
        };
        // With mOnAirSongWaitDelay at 0 after onPause or on first creation, the first song poll of
        // a resume runs at once.
        enqueOnAirSongRequest();

        if (mOnAirProgramHandler == null) {
            mOnAirProgramHandler = new Handler();
        }

        mOnAirProgramRunnable = new Runnable() {
            @Override
            public void run() {
                // OnAirProgramRequestListener.onRequestNotFound executes under this same key, so
                // attaching and executing refer to one request.
                mUncachedSpiceManager.addListenerIfPending(GarsatixOnAirProgramResponse.class,
                        OnAirFragment.this.hashCode(), new OnAirProgramRequestListener());
            }
        };

        enqueOnAirProgramRequest();

    }

    /**
     * Costruisce la lista da mostrare inserendo un separatore ogni volta che cambia il programma
     * (campo programName, se presente); il primo separatore usa l'etichetta dei brani appena suonati.
     * Il tutto viene successivamente passato all'adapter.
     */
    public void loadPlaylist() {
        // Nothing is built until a playlist response exists; otherwise the adapter keeps its
        // previous data.
        if (mEarOnePlaylistResponse != null) {
            List<EarOneSong> listToShow = new ArrayList<EarOneSong>();
            String previousProgram = null;
            // Example trace: program names [A, A, B, empty] give a separator with the just-played
            // label, song A, song A, separator B, song B, then the empty-named song, which
            // inherits B and adds no separator. Songs before the first named one add no separator
            // because previousProgram stays null.
            for (EarOneSong song : mEarOnePlaylistResponse.result) {
                String programName = previousProgram;
                // An empty programName keeps previousProgram, so such a song joins the current
                // group.
                if (!TextUtils.isEmpty(song.programName)) {
                    // The first named program is not used as a separator title; its group is
                    // headed by the just-played label, and programName is then set to the real
                    // name so the next change is compared against it.
                    if (previousProgram == null) {
                        programName = mContext.getString(R.string.onair_appena_suonati);
                        EarOneSong separatorSong = new EarOneSong();
                        separatorSong.layoutType = LayoutType.SEPARATOR;
                        separatorSong.title = programName;
                        listToShow.add(separatorSong);

                        programName = song.programName;
                    } else if (!song.programName.equals(previousProgram)) {
                        // A name different from the previous one opens a new group titled with
                        // that name.
                        programName = song.programName;

                        EarOneSong separatorSong = new EarOneSong();
                        separatorSong.layoutType = LayoutType.SEPARATOR;
                        separatorSong.title = programName;
                        listToShow.add(separatorSong);
                    }
                }
                // Separators are EarOneSong objects with layoutType SEPARATOR; onItemClick opens
                // details only for REAL_AUDIO items, so tapping a separator does nothing.
                listToShow.add(song);
                previousProgram = programName;
            }
            mAdapter.setData(listToShow);
        }
    }

    /**
     * Richiama l'API per ottenere il link per lo streaming
     */
    private void enqueStreamingUrlsRequest() {
        // Key hashCode() + 1 is shared with StreamingUrlsRequestListener.onRequestNotFound, so a
        // play press while a fetch is still running attaches to it instead of starting a second
        // one.
        mUncachedSpiceManager.addListenerIfPending(GarsatixStreamingUrlsResponse.class, hashCode() + 1, new StreamingUrlsRequestListener());
    }

    /**
     * Listener relativo alla richiesta del link per lo streaming
     */
    private class StreamingUrlsRequestListener implements PendingRequestListener<GarsatixStreamingUrlsResponse> {

        @Override
        public void onRequestNotFound() {
            StreamingUrlsRequest request = new StreamingUrlsRequest();
            // ALWAYS_EXPIRED makes the request go to the network each time rather than reuse a
            // cached result.
            mUncachedSpiceManager.execute(request, OnAirFragment.this.hashCode() + 1, DurationInMillis.ALWAYS_EXPIRED, new StreamingUrlsRequestListener());
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {

        }

        @Override
        public void onRequestSuccess(GarsatixStreamingUrlsResponse garsatixStreamingUrlsResponse) {
            // Kept so later play presses call startPLayService directly without another request; a
            // failure leaves it null and the next press asks again.
            mGarsatixStreamingUrlsResponse = garsatixStreamingUrlsResponse;
            startPLayService();
        }
    }

    /**
     * Needs mGarsatixStreamingUrlsResponse set; only the m3u8 URL is passed to the player. data may
     * be null if the program response has not arrived yet.
     */
    private void startPLayService() {
        PlayInfo info = new PlayInfo();
        // DIRETTA is the type onInfo treats as this fragment's stream when the state is PLAY.
        info.type = PlayInfo.PlayInfoType.DIRETTA;
        info.section = "sezione=musica_recenti";
        info.urls = new String[1];
        info.urls[0] = mGarsatixStreamingUrlsResponse.m3u8;
        info.data = mGarsatixOnAirProgramResponse;
        PlayerWebTrekk playerWebTrekk = new PlayerWebTrekk();
        playerWebTrekk.section = Section.RADIO.getValue();
        playerWebTrekk.subSection = SubSection.LIVE.getValue();
        playerWebTrekk.audio = Audio.DIRETTA.getValue();
        playerWebTrekk.id = "";
        info.playerWebTrekk = playerWebTrekk;

        // The play flag was already set to TRUE by onPlayButtonClick; PlayInfo events in onInfo
        // later confirm or clear it.
        PlayerController.playNewStream(mContext, info);
    }

    // Funzioni utilizzate per fare le richieste e accodarle
    private void enqueRecentiRequest() {
        // Uses the fragment's hashCode() key, the same as the program request, with
        // EarOnePlaylistResponse as the distinguishing class. It is called after every program
        // answer with data and whenever the song title changes.
        mUncachedSpiceManager.addListenerIfPending(EarOnePlaylistResponse.class, hashCode(), new RecentiRequestListner());
    }

    /**
     * Nel caso in cui la richiesta vada a buon fine e i dati siano cambiati, viene aggiornato il relativo oggetto
     * ed i dati ricevuti saranno passati alla funzione {@link #loadPlaylist()} che si occuperà di gestirli.
     */
    private class RecentiRequestListner implements PendingRequestListener<EarOnePlaylistResponse> {

        @Override
        public void onRequestNotFound() {
            PlaylistRequest request = new PlaylistRequest();
            mUncachedSpiceManager.execute(request, OnAirFragment.this.hashCode(), DurationInMillis.ALWAYS_EXPIRED, new RecentiRequestListner());
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {

        }

        @Override
        public void onRequestSuccess(EarOnePlaylistResponse earOnePlaylistResponse) {
            // The loader is hidden on any successful playlist answer, even one equal to the data
            // already shown.
            hideLoading();
            // An equal response skips the rebuild, so repeated identical answers leave the adapter
            // as it is.
            if (!earOnePlaylistResponse.equals(mEarOnePlaylistResponse)) {
                mEarOnePlaylistResponse = earOnePlaylistResponse;
                loadPlaylist();
            }

        }

    }

    /**
     * Funzione relativa alla richiesta del programma in onda al momento (studio)
     */
    private void enqueOnAirProgramRequest() {
        // Posts the program runnable after mOnAirProgramWaitDelay ms. The delay is 0 on the first
        // run after resume, then the time until two minutes past the current program's end.
        mOnAirProgramHandler.postDelayed(mOnAirProgramRunnable, mOnAirProgramWaitDelay);
    }

    // Funzioni relative alla richiesta della canzone in onda (EarOneNow)
    private void enqueOnAirSongRequest() {
        // Posts the song runnable after mOnAirSongWaitDelay ms: 0 after resume, then 10 s or 90 s
        // as chosen by OnAirSongRequestListener.
        mOnAirSongHandler.postDelayed(mOnAirSongRunnable, mOnAirSongWaitDelay);
    }

    /**
     * Listener relativo alla richiesta del programma in onda al momento
     */
    private class OnAirProgramRequestListener implements PendingRequestListener<GarsatixOnAirProgramResponse> {

        @Override
        public void onRequestNotFound() {
            OnAirProgramRequest request = new OnAirProgramRequest();
            mUncachedSpiceManager.execute(request, OnAirFragment.this.hashCode(), DurationInMillis.ALWAYS_EXPIRED, new OnAirProgramRequestListener());
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // A failure does not repost the program runnable, so program polling restarts only
            // with the next loadContentFragment.
            hideLoading();
        }

        @Override
        public void onRequestSuccess(GarsatixOnAirProgramResponse garsatixOnAirProgramResponse) {
            // A null body is ignored: there is no data change, no reposting and no autoplay check.
            if (garsatixOnAirProgramResponse != null) {
                mGarsatixOnAirProgramResponse = garsatixOnAirProgramResponse;
                // Each new program answer refreshes the list of recent songs shown beneath it.
                enqueRecentiRequest();  //Richiede la lista dei brani da inserire sotto il programma.
                mAdapter.setGarsatixOnAirProgramResponse(mGarsatixOnAirProgramResponse);
                // time_end is split on ':' and its first two parts are parsed as hour and minute;
                // for example "14:00" gives 14 and 0.
                String[] splitString = mGarsatixOnAirProgramResponse.time_end.split(":");
                int hour = Integer.valueOf(splitString[0]);
                int minute = Integer.valueOf(splitString[1]);

                Calendar today = new GregorianCalendar();
                Calendar lastToday = new GregorianCalendar();
                int currentHour = today.get(Calendar.HOUR_OF_DAY);

                // If the current hour is already past the end hour, the end lies on the next day.
                // Example: at 23:10 with time_end "00:00", 23 > 0, so the target becomes tomorrow
                // 00:02 and the delay is 52 minutes. At 13:30 with "14:00", 13 is not above 14, so
                // the target is today 14:02, 32 minutes away.
                if (currentHour > hour) {
                    lastToday.add(Calendar.DAY_OF_MONTH, 1);
                }

                lastToday.set(Calendar.HOUR_OF_DAY, hour);
                lastToday.set(Calendar.MINUTE, minute);
                // Seconds and milliseconds keep their current values; only hour and minute are set
                // before the two-minute offset is added.
                lastToday.add(Calendar.MINUTE, 2);

                // calcolo la differenza in millisecondi tra il tempo attuale e due minuti dopo
                // la fine del programma.
                mOnAirProgramWaitDelay = DateUtilities.getMillisecondsBetweenDates(today.getTime(), lastToday.getTime());
                // The repost uses the new delay; the autoplay check below then runs once per
                // program answer.
                enqueOnAirProgramRequest();

                // Se il servizio è già in play non si avvia l'autoplay.
                if (mLastPlayerInfo.mediaPlayerState.equals(MediaPlayerState.PLAY)){
                    // Servizio già in play
                    GarsatixApplication.getInstance().disableAutoplay();
                } else {
                    // Servizio in stop
                    if (mIsPlayPressed == Boolean.FALSE) { //se non si è richiesto di mettere in play
                        // Autoplay is considered only when the last player state is not PLAY and
                        // no play was requested here. When the player is already playing, autoplay
                        // is disabled instead, so it cannot start later.
                        if (GarsatixApplication.getInstance().checkIfAutoplayHasToStart()) {
                            GarsatixApplication.getInstance().disableAutoplay();
                            // The flag is set to FALSE so that onPlayButtonClick takes its play
                            // branch; that method ignores its argument and toggles on this field.
                            mIsPlayPressed = Boolean.FALSE;
                            onPlayButtonClick(mIsPlayPressed);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Listener relativo alla richiesta del brano in onda al momento
     */
    public class OnAirSongRequestListener implements PendingRequestListener<EarOneNowResponse> {

        @Override
        public void onRequestNotFound() {
            OnAirSongRequest request = new OnAirSongRequest();
            // Key hashCode() + 2 matches the runnable built in loadContentFragment.
            mUncachedSpiceManager.execute(request, OnAirFragment.this.hashCode() + 2, DurationInMillis.ALWAYS_EXPIRED, new OnAirSongRequestListener());
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            hideLoading();
        }

        @Override
        public void onRequestSuccess(EarOneNowResponse earOneNowResponse) {
            // A null response keeps the last song on screen and does not repost, so song polling
            // waits for the next resume; a failure likewise does not repost.
            if (earOneNowResponse != null) {
                // A title change against the previous answer means new songs have been played, so
                // the playlist is fetched again; a missing result or title only skips this
                // refresh, through the caught exception.
                try {
                    //Controlla se è una canzone diversa da quella già suonata e in tal caso reimposta la lista
                    if (mEarOneNowResponse != null && !earOneNowResponse.result.title.equals(mEarOneNowResponse.result.title)) {
                        enqueRecentiRequest();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Controllo il tempo.
                // - se il songHash è lo stesso, cioè se la canzone è ancora la stessa, aspetto
                // 90 secondi se è iniziata da meno di 90 secondi, altrimenti 10 secondi.
                // - se il songHash è cambiato aspetto 90 secondi.
                try {
                    // When a previous answer with a songHash exists, the hashes are compared.
                    // Otherwise, as on the first answer after resume, the next poll comes in 10 s.
                    if (mEarOneNowResponse != null && mEarOneNowResponse.result != null && mEarOneNowResponse.result.songHash != null) {
                        if (mEarOneNowResponse.result.songHash.equalsIgnoreCase(earOneNowResponse.result.songHash)) {
                            Log.d("TRACE", "OnAirSong: "+earOneNowResponse.result.songHash+" - "+earOneNowResponse.result.datePlay+" - "+earOneNowResponse.result.title);
                            // This is the elapsed time in ms since datePlay, parsed as yyyy-MM-dd
                            // HH:mm:ss. Example: a song started 40 s ago gives 40000 < 90000, so
                            // the poll waits 90 s; one started 3 minutes ago gives 180000, so it
                            // polls every 10 s until the hash changes.
                            int milliseconds = DateUtilities.getMillisecondsBetweenDates(DateUtilities.convertStringToDate(earOneNowResponse.result.datePlay, "yyyy-MM-dd HH:mm:ss"), new Date());
                            Log.d("TRACE", "Step 0: "+milliseconds);
                            if (milliseconds < ONE_MINUTE_THIRTY_SECONDS) {
                                Log.d("TRACE", "Step 1");
                                mOnAirSongWaitDelay = ONE_MINUTE_THIRTY_SECONDS;
                            } else {
                                Log.d("TRACE", "Step 2");
                                mOnAirSongWaitDelay = TEN_SECONDS; // ogni 10 secondi chiedi se è cambiato il brano
                            }
                        } else {
                            // A new hash means a new song has just begun, so the next check waits
                            // the full 90 s.
                            Log.d("TRACE", "Step 3");
                            mOnAirSongWaitDelay = ONE_MINUTE_THIRTY_SECONDS;
                        }
                    } else {
                        Log.d("TRACE", "Step 4");
                        mOnAirSongWaitDelay = TEN_SECONDS;
                    }
                    Log.d("TRACE", "Imposto timer a: " + mOnAirSongWaitDelay);
                    // The new answer is stored only after the delay is chosen, because the
                    // comparisons above need the previous one.
                    mEarOneNowResponse = earOneNowResponse;
                    mAdapter.setEarOneNowResponse(mEarOneNowResponse);
                    // Reposting here keeps the song poll running; each success on this path
                    // schedules exactly one next run.
                    enqueOnAirSongRequest();
                } catch (Exception ex) {
                    setOnAirSongDataDefault();
                    // An answer without a song or with an unreadable play date is asked again in
                    // 10 seconds, so the polling goes on.
                    mOnAirSongWaitDelay = TEN_SECONDS;
                    enqueOnAirSongRequest();
                }
            } else {
                try {
                    setOnAirSongDataDefault();
                } catch (Exception ex) {
                    setOnAirSongDataDefault();
                }
            }
        }
    }

    /**
     * Re-sends the last stored song answer to the adapter; with none stored it does nothing.
     */
    public void setOnAirSongDataDefault() {
        if (mEarOneNowResponse != null){
            mAdapter.setEarOneNowResponse(mEarOneNowResponse);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starting the polls here pairs with their removal in onPause, so they run only while the
        // fragment is resumed.
        loadContentFragment();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null checks cover a pause that happens before loadContentFragment has created the
        // handlers.
        if (mOnAirSongHandler != null) {
            mOnAirSongHandler.removeCallbacks(mOnAirSongRunnable);
        }

        if (mOnAirProgramHandler != null) {
            mOnAirProgramHandler.removeCallbacks(mOnAirProgramRunnable);
        }

        // Zero delays make the next resume fetch both program and song at once instead of
        // following the old schedule.
        mOnAirProgramWaitDelay = 0;
        mOnAirSongWaitDelay = 0;
    }

    /**
     * Intercetta l'evento generato con la pressione del tasto play
     * @param isPlayActivated Si ottiene il valore dello stato del play
     */
    @Override
    public void onPlayButtonClick(boolean isPlayActivated) {
        // The isPlayActivated argument is not read; the state comes from mIsPlayPressed, which
        // onInfo keeps in step with the player.
        if (mIsPlayPressed) {       // se in play lo metto in stop
            PlayerController.pause(mContext);
            mIsPlayPressed = Boolean.FALSE;
        } else {                    // se in stop lo metto in play
            mIsPlayPressed = Boolean.TRUE;
            // Without URLs the flag is set first, and playback starts in
            // StreamingUrlsRequestListener once the URLs arrive. If that request fails, the flag
            // stays TRUE until a PlayInfo event changes it.
            if (mGarsatixStreamingUrlsResponse != null) {
                startPLayService();
            } else {
                // se non li ho chiedo gli url per poi passarli al servizio
                enqueStreamingUrlsRequest();
            }
        }
        // The adapter shows the requested state at once, before the player reports back through
        // onInfo.
        mAdapter.setIsPlaying(mIsPlayPressed);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows can be playlist items (EarOneSong, separators included) or the current-song row
        // (EarOneNowResponse, whose result is used); any other row leaves selectedSong null and
        // the tap does nothing.
        EarOneSong selectedSong = null;
        if (mAdapter.getItem(position) instanceof EarOneSong) {
            selectedSong = (EarOneSong) mAdapter.getItem(position);
        }

        if (mAdapter.getItem(position) instanceof EarOneNowResponse) {
            selectedSong = ((EarOneNowResponse) mAdapter.getItem(position)).result;
        }

        if (selectedSong != null) {
            if (selectedSong.layoutType.equals(LayoutType.REAL_AUDIO)) {
                // Only title, artist and small cover URL are passed; the remaining SongDetail
                // fields are empty or null.
                SongDetail songDetail = SongDetail.newInstance(selectedSong.title, selectedSong.artist, "", selectedSong.getSmallCoverUrl(), null, null);
                Intent intent = new Intent(mContext, SongDetailActivity.class);
                intent.putExtra("key_song_detail", songDetail);
                intent.putExtra("key_sender_section", Section.MUSICA.getValue());
                intent.putExtra("key_sender_subsection", SubSection.RECENTI.getValue());
                mContext.startActivity(intent);
            }
        }
    }

    @Subscribe
    public void onOption(OptionInteractEvent interactEvent) {
        // Any OptionInteractEvent opens ChitChatActivity; the event's fields are not read.
        Intent intent = new Intent(getActivity(), ChitChatActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * Intercetta l'evento generato invocando l'opzione relativa alla canzone mandata in onda
     * @param optionEarOneSongEvent Si ottiene la canzone passata come argomento
     */
    @Subscribe
    public void onOption(final OptionEarOneSongEvent optionEarOneSongEvent) {
        tappedItemView = optionEarOneSongEvent.view;
        PopupMenu popup = new PopupMenu(mContext, tappedItemView);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Menu item ids map to OptionItemType; every tracked action here is reported under
                // section RADIO, subsection LIVE and type BRANO, with the song title as label.
                OptionItemType optionItemType = OptionItemType.itemType(item.getItemId());
                Section section = Section.RADIO;
                SubSection subSection = SubSection.LIVE;
                Type type = Type.BRANO;

                switch (optionItemType) {
                    case SHARE_FACEBOOK:
                        ShareUtilities.shareRecentiSongOnFacebook(mContext, optionEarOneSongEvent.earOneSong);
                        WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, section.getValue(), subSection.getValue(), type.getValue(), optionEarOneSongEvent.earOneSong.title));
                        break;
                    case FACEBOOK_MESSENGER:
                        ShareUtilities.shareRecentiSongOnFacebookMessenger(mContext, optionEarOneSongEvent.earOneSong);
                        WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, section.getValue(), subSection.getValue(), type.getValue(), optionEarOneSongEvent.earOneSong.title));
                        break;
                    case SHARE_SMS:
                        ShareUtilities.shareRecentiSong(mContext, optionEarOneSongEvent.earOneSong, optionItemType);
                        WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, section.getValue(), subSection.getValue(), type.getValue(), optionEarOneSongEvent.earOneSong.title));
                        break;
                    // Email and WhatsApp, like copy-link below, share without a WebTrekk action,
                    // unlike Facebook, Messenger and SMS.
                    case EMAIL:
                    case WHATSAPP:
                        ShareUtilities.shareRecentiSong(mContext, optionEarOneSongEvent.earOneSong, optionItemType);
                        break;
                    case COPY_LINK:
                        ShareUtilities.copyLink(mContext, mContext.getString(R.string.radio_link));
                        break;
                    case BUY_SONG:
                        // Opens the store search for artist and title, then records a buy action
                        // labelled with the title.
                        if (optionEarOneSongEvent != null && optionEarOneSongEvent.earOneSong != null) {
                            Utilities.buySongOnPlayStore(mContext, optionEarOneSongEvent.earOneSong.artist,
                                    optionEarOneSongEvent.earOneSong.title);
                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getSongBuy(mContext, section.getValue(), subSection.getValue(), optionEarOneSongEvent.earOneSong.title));
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        // The menu items come from buildPopUpWithOptionType for SHARE_BUY; the switch above
        // handles the ids they map to.
        OptionType popupWindowForOptionType = OptionType.SHARE_BUY;
        //Aggiunge tutte le opzioni all'interno della nuova finestra di dialogo
        ShareUtilities.buildPopUpWithOptionType(popupWindowForOptionType, popup);

        popup.show();
    }

    /**
     * Intercetta l'evento generato invocando l'opzione relativa al programma al momento in onda
     * @param optionProgramEvent Si ottiene il programma passato come argomento
     */
    @Subscribe
    public void onOption(OptionProgramEvent optionProgramEvent) {
        tappedItemView = optionProgramEvent.view;
        // The event's program replaces the stored one, so the share and favourite actions in the
        // menu that follows work on the tapped program; an event without a program does nothing.
        if (optionProgramEvent.garsatixOnAirProgramResponse != null) {
            mGarsatixOnAirProgramResponse = optionProgramEvent.garsatixOnAirProgramResponse;
            // No menu is shown here; GetFavProgramRequestListener builds it once the favourite
            // lookup answers, so its options reflect whether the program is saved.
            enqueGetFavProgramRequestForDialog(mGarsatixOnAirProgramResponse.program.id);
        }
    }

    /**
     * Effettua una richiesta per verificare se il programma è presente tra i preferiti
     * @param programId Identificativo del programma che si vuole ricercare tra quelli presenti nella lista dei preferiti
     */
    private void enqueGetFavProgramRequestForDialog(String programId) {
        // Attaches to a pending FavProgram request under the fragment's hashCode() key; if there
        // is none, onRequestNotFound starts one for this programId.
        mUncachedSpiceManager.addListenerIfPending(FavProgram.class, hashCode(), new GetFavProgramRequestListener(programId));
    }

    private void enqueSetPreferenceDeviceRequest(String programId, String programTitle,
                                                 Boolean setPreference) {
        // Sends the favourite change to the server after the local database has been updated; the
        // answer is not used.
        mUncachedSpiceManager.addListenerIfPending(Response.class, hashCode(), new SetPreferenceDeviceListener(programId, programTitle, setPreference));
    }

    /**
     * Effettua una richiesta per ottenere il programma tra quelli presenti tra i preferiti. A questo
     * punto, quindi, viene riproposto il {@link PopupMenu} con diverse opzioni del programma da poter eseguire.
     */
    private class GetFavProgramRequestListener implements PendingRequestListener<FavProgram> {

        /**
         * Program id the lookup was made for; the notification options act on it.
         */
        private String programId;

        public GetFavProgramRequestListener(String programId) {
            this.programId = programId;
        }

        @Override
        public void onRequestNotFound() {
            FavProgramRequest request = new FavProgramRequest(programId);
            mUncachedSpiceManager.execute(request, hashCode(), DurationInMillis.ALWAYS_EXPIRED, new GetFavProgramRequestListener(programId));
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {

        }

        @Override
        public void onRequestSuccess(FavProgram favProgram) {
            // A found favourite is kept in mFavProgram for the remove action and selects the
            // remove menu; a null answer selects the add menu. A failed lookup shows no menu at
            // all.
            if (favProgram != null) {
                mFavProgram = favProgram;
                mOptionType = OptionType.SHARE_REMOVE_FROM_FAV;
            } else {
                mOptionType = OptionType.SHARE_ADD_TO_FAV;
            }

            PopupMenu popup = new PopupMenu(mContext, tappedItemView);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    OptionItemType optionItemType = OptionItemType.itemType(item.getItemId());

                    switch (optionItemType) {
                        case SHARE_FACEBOOK:
                            ShareUtilities.shareOnAirProgramOnFacebook(mContext, mGarsatixOnAirProgramResponse);
                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, Section.RADIO.getValue(),
                                    SubSection.LIVE.getValue(), Type.PROGRAMMA.getValue(),
                                    mGarsatixOnAirProgramResponse.program.id));
                            break;
                        case FACEBOOK_MESSENGER:
                            ShareUtilities.shareOnAirProgramOnFacebookMessage(mContext, mGarsatixOnAirProgramResponse);
                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, Section.RADIO.getValue(),
                                    SubSection.LIVE.getValue(), Type.PROGRAMMA.getValue(),
                                    mGarsatixOnAirProgramResponse.program.id));
                            break;
                        case SHARE_SMS:
                            ShareUtilities.shareOnAirProgram(mContext, mGarsatixOnAirProgramResponse, optionItemType);
                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, Section.RADIO.getValue(),
                                    SubSection.LIVE.getValue(), Type.PROGRAMMA.getValue(),
                                    mGarsatixOnAirProgramResponse.program.id));
                            break;
                        case COPY_LINK:
                            ShareUtilities.copyLink(mContext, mGarsatixOnAirProgramResponse.url);
                            break;
                        case EMAIL:
                        case WHATSAPP:
                            ShareUtilities.shareOnAirProgram(mContext, mGarsatixOnAirProgramResponse, optionItemType);
                            break;
                        case ADD_TO_FAV_GENERIC:
                            // Adding stores the program locally first, then sends the change to
                            // the server with setPreference TRUE.
                            GarsatixApplication.getInstance().getOrmHelper().addFavProgram(
                                    FavProgram.newInstance(mGarsatixOnAirProgramResponse.program.id,
                                            mGarsatixOnAirProgramResponse.program.name,
                                            mGarsatixOnAirProgramResponse.program.images,
                                            mGarsatixOnAirProgramResponse.program.url));
                            enqueSetPreferenceDeviceRequest(mGarsatixOnAirProgramResponse.program.id,
                                    mGarsatixOnAirProgramResponse.program.name, Boolean.TRUE);
                            Toast.makeText(mContext, mContext.getString(R.string.lbl_saved_to_fav), Toast.LENGTH_SHORT).show();
                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getSaveFavourite(mContext, Section.RADIO.getValue(), SubSection.LIVE.getValue(), Type.PROGRAMMA.getValue(), mGarsatixOnAirProgramResponse.program.id));
                            break;
                        case REM_FROM_FAV_GENERIC:
                            // Removal uses mFavProgram from this lookup, so the server is sent its
                            // id and title.
                            GarsatixApplication.getInstance().getOrmHelper().removeFavProgram(mFavProgram);
                            enqueSetPreferenceDeviceRequest(mFavProgram.id,
                                    mFavProgram.title, Boolean.FALSE);
                            Toast.makeText(mContext, mContext.getString(R.string.lbl_removed_from_fav), Toast.LENGTH_SHORT).show();
                            break;
                        case ADD_TO_PROGRAM_NOTIF:
                            // The notification actions use this listener's programId, not the
                            // stored program response.
                            ProgramsAlertUtils.scheduleNotificationForProgramId(mContext.getApplicationContext(), programId);
                            Toast.makeText(mContext, R.string.tst_added_notif, Toast.LENGTH_SHORT).show();
                            break;
                        case REM_FROM_PROGRAM_NOTIF:
                            ProgramsAlertUtils.cancelNotificationForProgramId(mContext.getApplicationContext(), programId);
                            Toast.makeText(mContext, R.string.tst_removed_notif, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            });

            //Aggiunge tutte le opzioni all'interno della nuova finestra di dialogo
            ShareUtilities.buildPopUpWithOptionType(mOptionType, popup);
            // A second set of entries is appended: remove if a notification is already scheduled
            // for this programId, add otherwise.
            OptionType notifProgramHandling = OptionType.ADD_PROGRAM_NOTIF;
            if (ProgramsAlertUtils.thereIsNotificationSetForProgramId(getActivity(), programId)) {
                notifProgramHandling = OptionType.REMOVE_PROGRAM_NOTIF;
            }
            //Aggiunge l'opzione di aggiungere o rimuovere la notifica del programma.
            ShareUtilities.buildPopUpWithOptionType(notifProgramHandling, popup);

            popup.show();
        }
    }

    /**
     * Carries one favourite change: the program id, its name, and whether the preference is being
     * set (TRUE) or cleared (FALSE).
     */
    private class SetPreferenceDeviceListener implements PendingRequestListener<Response> {

        String mProgramId;
        String mProgramName;
        Boolean mSetPreference;

        public SetPreferenceDeviceListener(String programId, String programName, Boolean setPreference) {
            mProgramId = programId;
            mProgramName = programName;
            mSetPreference = setPreference;
        }

        @Override
        public void onRequestNotFound() {
            SetPreferenceDeviceRequest request = new SetPreferenceDeviceRequest(mProgramId, mProgramName, mSetPreference);
            mUncachedSpiceManager.execute(request, hashCode(), DurationInMillis.ALWAYS_EXPIRED, new SetPreferenceDeviceListener(mProgramId, mProgramName, mSetPreference));
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Failures are only logged; the local favourite change already made is not undone.
            Log.d("TRACE", "Errore: " + spiceException.getMessage());
        }

        @Override
        public void onRequestSuccess(Response response) {

        }
    }

    @Subscribe
    public void onInfo(PlayInfo info) {
        // Every PlayInfo is stored, whatever its type, for the autoplay check in the program
        // listener.
        mLastPlayerInfo = info;
        // It counts as playing only when the player is in PLAY on the live stream; playback of any
        // other type turns the live play button off.
        if (info.mediaPlayerState.equals(MediaPlayerState.PLAY)
                && info.type.equals(PlayInfo.PlayInfoType.DIRETTA)) {
            mIsPlayPressed = Boolean.TRUE;
        } else {
            mIsPlayPressed = Boolean.FALSE;
        }
        // An event can arrive before onCreateView has built the adapter.
        if (mAdapter != null) {
            mAdapter.setIsPlaying(mIsPlayPressed);
        }
    }

    @Override
    public void trackFragmentOpened() {
        // Without a context, tracking is deferred by setting the inherited trackOpened flag.
        if (mContext != null) {
            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getAperturaSottoSezione(mContext, Section.RADIO.getValue(), SubSection.LIVE.getValue()),
                    fromPush ? WebTrekkUtils.addFromPushParameter() : null);
            // Besides the WebTrekk action, the section opening is also reported through KruxUtils
            // under the name dettaglio_diretta.
            KruxUtils.trackSectionOpenTask(mContext, "http://www.broadcaster.example/radio/", "dettaglio_diretta");
        } else
            trackOpened = true;
    }
}
