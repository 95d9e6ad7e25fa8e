/*
 * Renders advertising rows inside list adapters whose item lists mix adverts with ordinary content
 * rows. The constructor scales two advert heights to the screen width, and getView builds the
 * advert rows. Rows of BIGRECTANGLE or MASTHEAD type show the advert's HTML in a WebView whose
 * links open an external browser or WebViewDetailActivity. Rows of the GOOGLE_* types get a
 * PublisherAdView from populateAdView, configured from the application's remote config. For any
 * other row getView returns convertView unchanged, so a subclass must call super.getView first and
 * then fill those rows itself.
 */
package it.garsatix.radiodeejay.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.WebViewDetailActivity;
import it.garsatix.radiodeejay.models.adv.LayoutType;
import it.garsatix.radiodeejay.models.garsatix.GarsatixAdvObj;
import it.garsatix.radiodeejay.models.remoteConfig.GoogleMobileAdsItem;
import it.synesthesia.handroix.utils.HdxUiUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Base list adapter that renders advert rows from a list of GarsatixAdvObj; subclasses call
 * super.getView first and fill in the non-advert rows themselves.
 */
public class AdvAdapter extends BaseAdapter
{
	/**
	 * Targeting keys sent with every Google ad request; SEZIONE is also removed as a "sezione="
	 * prefix from the ad unit string before it is sent.
	 */
	private static final String SEZIONE 	= "sezione";
	private static final String KSG 		= "ksg";
	private static final String KUID 		= "kuid";

	/**
	 * Pixel heights of the WebView advert containers, scaled in the constructor so adverts keep
	 * their design aspect ratio at the current screen width.
	 */
	public int 					mAdvMastheadHeight;
	public int 					mAdvBigrectangleHeight;
	/**
	 * Shared by every row of this adapter: once any WebView advert fails to load, all classic
	 * advert rows rendered afterwards are hidden instead of loaded.
	 */
	protected Boolean 			mDontLoadAdvAnymore;
	protected Context 			mContext;
	protected LayoutInflater 	inflater;
	/**
	 * Backing rows; getCount, getItem and getItemViewType all index into it, and setData replaces
	 * it.
	 */
	public ArrayList<GarsatixAdvObj> list;

	public AdvAdapter(Context context, ArrayList<? extends GarsatixAdvObj> _list)
	{
		mDontLoadAdvAnymore = false;
		this.mContext = context;
		this.inflater = LayoutInflater.from(this.mContext);
		// Copies the caller's list, so later changes to the caller's list do not reach the adapter
		// unless setData is called.
		list = new ArrayList<GarsatixAdvObj>(_list);
		
		// Ratio of the screen width to the design advert width; for example a 1080 px screen and a
		// 320 px design width give 3.375.
		final double scaleForBigrectangleAndMasthead = (double)HdxUiUtility.getScreenWidth(mContext) / (double)mContext.getResources().getDimensionPixelSize(R.dimen.adv_width);
		// With that 3.375 ratio a 50 px design masthead becomes (int)168.75 = 168 px; the cast
		// truncates rather than rounds.
		mAdvMastheadHeight = (int)(mContext.getResources().getDimensionPixelSize(R.dimen.adv_masthead_height) * scaleForBigrectangleAndMasthead); 
		mAdvBigrectangleHeight = (int)(mContext.getResources().getDimensionPixelSize(R.dimen.adv_bigrectangle_height) * scaleForBigrectangleAndMasthead); 
	}

	/**
	 * Builds the same key/value targeting as getPublisherAdRequest, but into a Bundle; empty or
	 * null values are left out rather than stored as empty strings.
	 */
	public static Bundle getCustomParamsDictionary(String adUnit)
	{
		Bundle customParamsDictionary = new Bundle();

		if (!TextUtils.isEmpty(GarsatixApplication.getInstance().getKruxSegments()))
			customParamsDictionary.putString(KSG, GarsatixApplication.getInstance().getKruxSegments());

		if (!TextUtils.isEmpty(GarsatixApplication.getIdfa()))
			customParamsDictionary.putString(KUID, GarsatixApplication.getIdfa());

		if (!TextUtils.isEmpty(adUnit))
			customParamsDictionary.putString(SEZIONE, adUnit.replace(SEZIONE + "=", ""));

		return customParamsDictionary;
	}

