package it.garsatix.radiodeejay.spice.requests;

import android.net.Uri;

import com.octo.android.robospice.request.SpiceRequest;

import it.garsatix.radiodeejay.spice.retrofit.XmlApiInterface;

import retrofit.RestAdapter;
import retrofit.client.Response;

/**
 * Posts a comment to a blog post through the blog's comment form handler. The comment comes as
 * the query of the "sendcomment:" link of the comments page (author, email, comment,
 * comment_post_ID).
 */
public class BlogSendComment extends SpiceRequest<Response> {

    private static final String FEED_SUFFIX = "/feed/";
    private static final String COMMENT_POST = "/wp-comments-post.php";

    private String feedUrl;
    private Uri comment;

    /**
     * @param feedUrl the blog feed ("http://host/feed/")
     * @param comment the "sendcomment:?author=..&email=..&comment=..&comment_post_ID=.." link
     */
    public BlogSendComment(String feedUrl, Uri comment) {
        super(Response.class);
        this.feedUrl = feedUrl;
        this.comment = comment;
    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
        // The comment handler sits at the blog root, so the "/feed/" suffix is dropped as in
        // BlogRssRequest.
        String blogUrl = feedUrl.endsWith(FEED_SUFFIX) ? feedUrl.substring(0, feedUrl.length() - FEED_SUFFIX.length()) : feedUrl;
        // The endpoint is the handler itself. The four form fields come decoded from the query of
        // the link.
        return new RestAdapter.Builder()
                .setEndpoint(ServerUrl.reach(blogUrl + COMMENT_POST))
                .build()
                .create(XmlApiInterface.class)
                .sendBlogComment(comment.getQueryParameter("author"), comment.getQueryParameter("email"),
                        comment.getQueryParameter("comment"), comment.getQueryParameter("comment_post_ID"));
    }
}
