/*
 * Lists blog entries, each showing a title, a "from <blog name>" line and a round image, with
 * advert rows mixed into the same list. It extends AdvAdapter: getView first lets the superclass
 * build any advert row, then builds and binds the REAL_EDITORIAL blog rows. setData keeps the blog
 * response and passes its blogs list to the superclass as rows. The blog looked up for a row and
 * the row's entry in the superclass list therefore share one index.
 */
package it.garsatix.radiodeejay.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.models.garsatix.GarsatixAdvObj;
import it.garsatix.radiodeejay.models.garsatix.GarsatixBlog;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixBlogResponse;
import it.garsatix.radiodeejay.picasso.GarsatixPicassoProvider;
import it.garsatix.radiodeejay.utils.Utilities;
import it.synesthesia.handroix.uiUtils.HdxImageCircleTransformation;
import it.synesthesia.handroix.utils.HdxUiUtility;

import java.util.ArrayList;

public class BlogsAdapter extends AdvAdapter
{
	class ViewHolder extends ViewHolderAdv
	{
		TextView 		title;
		ImageView 		image;
		TextView 		author;
	}
	
	/**
	 * Starts with an empty blogs list, so the adapter has no rows until setData is called.
	 */
	private GarsatixBlogResponse 	mGarsatixBlogResponse;
	
	public BlogsAdapter(Context context)
	{
		super(context, new ArrayList<GarsatixAdvObj>());
		
		inflater = LayoutInflater.from(this.mContext);
		mGarsatixBlogResponse = new GarsatixBlogResponse();
		mGarsatixBlogResponse.blogs = new ArrayList<>();
		
		// Same inputs as the superclass constructor, so these are the same scaled heights it
		// already set.
		final double scaleForBigrectangleAndMasthead = (double)HdxUiUtility.getScreenWidth(mContext) / (double)mContext.getResources().getDimensionPixelSize(R.dimen.adv_width);
		mAdvMastheadHeight = (int)(mContext.getResources().getDimensionPixelSize(R.dimen.adv_masthead_height) * scaleForBigrectangleAndMasthead); 
		mAdvBigrectangleHeight = (int)(mContext.getResources().getDimensionPixelSize(R.dimen.adv_bigrectangle_height) * scaleForBigrectangleAndMasthead); 
	}
	
	@Override
	public View getView(int position, View convertView, final ViewGroup parent)
	{
		ViewHolder holder = null;
		
		// For advert rows this returns the built advert view; for blog rows it returns convertView
		// as passed in, which may be null.
		View v = super.getView(position, convertView, parent);

		if (!checkIsAdv(list.get(position)))
		{
			// Indexing blogs by the list position holds because list is a copy of these same
			// blogs, made in setData.
			GarsatixBlog blog = mGarsatixBlogResponse.blogs.get(position);
			
			if (v == null)
			{
				holder = new ViewHolder();
				
				switch (blog.layoutType)
				{
					case REAL_EDITORIAL:
						
						v = inflater.inflate(R.layout.item_blogger, parent, false);
						holder.title	= (TextView)v.findViewById(R.id.blog_title_tv);
						holder.author	= (TextView)v.findViewById(R.id.blog_author_tv);
						holder.image 	= (ImageView)v.findViewById(R.id.blog_iw);

						v.setTag(holder);
						
						break;					
				}
			}
			else
			{
				// A non-null view here was recycled from the same view-type pool, so its tag is
				// this ViewHolder.
				holder = (ViewHolder)v.getTag();
			}
			
			switch (blog.layoutType)
			{
				case REAL_EDITORIAL:
					
					final int imageSize = mContext.getResources().getDimensionPixelSize(R.dimen.blog_image);
					
					holder.title.setText(blog.title);
					String title = mContext.getString(R.string.lbl_dal) + " " + blog.blogName;
					holder.author.setText(title);
					// Loads a square imageSize × imageSize image, centre-cropped and then clipped
					// to a circle.
					GarsatixPicassoProvider.getPicasso(mContext).load(Utilities.getBlogImageForList(blog.images))
							.resize(imageSize, imageSize)
							.transform(new HdxImageCircleTransformation ())
							.centerCrop()
							.into(holder.image);
					
					break;					
			}
		}
	
		return v;
	}

	/**
	 * The extra notifyDataSetChanged refreshes the list even when super.setData skips a refresh
	 * because the blogs list is equal to the current one.
	 */
	public void setData(GarsatixBlogResponse data)
	{
		mGarsatixBlogResponse = data;
		super.setData(mGarsatixBlogResponse.blogs);
		notifyDataSetChanged();
	}

}
