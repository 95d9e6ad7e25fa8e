/*
 * Turns songs, episodes, programs and articles into a subject, a text and a link, then hands them
 * to one of three channels. shareText covers the share sheet, WhatsApp and e-mail, while
 * shareOnFacebook and shareOnFacebookMessenger build a Facebook link card. The share texts come
 * from string resources that take the item's name and the app name. The popup side fills a
 * PopupMenu whose item ids come from OptionItemType, and the same OptionItemType values pick the
 * channel in shareText.
 */
package it.garsatix.radiodeejay.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.adapters.OptionsAdapter;
import it.garsatix.radiodeejay.models.dialog.OptionItemType;
import it.garsatix.radiodeejay.models.earone.EarOneSong;
import it.garsatix.radiodeejay.models.garsatix.FavAudio;
import it.garsatix.radiodeejay.models.garsatix.FavProgram;
import it.garsatix.radiodeejay.models.garsatix.GarsatixBlog;
import it.garsatix.radiodeejay.models.garsatix.GarsatixOnDemand;
import it.garsatix.radiodeejay.models.garsatix.GarsatixPalinsestoProgram;
import it.garsatix.radiodeejay.models.garsatix.GarsatixPodcast;
import it.garsatix.radiodeejay.models.garsatix.GarsatixPost;
import it.garsatix.radiodeejay.models.garsatix.GarsatixTrack;
import it.garsatix.radiodeejay.models.garsatix.SingRingSong;
import it.garsatix.radiodeejay.models.garsatix.SongDetail;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixOnAirProgramResponse;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixProgramDetailResponse;

import java.util.Date;

/**
 * Options popups and sharing of songs, programs, episodes and articles.
 * <p>
 * The share entries of a popup are: the system share sheet (SHARE_SMS), Messenger, Facebook,
 * WhatsApp, e-mail and copy link. A "generic" share takes the chosen entry: SHARE_SMS (and any
 * entry without its own channel) opens the share sheet, WHATSAPP sends to WhatsApp and EMAIL
 * writes a mail, each falling back to the share sheet when the app is missing. Facebook and
 * Messenger get a link with title, description and picture; without the Messenger app the share
 * sheet opens. A share without a link of its own carries the radio's site (R.string.radio_link).
 * <p>
 * The context is the Activity on screen (the Facebook dialogs need one).
 */
public class ShareUtilities {

    /**
     * setPackage on this name limits the send intent to WhatsApp; when it does not resolve, the
     * share sheet opens instead.
     */
    private static final String WHATSAPP_PACKAGE = "com.whatsapp";

    /**
     * Lines of the lyrics put in the description of a Facebook or Messenger share
     */
    private static final int LYRICS_PREVIEW_LINES = 4;

    /*
     * Popup menus
     */

