package it.garsatix.radiodeejay.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.fragments.SongDetailFragment;
import it.garsatix.radiodeejay.models.garsatix.SongDetail;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils;

/**
 * Shows one song (cover, lyrics, play and share) in a SongDetailFragment. The fragment reads the
 * sender section and subsection from this activity for its tracking, so it may only be hosted here.
 */
public class SongDetailActivity extends BaseNoDrawerActivity {

    /**
     * Same key as the fragment's, so the song extra can be handed on unchanged.
     */
    public final static String KEY_SONG_DETAIL = SongDetailFragment.KEY_SONG_DETAIL;

    /**
     * Screen that opened the song, used for tracking; the subsection may be missing.
     */
    public final static String KEY_SENDER_SECTION = "key_sender_section";
    public final static String KEY_SENDER_SUBSECTION = "key_sender_subsection";

    public String senderSection;
    public String senderSubSection;

    private SongDetail mSongDetail;

    /**
     * Reads the song and sender extras from the current intent and replaces the content with a
     * fresh SongDetailFragment.
     */
    private void loadSongContent() {
        setDefaultToolbarTitle(getString(R.string.title_musica).toUpperCase());

        // Null when the extra is missing. The fragment then gets null and no tracking is sent.
        mSongDetail = (SongDetail) getIntent().getSerializableExtra(KEY_SONG_DETAIL);
        senderSection = getIntent().getStringExtra(KEY_SENDER_SECTION);
        senderSubSection = getIntent().getStringExtra(KEY_SENDER_SUBSECTION);

        // Replace, not add, so a new intent swaps the song in place instead of stacking fragments.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, SongDetailFragment.newInstance(mSongDetail))
                .commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Content is loaded only in onNewIntent, which the base class invokes during onCreate.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Must come before loadSongContent, which reads getIntent.
        setIntent(intent);

        loadSongContent();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Sent on every start, including a return to this screen, with the values of the latest
        // intent.
        sendOpenDetailEvent();
    }

    public void sendOpenDetailEvent() {
        // No tracking is sent when the opener did not state its section.
        if (senderSection != null && mSongDetail != null) {
            WebTrekkUtils.trackAction(
                    this,
                    WebTrekkUtils.getAperturaDettaglio(
                            this,
                            senderSection,
                            TextUtils.isEmpty(senderSubSection) ? "" : senderSubSection,
                            WebTrekkUtils.Type.BRANO.getValue(),
                            mSongDetail.title
                    )
            );
        }
    }
}
