/*
 * Shows the saved read-later list, where each entry is either a GarsatixBlog or a GarsatixPost,
 * and acts on each entry. reloadData fills the ReadLaterAdapter from ReadLaterManagerUtils on
 * every resume, and it switches between the list and the no-data view. Tapping a row opens the
 * matching detail activity. An OptionGarsatixReadLaterEvent arriving through the Otto @Subscribe
 * method opens a popup whose choices share the item, copy its link, or remove it and reload. The
 * item from the last event is kept in a field so the popup listener can read it when a choice is
 * made.
 */
package it.garsatix.radiodeejay.fragments.preferiti;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import com.squareup.otto.Subscribe;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.BlogDetailActivity;
import it.garsatix.radiodeejay.activities.PostDetailActivity;
import it.garsatix.radiodeejay.adapters.OptionsAdapter;
import it.garsatix.radiodeejay.adapters.ReadLaterAdapter;
import it.garsatix.radiodeejay.bus.events.OptionGarsatixReadLaterEvent;
import it.garsatix.radiodeejay.fragments.BaseFragment;
import it.garsatix.radiodeejay.krux.KruxUtils;
import it.garsatix.radiodeejay.models.garsatix.GarsatixBlog;
import it.garsatix.radiodeejay.models.garsatix.GarsatixPost;
import it.garsatix.radiodeejay.models.dialog.OptionItemType;
import it.garsatix.radiodeejay.utils.ReadLaterManagerUtils;
import it.garsatix.radiodeejay.utils.ShareUtilities;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils;

import java.io.Serializable;
import java.util.List;

/**
 * Tab page listing saved "read later" items, each either a GarsatixBlog or a GarsatixPost; tapping
 * opens the detail screen and the option event opens a share or remove menu.
 */
