/*
 * Shows a mini player fragment at the bottom of the screen while a stream is playing or paused,
 * for subclasses that report their visible screen through setCurrentFragment. PlayInfo events
 * arrive on the Otto bus through an anonymous listener built in onNewIntent, registered in
 * onResume and unregistered in onPause. Each event and each fragment change reruns
 * showMiniplayerFlag, and its answer drives checkAddMiniPlayer or checkRemoveMiniPlayer. The
 * container view and its fragment are created lazily and dropped together on removal.
 */
package it.garsatix.radiodeejay.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.squareup.otto.Subscribe;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.bus.GarsatixBusProvider;
import it.garsatix.radiodeejay.fragments.MiniPlayerFragment;
import it.garsatix.radiodeejay.fragments.radio.OnAirFragment;
import it.garsatix.radiodeejay.fragments.radio.WebradioDetailFragment;
import it.garsatix.radiodeejay.fragments.radio.WebradioFragment;
import it.garsatix.radiodeejay.models.player.PlayInfo;
import it.garsatix.radiodeejay.player.MediaPlayerState;
import it.garsatix.radiodeejay.player.PlayerController;

public class BaseMiniPlayerActivity extends BaseVideoPrerollActivity {

    /**
     * Generated again on each add, this id is both the fragment container id and the anchor that
     * the content frame is placed above.
     */
    public int mMiniPLayerContainerId;

    /**
     * Non-null exactly while a mini player has been added and not yet removed, so the add and
     * remove checks use it as the shown flag.
     */
    private FrameLayout mMiniPlayerContainer;
    private Object busEventListener;
    private PlayInfo lastPlayerInfo;
    private Fragment currentFragment;
    private MiniPlayerFragment mMiniPlayerFragment;
    /**
     * Gates only new additions; a mini player already on screen stays in place when this turns
     * false.
     */
    private boolean mMiniPlayerEnabled;

    private void showMiniplayer(boolean flag){
        if(flag){
            checkAddMiniPlayer();
        }else {
            checkRemoveMiniPlayer();
        }
    }

    // The mini player is hidden when nothing plays or the current screen already shows the playing stream
    private boolean showMiniplayerFlag(){
        if(lastPlayerInfo != null && (lastPlayerInfo.mediaPlayerState.equals( MediaPlayerState.PLAY) ||
                lastPlayerInfo.mediaPlayerState.equals( MediaPlayerState.PAUSE)) ) {
            if(currentFragment == null){
                return true;
            }else {
                // For example, a playing WEBRADIO stream with an OnAirFragment on screen matches
                // neither pair, so the mini player is shown.
                if((currentFragment instanceof OnAirFragment && lastPlayerInfo.type.equals(PlayInfo.PlayInfoType.DIRETTA)) ||
                        (currentFragment instanceof WebradioDetailFragment) && lastPlayerInfo.type.equals(PlayInfo.PlayInfoType.WEBRADIO)){
                    return false;
                }else {
                    return true;
                }
            }
        }
        return false;
    }

    public void checkAddMiniPlayer() {

        // Calling this twice does nothing the second time, because the container is only built
        // when none exists.
        if( mMiniPlayerContainer == null && mMiniPlayerEnabled) {


            mMiniPlayerContainer = new FrameLayout(this);

            mMiniPLayerContainerId = GarsatixApplication.getInstance().generateViewId();

            mMiniPlayerContainer.setId( mMiniPLayerContainerId);

            RelativeLayout rl = (RelativeLayout) findViewById(R.id.content_container);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.miniplayer_height));
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.LEFT_OF);
            rl.addView(mMiniPlayerContainer, lp);

            // On the radio screens the content frame keeps full height and the mini player
            // overlays it; on other screens the content is anchored above the mini player so
            // nothing sits behind it.
            if((!(currentFragment instanceof OnAirFragment)) && (!(currentFragment instanceof WebradioFragment)) && (!(currentFragment instanceof WebradioDetailFragment)) ) {

                View mContentFrame = findViewById(R.id.content_frame);
                RelativeLayout.LayoutParams lpContent = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                lpContent.addRule(RelativeLayout.ABOVE, mMiniPLayerContainerId );
                mContentFrame.setLayoutParams(lpContent);
                rl.requestLayout();
            }

            mMiniPlayerFragment = MiniPlayerFragment.newInstance();

            // The fragment is hosted by the generated id, so the container must already be in the
            // layout before this commit, as the steps above ensure.
            getSupportFragmentManager().beginTransaction().replace(mMiniPLayerContainerId, mMiniPlayerFragment).commit();

        }
    }

    public void checkRemoveMiniPlayer(){

        if(mMiniPlayerContainer == null) {
            return;
        }

        mMiniPlayerContainer.setVisibility(View.GONE);

        // mMiniPlayerFragment is set in the same block as the container, so it is non-null
        // whenever this point is reached.
        getSupportFragmentManager().beginTransaction().remove(mMiniPlayerFragment).commit();

        // Nulling the reference lets the next checkAddMiniPlayer build a fresh container and
        // fragment.
        mMiniPlayerContainer = null;

    }

    public void disableMiniPlayer(){
        mMiniPlayerEnabled = false;
    }

    public void enableMiniPlayer(){
        mMiniPlayerEnabled = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before onNewIntent so that the first PlayInfo after resume is allowed to add the
        // mini player.
        mMiniPlayerEnabled = true;
        // Routing creation through onNewIntent builds the bus listener before onResume registers
        // it.
        onNewIntent(getIntent());

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent forgets the visible screen, so until setCurrentFragment runs, any playing
        // or paused stream shows the mini player.
        currentFragment = null;

        // Any exception thrown by the bus here is swallowed, so the intent is still handled.
        try {
            GarsatixBusProvider.getBus().unregister(busEventListener);
            GarsatixBusProvider.getBus().register(busEventListener);
        } catch (Exception e) {
        }

        // Otto finds the @Subscribe method on this anonymous object; because a new instance
        // replaces the old one, onResume registers this new instance.
        busEventListener = new Object()
        {
            @Subscribe
            public void onInfo(PlayInfo playInfo) {
                lastPlayerInfo = playInfo;
                showMiniplayer(showMiniplayerFlag());
            }

        };

    }

    @Override
    public void onPause() {


        // Paired with the register in onResume, so PlayInfo events are handled only between resume
        // and pause.
        GarsatixBusProvider.getBus().unregister(busEventListener);

        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();


        // Registering before getInfo means that a PlayInfo posted in response to this request
        // reaches onInfo.
        GarsatixBusProvider.getBus().register(busEventListener);

        PlayerController.appComeFrg(this);

        PlayerController.getInfo(this);
    }



    /**
     * Subclasses call this when their visible fragment changes; passing null is treated as a
     * screen without its own player.
     */
    public void setCurrentFragment(Fragment currentFragment) {
        this.currentFragment = currentFragment;

        showMiniplayer(showMiniplayerFlag());
    }

}