	/**
	 * Location is optional; a null location only skips setLocation, and the remaining targeting is
	 * added exactly as in getCustomParamsDictionary.
	 */
	public static PublisherAdRequest getPublisherAdRequest(Location location, String adUnit)
	{
		PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();

		if (location != null)
		{
			builder.setLocation(location);
		}

		if (!TextUtils.isEmpty(GarsatixApplication.getInstance().getKruxSegments()))
		{
			builder.addCustomTargeting(KSG, GarsatixApplication.getInstance().getKruxSegments());
		}

		if (!TextUtils.isEmpty(GarsatixApplication.getIdfa()))
		{
			builder.addCustomTargeting(KUID, GarsatixApplication.getIdfa());
		}

		if (!TextUtils.isEmpty(adUnit))
		{
			builder.addCustomTargeting(SEZIONE, adUnit.replace(SEZIONE + "=", ""));
		}

		return builder.build();
	}

	/**
	 * Creates an ad view only when there is ad config, the advert carries a non-empty htmlAdv, and
	 * the holder has no ad view yet; otherwise it returns adView unchanged. Because of that last
	 * condition, a recycled row keeps the ad it already loaded instead of loading a new one. For
	 * GOOGLE_* rows, htmlAdv holds the section string used for targeting, not HTML.
	 */
	public static PublisherAdView populateAdView(final Context context,
												 final PublisherAdView adView,
												 final ViewGroup container,
												 final GoogleMobileAdsItem googleMobileAdsItem,
												 final GarsatixAdvObj garsatixAdvObj)
	{
		// se c'è il remoteConfig e se è arrivato dal back-end il codice dell'adv...
		if (googleMobileAdsItem != null && !TextUtils.isEmpty(garsatixAdvObj.htmlAdv) && adView == null)
		{
			// creo l'adv
			PublisherAdRequest publisherAdRequest = getPublisherAdRequest(null, garsatixAdvObj.htmlAdv);
			final PublisherAdView newAdView = new PublisherAdView(context);
			newAdView.setAdSizes(googleMobileAdsItem.getAvailableSizes());
			
			// Added at index 0, so the ad sits before any other children of the container.
			container.addView(newAdView, 0);
			newAdView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			newAdView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			newAdView.setPadding(0, 0, 0, 0);
			newAdView.setAdUnitId(googleMobileAdsItem.getAdUnit());
			newAdView.loadAd(publisherAdRequest);
			// The ad and its container stay hidden until onAdLoaded makes them visible, so a
			// request that never fills leaves no empty gap in the list.
			newAdView.setVisibility(View.GONE);
			container.setVisibility(View.GONE);
			newAdView.setAdListener(new AdListener()
			{
				@Override
				public void onAdLoaded() 
				{
					super.onAdLoaded();
					container.setVisibility(View.VISIBLE);
					newAdView.setVisibility(View.VISIBLE);
				}
			});
			
			return newAdView;
		}
		
		return adView;
	}

	/**
	 * The five advert layout types are rendered here; every other layout type is treated as a
	 * content row for the subclass.
	 */
	public boolean checkIsAdv(GarsatixAdvObj adv)
	{
		if (adv.layoutType == LayoutType.BIGRECTANGLE ||
				adv.layoutType == LayoutType.MASTHEAD ||
				adv.layoutType == LayoutType.GOOGLE_BIGRECTANGLE ||
				adv.layoutType == LayoutType.GOOGLE_FLOOR ||
				adv.layoutType == LayoutType.GOOGLE_MASTHEAD)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}
	
	/**
	 * Returning the ordinal keeps each layout type in its own recycle pool, so a convertView
	 * always holds the tag class cast below. This is valid because getViewTypeCount returns the
	 * number of LayoutType values, so every ordinal is in range.
	 */
	@Override
	public int getItemViewType(int position) 
	{
		return list.get(position).layoutType.ordinal();
	}