public class LeggiDopoFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private RelativeLayout mNoDataFoundView;
    private ReadLaterAdapter mReadLaterAdapter;
    /**
     * Item from the most recent option event; the popup listener reads this field at click time,
     * so a choice acts on the item of the latest event, and an object that is neither a blog nor a
     * post matches no branch.
     */
    private Serializable mReadLater;
    /**
     * Row view from the last option event, used as the popup anchor.
     */
    View tappedItemView;


    // Webtrekk
    private WebTrekkUtils.Section wtSection = WebTrekkUtils.Section.PREFERITI;
    /**
     * Section and subsection values go to PostDetailActivity as sender extras and are used when
     * the tab opening is tracked.
     */
    private WebTrekkUtils.SubSection wtSubSection = WebTrekkUtils.SubSection.LEGGI_DOPO;


    public LeggiDopoFragment()  {
        super();
    }

    public static LeggiDopoFragment newInstance() {
        return new LeggiDopoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wh_leggi_dopo, null);

        initLoader(view);

        mNoDataFoundView = (RelativeLayout) view.findViewById(R.id.no_data_found);


        ListView mListView = (ListView) view.findViewById(R.id.programmi_audio_preferiti_list);

        // Data reaches the adapter only through reloadData, which runs from onResume once this
        // view exists.
        mReadLaterAdapter = new ReadLaterAdapter(mContext);
        mListView.setAdapter(mReadLaterAdapter);
        mListView.setOnItemClickListener(this);


        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The item is handled as Serializable so it can be put straight into the intent; an entry
        // that is neither blog nor post does nothing on tap.
        Serializable item = (Serializable) mReadLaterAdapter.getItem(position);

        if (item instanceof GarsatixBlog) {
            GarsatixBlog blog = (GarsatixBlog) item;
            Intent intent = new Intent(mContext, BlogDetailActivity.class);
            // A blog travels both as the intent data URI built from its link and as the whole
            // object, while a post goes only as an extra together with the sender section and
            // subsection.
            intent.setData(Uri.parse(blog.link));
            intent.putExtra("key_blog", blog);
            startActivity(intent);
        } else if (item instanceof GarsatixPost) {

            GarsatixPost post = (GarsatixPost) item;
            Intent intent = new Intent(mContext, PostDetailActivity.class);
            intent.putExtra("key_post", post);
            intent.putExtra("key_sender_section", wtSection.getValue());
            intent.putExtra("key_sender_subsection", wtSubSection.getValue());
            startActivity(intent);
        }

    }

    /**
     * Called by the Otto bus for each option event; the event supplies both the item and the view
     * the popup is anchored to.
     */
    @Subscribe
    public void onOption(OptionGarsatixReadLaterEvent event) {

        mReadLater = event.item;
        tappedItemView = event.view;

        PopupMenu popup = new PopupMenu(mContext, tappedItemView);


        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // The menu id is mapped back to an OptionItemType, so the ids added by
                // buildPopUpWithOptionType decide which case runs.
                OptionItemType itemType = OptionItemType.itemType(item.getItemId());
                switch (itemType) {

                    case SHARE_FACEBOOK:
                        if (mReadLater instanceof GarsatixBlog) {
                            GarsatixBlog blog = (GarsatixBlog) mReadLater;
                            ShareUtilities.shareBlogPostOnFacebook(mContext, blog.blogName.toUpperCase(), blog.title, blog.link, blog);
                        } else if (mReadLater instanceof GarsatixPost) {
                            GarsatixPost post = (GarsatixPost) mReadLater;
                            ShareUtilities.sharePostOnFacebook(mContext, post);
                        }
                        break;
                    case FACEBOOK_MESSENGER:
                        if (mReadLater instanceof GarsatixBlog) {
                            GarsatixBlog blog = (GarsatixBlog) mReadLater;
                            ShareUtilities.shareBlogPostOnFacebookMessenger(mContext, blog.blogName.toUpperCase(), blog.title, blog.link, blog);
                        } else if (mReadLater instanceof GarsatixPost) {

                            ShareUtilities.sharePostOnFacebookMessenger(mContext, (GarsatixPost) mReadLater);
                        }
                        break;
                    case EMAIL:
                    // Email, WhatsApp and SMS share one path; itemType is passed on so
                    // ShareUtilities can tell the channels apart.
                    case WHATSAPP:
                    case SHARE_SMS:
                        if (mReadLater instanceof GarsatixBlog) {
                            GarsatixBlog blog = (GarsatixBlog) mReadLater;
                            ShareUtilities.shareBlogPost(mContext, blog.blogName.toUpperCase(), blog.title, blog.link, itemType);
                        } else if (mReadLater instanceof GarsatixPost) {
                            GarsatixPost post = (GarsatixPost) mReadLater;
                            ShareUtilities.sharePost(mContext, post.title, post.getLinkUrl(), itemType);
                        }
                        break;
                    case COPY_LINK:
                        if (mReadLater instanceof GarsatixBlog) {
                            GarsatixBlog blog = (GarsatixBlog) mReadLater;
                            ShareUtilities.copyLink(mContext, blog.link);
                        } else if (mReadLater instanceof GarsatixPost) {
                            GarsatixPost post = (GarsatixPost) mReadLater;
                            ShareUtilities.copyLink(mContext, post.getLinkUrl());
                        }
                        break;

                    case REM_FROM_LEGGIDOPO_GENERIC:
                        if (mReadLater instanceof GarsatixBlog) {
                            GarsatixBlog blog = (GarsatixBlog) mReadLater;
                            // Saved entries are removed by their link URL: blog.link for blogs and
                            // getLinkUrl() for posts.
                            ReadLaterManagerUtils.removeReadLater(mContext, blog.link);
                        } else if (mReadLater instanceof GarsatixPost) {
                            GarsatixPost post = (GarsatixPost) mReadLater;
                            ReadLaterManagerUtils.removeReadLater(mContext, post.getLinkUrl());
                        }
                        // Reloading after removal drops the row, and if it was the last one, the
                        // no-data view is shown.
                        reloadData();
                        break;
                }

                // Returning false reports the menu click as not consumed.
                return false;
            }
        });

        OptionsAdapter.OptionType optionType = OptionsAdapter.OptionType.SHARE_REMOVE_FROM_LEGGIDOPO;

        // The entries come from the SHARE_REMOVE_FROM_LEGGIDOPO option type; their ids have to map
        // to the OptionItemType cases handled above.
        ShareUtilities.buildPopUpWithOptionType(optionType, popup);

        popup.show();


    }


    @Override
    public void onResume() {
        super.onResume();

        // reloadData
        reloadData();
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * getView() is dereferenced, so this only works while the fragment view exists; it runs from
     * onResume and after a removal from the popup.
     */
    void reloadData() {
        final View noDataFound = getView().findViewById(R.id.no_data_found);
        // The same list goes to the adapter in both branches, so an empty result also clears rows
        // shown earlier.
        final List dataList = ReadLaterManagerUtils.getListOfReadLater(getActivity(), true);
        // Show the list only when there are saved items
        if (dataList.size() > 0) {

            noDataFound.setVisibility(View.GONE);
            mReadLaterAdapter.setData(dataList);

        } else {

            noDataFound.setVisibility(View.VISIBLE);
            // The adapter is emptied too, so the last removed item does not stay listed
            mReadLaterAdapter.setData(dataList);
        }

    }

    @Override
    public void trackFragmentOpened() {

        // Without a context the tracking calls cannot run, so the pending open is only recorded in
        // trackOpened.
        if(mContext != null) {
            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getAperturaSottoSezione(mContext, wtSection.getValue(), wtSubSection.getValue()));

            // Krux records the opening under fixed labels for the favourites news section and
            // section homepage.
            KruxUtils.trackSectionOpenTask(mContext, "preferiti_news", "homepage_sezione");
        }
        else{
            this.trackOpened = true;
        }

    }
}