    /**
     * Appends to the popup the entries of the preset, after those it already has; each entry's id
     * is OptionItemType.typeId of its type. CUSTOM adds nothing.
     */
    public static void buildPopUpWithOptionType(OptionsAdapter.OptionType type, PopupMenu popupMenu) {
        // A null type throws NullPointerException at this switch; any constant not listed falls
        // through without adding entries.
        switch (type) {
            case SHARE_BASE:
            case ONLY_SHARE:
                // SHARE_BASE and ONLY_SHARE produce the same six share entries and nothing more.
                addShareItems(popupMenu);
                break;
            case SHARE_BUY:
                addShareItems(popupMenu);
                addItem(popupMenu, OptionItemType.BUY_SONG, R.string.lbl_buy);
                break;
            case SHARE_SHARELYRICS_BUY:
                addShareItems(popupMenu);
                addItem(popupMenu, OptionItemType.SHARE_SONG_LYRICS, R.string.lbl_share_lyrics);
                addItem(popupMenu, OptionItemType.BUY_SONG, R.string.lbl_buy);
                break;
            case SHARE_ADD_TO_FAV:
                addShareItems(popupMenu);
                addItem(popupMenu, OptionItemType.ADD_TO_FAV_GENERIC, R.string.lbl_save_to_fav);
                break;
            case SHARE_REMOVE_FROM_FAV:
                addShareItems(popupMenu);
                addItem(popupMenu, OptionItemType.REM_FROM_FAV_GENERIC, R.string.lbl_remove_from_fav);
                break;
            case SHARE_ADD_TO_ASCOLTADOPO:
                // Same types as the favourites, with the "ascolta dopo" labels (as in OptionsAdapter)
                addShareItems(popupMenu);
                addItem(popupMenu, OptionItemType.ADD_TO_FAV_GENERIC, R.string.lbl_save_to_ascoltadopo);
                break;
            case SHARE_REMOVE_FROM_ASCOLTADOPO:
                addShareItems(popupMenu);
                addItem(popupMenu, OptionItemType.REM_FROM_FAV_GENERIC, R.string.lbl_remove_from_ascoltadopo);
                break;
            case SHARE_ADD_TO_LEGGIDOPO:
                addShareItems(popupMenu);
                addItem(popupMenu, OptionItemType.ADD_TO_LEGGIDOPO_GENERIC, R.string.lbl_save_to_leggidopo);
                break;
            case SHARE_REMOVE_FROM_LEGGIDOPO:
                addShareItems(popupMenu);
                addItem(popupMenu, OptionItemType.REM_FROM_LEGGIDOPO_GENERIC, R.string.lbl_remove_from_leggidopo);
                break;
            // The ONLY_ presets add the single favourite entry and none of the share entries.
            case ONLY_ADD_TO_FAV:
                addItem(popupMenu, OptionItemType.ADD_TO_FAV_GENERIC, R.string.lbl_save_to_fav);
                break;
            case ONLY_REMOVE_FROM_FAV:
                addItem(popupMenu, OptionItemType.REM_FROM_FAV_GENERIC, R.string.lbl_remove_from_fav);
                break;
            case ADD_PROGRAM_NOTIF:
                // One label for adding and removing, as in OptionsAdapter: the type tells them apart
                addItem(popupMenu, OptionItemType.ADD_TO_PROGRAM_NOTIF, R.string.programme_notification);
                break;
            case REMOVE_PROGRAM_NOTIF:
                addItem(popupMenu, OptionItemType.REM_FROM_PROGRAM_NOTIF, R.string.programme_notification);
                break;
            case CUSTOM:
                break;
        }
    }

    private static void addShareItems(PopupMenu popupMenu) {
        addItem(popupMenu, OptionItemType.SHARE_SMS, R.string.lbl_share);
        addItem(popupMenu, OptionItemType.FACEBOOK_MESSENGER, R.string.lbl_facebook_messenger);
        addItem(popupMenu, OptionItemType.SHARE_FACEBOOK, R.string.lbl_share_facebook);
        addItem(popupMenu, OptionItemType.WHATSAPP, R.string.lbl_whatsapp);
        addItem(popupMenu, OptionItemType.EMAIL, R.string.lbl_email);
        addItem(popupMenu, OptionItemType.COPY_LINK, R.string.lbl_copy_link);
    }

    private static void addItem(PopupMenu popupMenu, OptionItemType type, int titleRes) {
        Menu menu = popupMenu.getMenu();
        // Using the current size as the order places each entry after every existing one; e.g. a
        // menu that already holds 6 items gets the next at order 6, so entries show in the order
        // they were added.
        menu.add(Menu.NONE, OptionItemType.typeId(type), menu.size(), titleRes);
    }

    /*
     * Copy link
     */