	@SuppressLint("SetJavaScriptEnabled") @SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, final ViewGroup parent)
	{
		ViewHolderAdv holder = null;
		View v = convertView;

		GarsatixAdvObj adv = list.get(position);

		if (checkIsAdv(adv))
		{
			// A convertView comes from this type's pool and already has its holder as tag; only
			// new rows inflate a layout.
			if (convertView == null)
			{
				switch (adv.layoutType)
				{
					case BIGRECTANGLE:
						
						holder = new ViewHolderClassicAdv();
						v = inflater.inflate(R.layout.entry_adv_bigrectangle,null);
						((ViewHolderClassicAdv)holder).webView = (WebView)v.findViewById(R.id.web_view);
						v.setTag(holder);

						break;
						
					case MASTHEAD:
						
						holder = new ViewHolderClassicAdv();
						v = inflater.inflate(R.layout.entry_adv_masthead,null);
						((ViewHolderClassicAdv)holder).webView = (WebView)v.findViewById(R.id.web_view);
						v.setTag(holder);

						break;				
						
					// All three Google types share one layout with an empty LinearLayout;
					// populateAdView adds the ad view into it.
					case GOOGLE_BIGRECTANGLE:
					case GOOGLE_MASTHEAD:
					case GOOGLE_FLOOR:
					{
						holder = new ViewHolderAdvGoogle();
						
						v = inflater.inflate(R.layout.entry_adv_google_masthead,null);
						((ViewHolderAdvGoogle)holder).advContainer = (LinearLayout)v.findViewById(R.id.adv_container);
						v.setTag(holder);
					}
						break;
				}
			}
			
			// Reads the holder back from the tag for both new and recycled rows, so the binding
			// below has one code path.
			holder = (ViewHolderAdv)v.getTag();
			
			switch (adv.layoutType)
			{
				case BIGRECTANGLE:
				case MASTHEAD:
				
					final LinearLayout webContainer = (LinearLayout)((ViewHolderClassicAdv)holder).webView.getParent();
					
					if (mDontLoadAdvAnymore)
					{
						webContainer.setVisibility(View.GONE);
					}
					else
					{
						// Single-element array so the anonymous WebViewClient can set the flag;
						// onPageFinished still fires after onReceivedError, and the flag stops it
						// from showing a failed advert.
						final Boolean[] loadingError = {false};
						
						if (adv.layoutType == LayoutType.BIGRECTANGLE)
							webContainer.getLayoutParams().height = mAdvBigrectangleHeight;
						else if (adv.layoutType == LayoutType.MASTHEAD)
							webContainer.getLayoutParams().height = mAdvMastheadHeight;
						
						((ViewHolderClassicAdv)holder).webView.getSettings().setJavaScriptEnabled(true);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ((ViewHolderClassicAdv)holder).webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
						((ViewHolderClassicAdv)holder).webView.setWebViewClient(new WebViewClient()
						{
							@Override
							public void onPageFinished(WebView view, String url)
							{
								super.onPageFinished(view, url);
								
								if (!loadingError[0])
								{
									((View)view.getParent()).setVisibility(View.VISIBLE);
									
									// Script run after the page loads: every link with a target
									// other than _self gets "#ovolab_external_link" appended to
									// its href and loses its target attribute.
									// shouldOverrideUrlLoading relies on that marker.
									String script = 
											"javascript:(" +
													"function Ovolab_PostprocessLinks()\n" +
													"{\n" +
													"\tvar\t\tpostprocessedLinkCount = 0;\n" +
													"\tvar\t\tallLinks = document.getElementsByTagName('a');\n" +
													"\n" +
													"\tif(allLinks)\n" +
													"\t{\n" +
													"\t\tvar linkCount = allLinks.length;\n" +
													"\t\tvar linkIndex;\n" +
													"\n" +
													"\t\tfor(linkIndex = 0; linkIndex < linkCount; ++linkIndex)\n" +
													"\t\t{\n" +
													"\t\t\tvar\tlink = allLinks[linkIndex];\n" +
													"\t\t\tvar href = link.getAttribute('href');\n" +
													"\t\t\tvar target = link.getAttribute('target');\n" +
													"\n" +
													"\t\t\tif(href && target && (target != '_self'))\n" +
													"\t\t\t{\n" +
													"\t\t\t\tlink.setAttribute('href', href + '#ovolab_external_link');\n" +
													"\t\t\t\tlink.removeAttribute('target');\n" +
													"\t\t\t\t++postprocessedLinkCount;\n" +
													"\t\t\t}\n" +
													"\t\t}\n" +
													"\t}\n" +
													"\n" +
													"\treturn postprocessedLinkCount;\n" +
													"})()";

									view.loadUrl(script);
								}
							}
							
							@Override
							public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
							{
								// Sets the adapter-wide flag, so every classic advert bound after
								// this one is hidden without being loaded.
								mDontLoadAdvAnymore = true;
								loadingError[0] = true;
								((View)view.getParent()).setVisibility(View.GONE);
							}
	
							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url)
							{
								// Marked links, meaning ones that had a non-_self target, go to an
								// external browser; any other navigation opens inside
								// WebViewDetailActivity.
								if(url.contains("#ovolab_external_link"))
								{
									Intent externalBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
									view.getContext().startActivity(externalBrowserIntent);
								}
								else 
								{
									Intent intent = new Intent(view.getContext(), WebViewDetailActivity.class);
									Bundle extras = new Bundle();
									extras.putString("webview_url", url);
									intent.putExtras(extras);
									view.getContext().startActivity(intent);
								}
								
								// Returning true stops the advert WebView from navigating itself;
								// it always stays on the advert.
								return true;
							}
						});
						
						((ViewHolderClassicAdv)holder).webView.loadDataWithBaseURL(null, adv.htmlAdv, "text/html", "UTF-8", null);
					}
					
					// Marks the row as having transient state, so the list keeps this view with
					// its loaded WebView instead of handing it back as a convertView.
					ViewCompat.setHasTransientState(v, true);
					break;
					
				case GOOGLE_BIGRECTANGLE:
				case GOOGLE_MASTHEAD:
				case GOOGLE_FLOOR:
					// prendo il remoteConfig
					if (GarsatixApplication.getInstance().getRemoteConfig() != null)
					{
						GoogleMobileAdsItem googleMobileAdsItem = null;
						
						switch (adv.layoutType)
						{
							case GOOGLE_BIGRECTANGLE:
							{
								googleMobileAdsItem = GarsatixApplication.getInstance().getRemoteConfig().getAdvertisingUnits().getRectangle().googleMobileAds;
								break;
							}
							case GOOGLE_MASTHEAD:
							{
								googleMobileAdsItem = GarsatixApplication.getInstance().getRemoteConfig().getAdvertisingUnits().getMasthead().googleMobileAds;
								break;
							}
							case GOOGLE_FLOOR:
							{
								googleMobileAdsItem = GarsatixApplication.getInstance().getRemoteConfig().getAdvertisingUnits().getFloor().googleMobileAds;
								break;
							}
						}

						((ViewHolderAdvGoogle)holder).adView = populateAdView(mContext,
																			  ((ViewHolderAdvGoogle)holder).adView,
																			  ((ViewHolderAdvGoogle)holder).advContainer,
																			  googleMobileAdsItem,
																			  adv);
					}
					break;
			}
		}
		
		return v;
	}
	
	@Override
	public int getViewTypeCount()
	{
		return LayoutType.values().length;
	}

	/**
	 * List.equals compares elements in order, so passing the same items again is a no-op with no
	 * refresh; otherwise the data is copied and the list is redrawn.
	 */
	public void setData(List data)
	{
		if (!data.equals(list))
		{
			list = new ArrayList<>(data);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Common tag type, so getView can read any advert row's tag before branching on the layout.
	 */
	class ViewHolderAdv {}

	class ViewHolderClassicAdv extends ViewHolderAdv
	{
		WebView webView;
	}
	
	class ViewHolderAdvGoogle extends ViewHolderAdv
	{
		PublisherAdView adView;
		LinearLayout advContainer;
	}
}
