package it.garsatix.radiodeejay.spice.requests;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.octo.android.robospice.request.SpiceRequest;

import it.garsatix.radiodeejay.Environment;
import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.models.embed.GarsatixEmbed;
import it.garsatix.radiodeejay.models.garsatix.GarsatixParagraph;
import it.garsatix.radiodeejay.models.garsatix.GarsatixPost;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixDetailPostResponse;
import it.garsatix.radiodeejay.spice.retrofit.GarsatixApiInterface;
import it.garsatix.radiodeejay.spice.retrofit.JsonApiInterface;
import it.garsatix.radiodeejay.utils.DateUtilities;
import it.garsatix.radiodeejay.utils.Utilities;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.RestAdapter;
import retrofit.client.Response;

/**
 * A post (or a list post, with its numbered paragraphs) as the HTML page of the detail screen.
 * Links that open a new window are marked to leave the app; a link standing alone in a paragraph
 * becomes its oEmbed (video, tweet...); each image gallery becomes one picture that opens the
 * gallery screen ("photogallery:#PHOTOGALLERY_key"). A film post carries the placeholders of the
 * Google Play header and announcements.
 */
public class DetailPostRequest extends SpiceRequest<GarsatixDetailPostResponse> {

    /**
     * The gallery key follows this prefix, and the gallery screen is opened with the pictures
     * stored under that key.
     */
    private static final String PHOTOGALLERY_LINK = "photogallery:#PHOTOGALLERY_";
    /**
     * Added to the end of an href to mark the link as one that leaves the app.
     */
    private static final String EXTERNAL_LINK = "#ovolab_external_link";

    /**
     * Placeholder HTML comments for the film post, placed before the kicker and after the body.
     * They show nothing unless they are replaced.
     */
    private static final String HEADER_FILM = "<!--#header_film_googleplay-->";
    private static final String ANNOUNCEMENTS_FILM = "<!--#film_googleplay#--!>";