    /**
     * Puts the URL in the clipboard and says so.
     */
    public static void copyLink(Context context, String url) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip's label is the "copy link" string; only the url becomes the clip's text.
        clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.lbl_copy_link), url));
        Toast.makeText(context, R.string.tst_link_copied, Toast.LENGTH_SHORT).show();
    }

    /*
     * Songs
     */

    public static void shareSong(Context context, SongDetail song, OptionItemType type) {
        // The song's mediaUrl is the link, and shareText puts the radio's site in its place when
        // it is null or empty.
        shareText(context, songTitle(song.title, song.artist), songText(context, song.title, song.artist), song.mediaUrl, type);
    }

    public static void shareSongOnFacebook(Context context, SongDetail song, SingRingSong singRingSong) {
        // The description is a preview of the lyrics when SingRing has any, otherwise the usual
        // song share text.
        shareOnFacebook(context, song.mediaUrl, songTitle(song.title, song.artist), songDescription(context, song, singRingSong), song.getCoverUrl());
    }

    public static void shareSongOnFacebookMessenger(Context context, SongDetail song, SingRingSong singRingSong) {
        shareOnFacebookMessenger(context, song.mediaUrl, songTitle(song.title, song.artist), songDescription(context, song, singRingSong), song.getCoverUrl());
    }

    /**
     * Shares the lyrics: title and artist, then the whole text.
     */
    public static void shareLyricsSong(Context context, SongDetail song, SingRingSong singRingSong, OptionItemType type) {
        String title = songTitle(song.title, song.artist);
        // Unlike the Facebook description, this carries the whole lyrics, with shareText appending
        // the link after them.
        shareText(context, title, title + "\n\n" + lyrics(singRingSong), song.mediaUrl, type);
    }

    public static void shareEarOneSong(Context context, EarOneSong song, OptionItemType type) {
        // EarOne songs carry no link here, so the null makes shareText append the radio's site.
        shareText(context, songTitle(song.title, song.artist), songText(context, song.title, song.artist), null, type);
    }

    public static void shareEarOneSongOnFacebook(Context context, EarOneSong song) {
        // The null link makes linkContent use the radio's site as the card's URL, while the cover
        // still becomes its picture.
        shareOnFacebook(context, null, songTitle(song.title, song.artist), songText(context, song.title, song.artist), song.getCoverUrl());
    }

    public static void shareEarOneSongOnFacebookMessenger(Context context, EarOneSong song) {
        shareOnFacebookMessenger(context, null, songTitle(song.title, song.artist), songText(context, song.title, song.artist), song.getCoverUrl());
    }

    /**
     * The songs just aired on the radio are shared like the other EarOne songs.
     */
    public static void shareRecentiSong(Context context, EarOneSong song, OptionItemType type) {
        shareEarOneSong(context, song, type);
    }

    public static void shareRecentiSongOnFacebook(Context context, EarOneSong song) {
        shareEarOneSongOnFacebook(context, song);
    }

    public static void shareRecentiSongOnFacebookMessenger(Context context, EarOneSong song) {
        shareEarOneSongOnFacebookMessenger(context, song);
    }

    public static void shareFiftySongsSong(Context context, GarsatixTrack track, OptionItemType type) {
        // The track's personas, joined into one string, serve as the artist in both title and
        // text.
        String artist = track.getPersonasAsString();
        shareText(context, songTitle(track.name, artist), songText(context, track.name, artist), track.url, type);
    }

    public static void shareFiftySongsSongOnFacebook(Context context, GarsatixTrack track) {
        String artist = track.getPersonasAsString();
        shareOnFacebook(context, track.url, songTitle(track.name, artist), songText(context, track.name, artist), track.coverUrl);
    }

    public static void shareFiftySongsSongOnFacebookMessenger(Context context, GarsatixTrack track) {
        String artist = track.getPersonasAsString();
        shareOnFacebookMessenger(context, track.url, songTitle(track.name, artist), songText(context, track.name, artist), track.coverUrl);
    }

    private static String songTitle(String title, String artist) {
        // E.g. title "Song" and artist "Band" give "Song - Band", used as subject and as Facebook
        // title.
        return title + " - " + artist;
    }

    private static String songText(Context context, String title, String artist) {
        // The share_song format receives three arguments in order: the title, the artist and the
        // app's name.
        return context.getString(R.string.share_song, title, artist, context.getString(R.string.app_name));
    }

    /**
     * The first lines of the lyrics when there are any, otherwise the share text of the song.
     */
    private static String songDescription(Context context, SongDetail song, SingRingSong singRingSong) {
        String lyrics = lyrics(singRingSong);
        // lyrics() returns "" when there is no SingRing text, so this branch also covers a missing
        // SingRingSong.
        if (TextUtils.isEmpty(lyrics)) {
            return songText(context, song.title, song.artist);
        }
        // E.g. lyrics "a\nb\nc\nd\ne" give "a\nb\nc\nd": each line is trimmed, the fifth is
        // dropped, and the final trim removes the trailing newline.
        String[] lines = lyrics.split("\n");
        StringBuilder preview = new StringBuilder();
        for (int i = 0; i < lines.length && i < LYRICS_PREVIEW_LINES; i++) {
            preview.append(lines[i].trim()).append("\n");
        }
        return preview.toString().trim();
    }

    /**
     * The lyrics with real line breaks ("\ " separates the lines in the SingRing text); "" when
     * there are none.
     */
    private static String lyrics(SingRingSong singRingSong) {
        if (singRingSong == null || singRingSong.text == null) {
            return "";
        }
        // E.g. "uno\ due" becomes "uno" and "due" on two lines; only a backslash followed by a
        // space is replaced.
        return singRingSong.text.replace("\\ ", "\n");
    }

    /*
     * Episodes (podcasts) and reloaded programs
     */

    public static void sharePodcast(Context context, GarsatixPodcast podcast, String programTitle, Date date, OptionItemType type) {
        // The program's title serves as the subject, and podcast.url is the link appended to the
        // text.
        shareText(context, programTitle, podcastText(context, programTitle, podcast.title, date), podcast.url, type);
    }

    public static void sharePodcast(Context context, FavAudio favAudio, OptionItemType type) {
        // Same text as the podcast overload, built from the fields saved with the favourite; a
        // null day falls back to the episode title.
        shareText(context, favAudio.programTitle, podcastText(context, favAudio.programTitle, favAudio.title, favAudio.day), favAudio.url, type);
    }

    public static void sharePodcastOnFacebook(Context context, GarsatixPodcast podcast, String programTitle, String imageUrl, Date date) {
        shareOnFacebook(context, podcast.url, programTitle, podcastText(context, programTitle, podcast.title, date), imageUrl);
    }

    public static void sharePodcastOnFacebook(Context context, FavAudio favAudio) {
        // The picture comes from the program detail saved with the favourite, through
        // programDetailImage.
        shareOnFacebook(context, favAudio.url, favAudio.programTitle, podcastText(context, favAudio.programTitle, favAudio.title, favAudio.day), programDetailImage(favAudio.garsatixProgramDetailResponse));
    }

    public static void sharePodcastOnFacebookMessenger(Context context, GarsatixPodcast podcast, String programTitle, String imageUrl, Date date) {
        shareOnFacebookMessenger(context, podcast.url, programTitle, podcastText(context, programTitle, podcast.title, date), imageUrl);
    }

    public static void sharePodcastOnFacebookMessenger(Context context, FavAudio favAudio) {
        shareOnFacebookMessenger(context, favAudio.url, favAudio.programTitle, podcastText(context, favAudio.programTitle, favAudio.title, favAudio.day), programDetailImage(favAudio.garsatixProgramDetailResponse));
    }

    /**
     * "Ascolta PROGRAM - EPISODE su APP": the episode is named by its date when there is one
     * (episode titles are often just the date), otherwise by its title.
     */
    private static String podcastText(Context context, String programTitle, String episodeTitle, Date date) {
        // The month name is in Italian, since DateUtilities formats with Locale.ITALY; e.g. a date
        // in March 2015 gives "12 marzo 2015".
        String episode = date != null ? DateUtilities.convertDateToString(date, "dd MMMM yyyy") : episodeTitle;
        return context.getString(R.string.share_podcast, programTitle, episode, context.getString(R.string.app_name));
    }

    /**
     * A reloaded program is shared as its program, with the program's page.
     */
    public static void shareReloaded(Context context, GarsatixProgramDetailResponse programDetail, OptionItemType type) {
        // The program's page (programUrl) is the link, and its title serves as both subject and
        // name in the text.
        shareText(context, programDetail.title, programText(context, programDetail.title), programDetail.programUrl, type);
    }

    public static void shareReloadedOnFacebook(Context context, GarsatixProgramDetailResponse programDetail) {
        shareOnFacebook(context, programDetail.programUrl, programDetail.title, programText(context, programDetail.title), programDetailImage(programDetail));
    }

    public static void shareReloadedOnFacebookMessenger(Context context, GarsatixProgramDetailResponse programDetail) {
        shareOnFacebookMessenger(context, programDetail.programUrl, programDetail.title, programText(context, programDetail.title), programDetailImage(programDetail));
    }

    /**
     * The detail picture of the program: imageUrlDetail, or else the one of its images map.
     */
    private static String programDetailImage(GarsatixProgramDetailResponse programDetail) {
        if (!TextUtils.isEmpty(programDetail.imageUrlDetail)) {
            return programDetail.imageUrlDetail;
        }
        // Used when imageUrlDetail is null or empty.
        return Utilities.getProgrammaImageForDetail(programDetail.images);
    }

    /*
     * Programs
     */

    public static void shareOnAirProgram(Context context, GarsatixOnAirProgramResponse onAir, OptionItemType type) {
        // The program's name is the subject; onAir.url is the link, replaced by the radio's site
        // when empty.
        shareText(context, onAir.program.name, onAirText(context, onAir), onAir.url, type);
    }

    public static void shareOnAirProgramOnFacebook(Context context, GarsatixOnAirProgramResponse onAir) {
        // The card's picture is the on-air variant of the program's images, not the detail one.
        shareOnFacebook(context, onAir.url, onAir.program.name, onAirText(context, onAir), Utilities.getProgrammaImageForOnAir(onAir.program.images));
    }

    /**
     * Messenger share of the program on air.
     */
    public static void shareOnAirProgramOnFacebookMessage(Context context, GarsatixOnAirProgramResponse onAir) {
        shareOnFacebookMessenger(context, onAir.url, onAir.program.name, onAirText(context, onAir), Utilities.getProgrammaImageForOnAir(onAir.program.images));
    }

    private static String onAirText(Context context, GarsatixOnAirProgramResponse onAir) {
        // The share_onair format takes the program name and then the app's name.
        return context.getString(R.string.share_onair, onAir.program.name, context.getString(R.string.app_name));
    }

    public static void shareOnDemandProgram(Context context, GarsatixOnDemand onDemand, String programUrl, OptionItemType type) {
        // The link comes from the caller's programUrl; the GarsatixOnDemand object supplies only
        // the title and the images.
        shareText(context, onDemand.title, programText(context, onDemand.title), programUrl, type);
    }

    public static void shareOnDemandProgramOnFacebook(Context context, GarsatixOnDemand onDemand, String programUrl) {
        shareOnFacebook(context, programUrl, onDemand.title, programText(context, onDemand.title), Utilities.getProgrammaImageForDetail(onDemand.images));
    }

    public static void shareOnDemandProgramOnFacebookMessenger(Context context, GarsatixOnDemand onDemand, String programUrl) {
        shareOnFacebookMessenger(context, programUrl, onDemand.title, programText(context, onDemand.title), Utilities.getProgrammaImageForDetail(onDemand.images));
    }

    public static void sharePalinsestoProgram(Context context, GarsatixPalinsestoProgram program, OptionItemType type) {
        shareText(context, program.title, programText(context, program.title), program.url, type);
    }

    public static void sharePalinsestoProgramOnFacebook(Context context, GarsatixPalinsestoProgram program) {
        // Program from the schedule: its own url is the link, and the detail variant of its images
        // is the card's picture.
        shareOnFacebook(context, program.url, program.title, programText(context, program.title), Utilities.getProgrammaImageForDetail(program.images));
    }

    public static void shareFavProgram(Context context, FavProgram program, OptionItemType type) {
        shareText(context, program.title, programText(context, program.title), program.url, type);
    }

    public static void shareFavProgramOnFacebook(Context context, FavProgram program) {
        shareOnFacebook(context, program.url, program.title, programText(context, program.title), Utilities.getProgrammaImageForDetail(program.images));
    }

    public static void shareFavProgramOnFacebookMessenger(Context context, FavProgram program) {
        shareOnFacebookMessenger(context, program.url, program.title, programText(context, program.title), Utilities.getProgrammaImageForDetail(program.images));
    }

    private static String programText(Context context, String programTitle) {
        return context.getString(R.string.share_program, programTitle, context.getString(R.string.app_name));
    }

    /*
     * Articles and blog posts
     */

    public static void sharePost(Context context, String title, String linkUrl, OptionItemType type) {
        // The title is both subject and text, so the message is the title, a newline, then the
        // link or the radio's site.
        shareText(context, title, title, linkUrl, type);
    }

    public static void sharePostOnFacebook(Context context, GarsatixPost post) {
        // The post's description and its big list image fill the card; its link comes from
        // getLinkUrl.
        shareOnFacebook(context, post.getLinkUrl(), post.title, post.description, Utilities.getNewsImageForListBig(post.images));
    }

    public static void sharePostOnFacebookMessenger(Context context, GarsatixPost post) {
        shareOnFacebookMessenger(context, post.getLinkUrl(), post.title, post.description, Utilities.getNewsImageForListBig(post.images));
    }

    public static void shareBlogPost(Context context, String blogName, String title, String link, OptionItemType type) {
        // E.g. blog "Blog" and post "Title" give subject "Blog - Title" and text "Blog: Title".
        shareText(context, blogName + " - " + title, blogName + ": " + title, link, type);
    }

    public static void shareBlogPostOnFacebook(Context context, String blogName, String title, String link, GarsatixBlog blog) {
        // The blog object supplies only the description and the picture; link and title come from
        // the separate parameters.
        shareOnFacebook(context, link, blogName + " - " + title, blog.description, Utilities.getBlogImageForList(blog.images));
    }

    public static void shareBlogPostOnFacebookMessenger(Context context, String blogName, String title, String link, GarsatixBlog blog) {
        shareOnFacebookMessenger(context, link, blogName + " - " + title, blog.description, Utilities.getBlogImageForList(blog.images));
    }

    /*
     * Channels
     */

    /**
     * Sends "text" and the link on the chosen channel (see the class comment), with the subject
     * for e-mail.
     */
    private static void shareText(Context context, String subject, String text, String link, OptionItemType type) {
        // Every channel gets the same body: e.g. text "T" and an empty link give "T" followed by a
        // newline and the radio's site.
        String message = text + "\n" + linkOrRadio(context, link);

        // ACTION_SENDTO with a "mailto:" URI matches only mail apps; when none resolves, control
        // falls through to the share sheet with the same subject and text.
        if (type == OptionItemType.EMAIL) {
            Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            email.putExtra(Intent.EXTRA_SUBJECT, subject);
            email.putExtra(Intent.EXTRA_TEXT, message);
            // Checking resolveActivity first avoids the ActivityNotFoundException that
            // startActivity throws when no app can take the intent.
            if (email.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(email);
                return;
            }
        }

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, subject);
        send.putExtra(Intent.EXTRA_TEXT, message);

        if (type == OptionItemType.WHATSAPP) {
            // Copies the send intent so that restricting the package does not affect the chooser
            // fallback below.
            Intent whatsapp = new Intent(send);
            whatsapp.setPackage(WHATSAPP_PACKAGE);
            if (whatsapp.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(whatsapp);
                return;
            }
        }

        // Every other type ends here, as do EMAIL and WHATSAPP when their app is missing; the
        // chooser always opens, titled with the share label.
        context.startActivity(Intent.createChooser(send, context.getString(R.string.lbl_share)));
    }

    private static void shareOnFacebook(Context context, String link, String title, String description, String imageUrl) {
        // The cast needs an Activity context; any other context throws ClassCastException.
        ShareDialog.show((Activity) context, linkContent(context, link, title, description, imageUrl));
    }

    /**
     * Messenger dialog when the Messenger app can take the link, otherwise the share sheet.
     */
    private static void shareOnFacebookMessenger(Context context, String link, String title, String description, String imageUrl) {
        // canShow checks that Messenger can take link content on this device.
        if (MessageDialog.canShow(ShareLinkContent.class)) {
            MessageDialog.show((Activity) context, linkContent(context, link, title, description, imageUrl));
        } else {
            // The fallback passes the title as both subject and text, so the description and
            // picture are dropped; shareText still appends the link or the radio's site.
            shareText(context, title, title, link, OptionItemType.SHARE_SMS);
        }
    }

    private static ShareLinkContent linkContent(Context context, String link, String title, String description, String imageUrl) {
        // The content URL goes through linkOrRadio, so the card always has a non-empty link even
        // when the item has none.
        ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
                .setContentTitle(title)
                .setContentDescription(description)
                .setContentUrl(Uri.parse(linkOrRadio(context, link)));
        // The card gets a picture only when an image URL is present; a null or empty one sets
        // none.
        if (!TextUtils.isEmpty(imageUrl)) {
            builder.setImageUrl(Uri.parse(imageUrl));
        }
        return builder.build();
    }

    /**
     * The link, or the radio's site when there is none.
     */
    private static String linkOrRadio(Context context, String link) {
        // TextUtils.isEmpty is true for both null and "", so both fall back to the site.
        return TextUtils.isEmpty(link) ? context.getString(R.string.radio_link) : link;
    }
}
