/*
 * Builds the two HTML pages for a blog post from an RSS Item. The post page comes from the item's
 * content or description, title and date, and the comments page from the post's comment feed plus
 * a comment form. Link marking, gallery extraction and page wrapping are done by
 * DetailPostRequest's static helpers, with the app's primary colour for links. The comment feed is
 * fetched only when the item names one. The form is added only when a numeric post id can be read
 * from the guid, and null text fields are treated as empty throughout.
 */
package it.garsatix.radiodeejay.spice.requests;

import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.octo.android.robospice.request.SpiceRequest;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixParsedDetailBlogPostResponse;
import it.garsatix.radiodeejay.models.rss.Item;
import it.garsatix.radiodeejay.models.rss.Rss;
import it.garsatix.radiodeejay.spice.retrofit.XmlApiInterface;
import it.garsatix.radiodeejay.utils.DateUtilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import retrofit.RestAdapter;
import retrofit.converter.SimpleXMLConverter;

/**
 * A blog post of the feed as two HTML pages: the post (links and galleries treated as in
 * {@link DetailPostRequest}) and its comments, read from the post's comments feed, followed by a
 * form whose send button opens "sendcomment://comment?author=..&amp;email=..&amp;comment=..&amp;comment_post_ID=..",
 * which the detail screen posts; the page's clearCommentForm() empties the form afterwards.
 */
public class ParseDetailBlogPostRequest extends SpiceRequest<GarsatixParsedDetailBlogPostResponse> {

    /**
     * Marker searched for in the guid; the id is everything after its first occurrence.
     */
    private static final String POST_ID_PARAM = "?p=";

    private Item item;

    /**
     * @param item the post, as read from the blog feed
     */
    public ParseDetailBlogPostRequest(Item item) {
        super(GarsatixParsedDetailBlogPostResponse.class);
        this.item = item;
    }

    @Override
    public GarsatixParsedDetailBlogPostResponse loadDataFromNetwork() throws Exception {
        // Read once and passed to both pages, so the post and its comments use the same link
        // colour.
        int linkColor = ContextCompat.getColor(GarsatixApplication.getInstance(), R.color.colorPrimary);

        GarsatixParsedDetailBlogPostResponse response = new GarsatixParsedDetailBlogPostResponse();
        // Created before the call below, which receives it as the target for the galleries it
        // finds.
        response.photogalleriesMap = new HashMap<>();
        // Content is preferred; empty content falls back to the description, and a missing
        // description to "", so the helpers never get null.
        String text = !TextUtils.isEmpty(item.content) ? item.content : nonNull(item.description);
        // Links are marked first and galleries are taken from that result, so the gallery step
        // works on the rewritten links.
        String body = DetailPostRequest.extractPhotogalleries(DetailPostRequest.markExternalLinks(text), response.photogalleriesMap);
        // The title is HTML-escaped because it is plain text from the feed, while the body goes in
        // as HTML; an unreadable date leaves an empty date paragraph.
        response.html = DetailPostRequest.page(linkColor,
                "<h1>" + TextUtils.htmlEncode(nonNull(item.title)) + "</h1>"
                        + "<p class=\"date\">" + formatDate(item.pubDate) + "</p>"
                        + body);

        StringBuilder comments = new StringBuilder();
        // Without a comment feed, the comments page holds only the form, or nothing when no post
        // id is found.
        if (!TextUtils.isEmpty(item.commentRss)) {
            // A separate adapter with the SimpleXML converter, because the comment feed is RSS XML
            // rather than JSON; its endpoint comes from the feed address through ServerUrl.reach.
            Rss rss = new RestAdapter.Builder()
                    .setEndpoint(ServerUrl.reach(item.commentRss))
                    .setConverter(new SimpleXMLConverter())
                    .build()
                    .create(XmlApiInterface.class)
                    .getBlogComments();
            // A null feed or item list adds no comment blocks, but the form is still appended
            // below.
            if (rss != null && rss.items != null) {
                for (Item comment : rss.items) {
                    // As in the post, each comment's title is escaped as text while its body is
                    // kept as HTML; a title "A & B" becomes "A &amp; B".
                    comments.append("<div class=\"comment\"><p><b>").append(TextUtils.htmlEncode(nonNull(comment.title)))
                            .append("</b><br/><span class=\"date\">").append(formatDate(comment.pubDate)).append("</span></p>")
                            .append(DetailPostRequest.markExternalLinks(
                                    !TextUtils.isEmpty(comment.content) ? comment.content : nonNull(comment.description)))
                            .append("</div>");
                }
            }
        }
        String postId = getPostId(item.guid);
        if (postId != null) {
            // Appended after every comment, so the form sits at the bottom of the page.
            comments.append(commentForm(postId));
        }
        response.htmlCommments = DetailPostRequest.page(linkColor, comments.toString());
        return response;
    }

    /**
     * The form that sends a comment through a "sendcomment://" link
     */
    private static String commentForm(String postId) {
        // sendComment returns false, so the form never submits normally; instead the page
        // navigates to the sendcomment link. Every field is URI-encoded, so an '&' or '=' typed in
        // a comment cannot split the query. postId goes into the script unescaped; getPostId only
        // returns digit strings.
        return "<form onsubmit=\"return sendComment();\">"
                + "<p><input id=\"author\" type=\"text\" placeholder=\"Nome\" style=\"width:100%\" /></p>"
                + "<p><input id=\"email\" type=\"email\" placeholder=\"Email\" style=\"width:100%\" /></p>"
                + "<p><textarea id=\"comment\" rows=\"4\" placeholder=\"Commento\" style=\"width:100%\"></textarea></p>"
                + "<p><input type=\"submit\" value=\"Invia\" /></p></form>"
                + "<script>"
                + "function sendComment(){"
                + "var e=encodeURIComponent;"
                + "window.location.href='sendcomment://comment?author='+e(document.getElementById('author').value)"
                + "+'&email='+e(document.getElementById('email').value)"
                + "+'&comment='+e(document.getElementById('comment').value)"
                + "+'&comment_post_ID=" + postId + "';"
                + "return false;}"
                + "function clearCommentForm(){"
                + "document.getElementById('author').value='';"
                + "document.getElementById('email').value='';"
                + "document.getElementById('comment').value='';}"
                + "</script>";
    }

    /**
     * The WordPress id of a post, from its guid ("http://host/?p=123"); null when it has none
     */
    private static String getPostId(String guid) {
        // A null guid or one without the marker means no id, and so no comment form.
        if (guid == null || !guid.contains(POST_ID_PARAM)) {
            return null;
        }
        String id = guid.substring(guid.indexOf(POST_ID_PARAM) + POST_ID_PARAM.length());
        // Only an all-digit remainder counts, so the second example above yields null.
        return id.matches("\\d+") ? id : null;
    }

    /**
     * An RSS date (RFC 822) as "dd MMMM yyyy"; "" when it cannot be read
     */
    private static String formatDate(String pubDate) {
        // The catch also covers a null pubDate, whose trim() throws, so both missing and malformed
        // dates become "".
        try {
            // Locale.US because RSS day and month abbreviations are English; under another default
            // locale the EEE and MMM fields would not match.
            Date date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(pubDate.trim());
            return DateUtilities.convertDateToString(date, "dd MMMM yyyy");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Maps null to "" so concatenation never prints "null" and htmlEncode always gets a string.
     */
    private static String nonNull(String text) {
        return text != null ? text : "";
    }
}
