/*
 * Gives editorial detail screens a share menu. Tapping a toolbar item opens a popup anchored to
 * that item, with share, copy-link and read-later options for the item held in detailItem. The
 * read-later entry depends on whether the item is already saved. Each action branches on whether
 * the item is a blog entry or a post, because the two keep their link in different places.
 */
package it.garsatix.radiodeejay.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.adapters.OptionsAdapter;
import it.garsatix.radiodeejay.models.garsatix.GarsatixBlog;
import it.garsatix.radiodeejay.models.garsatix.GarsatixPost;
import it.garsatix.radiodeejay.models.dialog.OptionItemType;
import it.garsatix.radiodeejay.utils.ReadLaterManagerUtils;
import it.garsatix.radiodeejay.utils.ShareUtilities;

import java.io.Serializable;

public class BaseEditorialActivity extends BaseNoDrawerActivity {
    protected Menu mMenu;
    /**
     * Item the menu acts on; the share, copy and remove actions handle only GarsatixBlog and
     * GarsatixPost.
     */
    protected Serializable detailItem;
    protected String contentId;
    /**
     * Holds this activity so the anonymous popup listener can pass it as the context for share and
     * read-later calls.
     */
    protected Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setMenuExpand(false);
        super.onCreate(savedInstanceState);
        mContext = this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated share menu visible.
        getMenuInflater().inflate(R.menu.menu_share, menu);
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Hook for subclasses to refresh titles before the popup is built.
        updateMenuTitles();
        // Any selected item opens the popup, and its anchor is found by the menu item's id, so
        // that id must match a view in the layout.
        View button = findViewById(item.getItemId());
        PopupMenu popupMenu = new PopupMenu(mContext, button);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each case handles only GarsatixBlog or GarsatixPost; any other detailItem type does
                // nothing, except add-to-read-later which passes it on unchanged.
                OptionItemType type = OptionItemType.itemType(item.getItemId());
                switch (type) {
                    case SHARE_FACEBOOK:
                        if (detailItem instanceof GarsatixBlog) {
                            GarsatixBlog blogPost = (GarsatixBlog) detailItem;
                            // Blog entries pass their uppercased blog name, title, link and the
                            // entry itself, while posts pass only the post object.
                            ShareUtilities.shareBlogPostOnFacebook(mContext, blogPost.blogName.toUpperCase(), blogPost.title, blogPost.link, blogPost);
                        } else if (BaseEditorialActivity.this.detailItem instanceof GarsatixPost) {
                            GarsatixPost post = (GarsatixPost) detailItem;
                            ShareUtilities.sharePostOnFacebook(mContext, post);
                        }
                        break;

                    case FACEBOOK_MESSENGER:
                        if (BaseEditorialActivity.this.detailItem instanceof GarsatixBlog) {
                            GarsatixBlog blogPost = (GarsatixBlog) detailItem;
                            ShareUtilities.shareBlogPostOnFacebookMessenger(mContext, blogPost.blogName.toUpperCase(), blogPost.title, blogPost.link, blogPost);
                        } else if (detailItem instanceof GarsatixPost) {
                            GarsatixPost post = (GarsatixPost) detailItem;
                            ShareUtilities.sharePostOnFacebookMessenger(mContext, post);
                        }
                        break;

                    case SHARE_SMS:
                    case EMAIL:
                    case WHATSAPP:
                        if (detailItem instanceof GarsatixBlog) {
                            GarsatixBlog blogPost = (GarsatixBlog) detailItem;
                            ShareUtilities.shareBlogPost(mContext, blogPost.blogName.toUpperCase(), blogPost.title, blogPost.link, type);
                        } else if (detailItem instanceof GarsatixPost) {
                            GarsatixPost post = (GarsatixPost) detailItem;
                            // The chosen type tells the share helper which channel to use: SMS,
                            // email or WhatsApp.
                            ShareUtilities.sharePost(mContext, post.title, post.getLinkUrl(), type);
                        }
                        break;

                    case REM_FROM_LEGGIDOPO_GENERIC:
                        if (detailItem instanceof GarsatixBlog) {
                            GarsatixBlog blogPost = (GarsatixBlog) detailItem;
                            // Blogs are keyed by their link field and posts by getLinkUrl, both
                            // here and in copy-link.
                            ReadLaterManagerUtils.removeReadLater(mContext, blogPost.link);
                        } else if (detailItem instanceof GarsatixPost) {
                            GarsatixPost post = (GarsatixPost) detailItem;
                            ReadLaterManagerUtils.removeReadLater(mContext, post.getLinkUrl());
                        }
                        break;

                    case ADD_TO_LEGGIDOPO_GENERIC:
                        ReadLaterManagerUtils.addReadLater(mContext, detailItem);
                        break;

                    case COPY_LINK:
                        if (detailItem instanceof GarsatixBlog) {
                            GarsatixBlog blogPost = (GarsatixBlog) detailItem;
                            ShareUtilities.copyLink(mContext, blogPost.link);
                        } else if (detailItem instanceof GarsatixPost) {
                            GarsatixPost post = (GarsatixPost) detailItem;
                            ShareUtilities.copyLink(mContext, post.getLinkUrl());
                        }
                        break;
                }

                // Returning false reports the click as not consumed.
                return false;
            }
        });

        OptionsAdapter.OptionType type;
        // Only one read-later option is offered: remove when the item is already saved, add
        // otherwise.
        if (ReadLaterManagerUtils.checkIfIsReadLater(mContext, detailItem))
            type = OptionsAdapter.OptionType.SHARE_REMOVE_FROM_LEGGIDOPO;
        else
            type = OptionsAdapter.OptionType.SHARE_ADD_TO_LEGGIDOPO;
        ShareUtilities.buildPopUpWithOptionType(type, popupMenu);
        popupMenu.show();
        return true;
    }

    /**
     * Empty here and called at the start of onOptionsItemSelected; subclasses may override it.
     */
    public void updateMenuTitles() {
    }
}