    /**
     * Matches a div whose class list holds the word "gallery", up to the first closing div tag.
     * DOTALL lets the gallery span lines.
     */
    private static final Pattern GALLERY = Pattern.compile(
            "<div\\b[^>]*class=[\"'](?:[^\"']*\\s)?gallery(?:\\s[^\"']*)?[\"'][^>]*>(.*?)</div>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern IMAGE_SRC = Pattern.compile(
            "<img\\b[^>]*\\bsrc=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    private static final Pattern LINK_TAG = Pattern.compile("<a\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * The leading whitespace is part of the match, so removing the attribute leaves no extra
     * space. Only quoted values match.
     */
    private static final Pattern TARGET_ATTRIBUTE = Pattern.compile(
            "\\s+target=[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);
    private static final Pattern HREF_ATTRIBUTE = Pattern.compile(
            "\\bhref=[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);
    /**
     * Only a paragraph holding nothing but one http(s) URL. A URL inside text or inside a link is
     * left alone.
     */
    private static final Pattern LONE_URL = Pattern.compile(
            "<p>\\s*(https?://[^\\s<]+)\\s*</p>", Pattern.CASE_INSENSITIVE);

    private String postId;
    private boolean isList;
    private GarsatixPost post;
    private boolean isFilm;
    private int linkColor;

    /**
     * @param postId the post to load, when post is null
     * @param isList whether the post is a list post
     * @param post   the post (as listed), or null; its whole text is loaded by its id
     * @param isFilm whether the post belongs to the sponsored (film) section
     */
    public DetailPostRequest(Activity activity, String postId, boolean isList, GarsatixPost post, boolean isFilm) {
        super(GarsatixDetailPostResponse.class);
        this.postId = postId;
        this.isList = isList;
        this.post = post;
        this.isFilm = isFilm;
        // The colour is resolved here, so the request keeps only the int and not the activity.
        this.linkColor = ContextCompat.getColor(activity, R.color.colorPrimary);
    }

    /**
     * The text of an asset file; "" when it cannot be read.
     */
    public static String readHtml(String assetFileName) {
        InputStream in = null;
        try {
            in = GarsatixApplication.getInstance().getAssets().open(assetFileName);
            return IOUtils.toString(in, "UTF-8");
        } catch (Exception e) {
            return "";
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    @Override
    public GarsatixDetailPostResponse loadDataFromNetwork() throws Exception {
        // The id of the listed post wins over postId. A non-numeric id throws and fails the
        // request.
        int id = Integer.parseInt(post != null ? post.id : postId);
        GarsatixApiInterface api = new RestAdapter.Builder()
                .setEndpoint(Environment.garsatixApi())
                .build()
                .create(GarsatixApiInterface.class);
        Response response = isList ? api.getList(id) : api.getPost(id);
        String json = IOUtils.toString(response.getBody().in(), "UTF-8");
        Gson gson = new Gson();
        GarsatixPost detailPost = gson.fromJson(json, GarsatixPost.class);
        // The same JSON is parsed twice: as the post for its list fields, and as PostBody for the
        // text, paragraphs and gallery.
        PostBody postBody = gson.fromJson(json, PostBody.class);

        GarsatixDetailPostResponse detail = new GarsatixDetailPostResponse();
        detail.post = detailPost;
        detail.photogalleriesMap = new HashMap<>();

        StringBuilder content = new StringBuilder();
        String image = Utilities.getNewsImageForListBig(detailPost.images);
        if (!TextUtils.isEmpty(image)) {
            content.append("<img src=\"").append(image).append("\" />");
        }
        // The whole text is preferred. The list description is used only when the text is missing
        // or empty.
        content.append(!TextUtils.isEmpty(postBody.content) ? postBody.content : nonNull(detailPost.description));
        if (postBody.paragraphs != null) {
            for (GarsatixParagraph paragraph : postBody.paragraphs) {
                // Titles are escaped, while paragraph descriptions are inserted as HTML.
                content.append("<h2>").append(TextUtils.htmlEncode(nonNull(paragraph.getTitle()))).append("</h2>");
                if (!TextUtils.isEmpty(paragraph.media)) {
                    content.append("<img src=\"").append(paragraph.media).append("\" />");
                }
                content.append(nonNull(paragraph.description));
            }
        }

        // The order matters. Embedding first lets links inside oEmbed HTML be marked too.
        // Galleries are extracted last, and their links carry no target.
        String body = extractPhotogalleries(markExternalLinks(embed(content.toString(), detailPost.getLinkUrl())), detail.photogalleriesMap);
        if (postBody.gallery != null && !postBody.gallery.isEmpty()) {
            // The pictures of a gallery post become one more gallery, numbered after those found
            // in the text.
            body += galleryLink(new ArrayList<>(postBody.gallery), detail.photogalleriesMap);
        }

        String date = detailPost.getDate() != null ? DateUtilities.convertDateToString(detailPost.getDate().toDate(), "dd MMMM yyyy") : "";
        detail.html = page(linkColor,
                (isFilm ? HEADER_FILM : "")
                        + "<p class=\"kicker\">" + TextUtils.htmlEncode(nonNull(detailPost.kicker)) + "</p>"
                        + "<h1>" + TextUtils.htmlEncode(nonNull(detailPost.title)) + "</h1>"
                        + "<p class=\"date\">" + date + "</p>"
                        + body
                        + (isFilm ? ANNOUNCEMENTS_FILM : ""));
        return detail;
    }

    /**
     * A whole page around a body, in the app's colours
     */
    static String page(int linkColor, String body) {
        // The alpha byte is dropped for CSS: 0xFFE91E63 gives "#e91e63".
        String color = "#" + Integer.toHexString(linkColor & 0x00ffffff);
        return "<html><head><meta charset=\"utf-8\" />"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />"
                + "<style>body{font-family:sans-serif;margin:16px;color:#212121;}"
                + "img,iframe{max-width:100%;height:auto;}a{color:" + color + ";}"
                + ".kicker{color:" + color + ";text-transform:uppercase;margin:0;}.date{color:#757575;}</style>"
                + "</head><body>" + body + "</body></html>";
    }

    /**
     * Marks the links that would open a new window, so the detail screen sends them out of the app
     */
    static String markExternalLinks(String html) {
        Matcher matcher = LINK_TAG.matcher(html);
        StringBuffer marked = new StringBuffer();
        while (matcher.find()) {
            String tag = matcher.group();
            Matcher target = TARGET_ATTRIBUTE.matcher(tag);
            // Any target other than "_self" (such as "_blank") marks the link, and the target is
            // removed.
            if (target.find() && !"_self".equalsIgnoreCase(target.group(1))) {
                tag = target.replaceFirst("");
                Matcher href = HREF_ATTRIBUTE.matcher(tag);
                if (href.find()) {
                    tag = tag.substring(0, href.end(1)) + EXTERNAL_LINK + tag.substring(href.end(1));
                }
            }
            // quoteReplacement keeps any "$" or "\" in the tag literal.
            matcher.appendReplacement(marked, Matcher.quoteReplacement(tag));
        }
        matcher.appendTail(marked);
        return marked.toString();
    }

    /**
     * Puts each gallery's pictures in the map under a key of its own and leaves in its place its
     * first picture, linked to the gallery screen
     */
    static String extractPhotogalleries(String html, HashMap<String, ArrayList<String>> photogalleriesMap) {
        Matcher matcher = GALLERY.matcher(html);
        StringBuffer replaced = new StringBuffer();
        while (matcher.find()) {
            ArrayList<String> images = new ArrayList<>();
            Matcher image = IMAGE_SRC.matcher(matcher.group(1));
            while (image.find()) {
                images.add(image.group(1));
            }
            // A gallery without pictures is removed from the page.
            matcher.appendReplacement(replaced, Matcher.quoteReplacement(images.isEmpty() ? "" : galleryLink(images, photogalleriesMap)));
        }
        matcher.appendTail(replaced);
        return replaced.toString();
    }

    /**
     * Puts a gallery's pictures in the map under a key of its own; returns its first picture,
     * linked to the gallery screen
     */
    private static String galleryLink(ArrayList<String> images, HashMap<String, ArrayList<String>> photogalleriesMap) {
        // Keys run "1", "2", ... in the order galleries are added to this map. A new map starts
        // again at "1".
        String key = String.valueOf(photogalleriesMap.size() + 1);
        photogalleriesMap.put(key, images);
        return "<p><a href=\"" + PHOTOGALLERY_LINK + key + "\"><img src=\"" + images.get(0) + "\" /></a></p>";
    }

    /**
     * Replaces each link standing alone in a paragraph with its oEmbed HTML; a link the oEmbed
     * service cannot show stays a link
     */
    private static String embed(String html, String pageUrl) {
        Matcher matcher = LONE_URL.matcher(html);
        // Without a lone URL no oEmbed client is built and no call is made.
        if (!matcher.find()) {
            return html;
        }
        JsonApiInterface oembed = new RestAdapter.Builder()
                .setEndpoint(Environment.jsonApi())
                .build()
                .create(JsonApiInterface.class);
        StringBuffer embedded = new StringBuffer();
        do {
            String url = matcher.group(1);
            String replacement = "<p><a href=\"" + url + "\">" + url + "</a></p>";
            try {
                // One blocking call per URL, with the page URL passed along. A failure or empty
                // HTML leaves the plain link.
                GarsatixEmbed embed = oembed.getOembed(url, pageUrl);
                if (embed != null && !TextUtils.isEmpty(embed.html)) {
                    replacement = embed.html;
                }
            } catch (Exception ignored) {
            }
            matcher.appendReplacement(embedded, Matcher.quoteReplacement(replacement));
        } while (matcher.find());
        matcher.appendTail(embedded);
        return embedded.toString();
    }

    private static String nonNull(String text) {
        return text != null ? text : "";
    }

    /**
     * What the answer has beside the post's list fields: the whole text, the paragraphs of a list
     * post and the pictures of a gallery post
     */
    private static class PostBody {
        /**
         * The field names are the JSON keys. A field missing in the answer stays null.
         */
        String content;
        List<GarsatixParagraph> paragraphs;
        List<String> gallery;
    }
}
