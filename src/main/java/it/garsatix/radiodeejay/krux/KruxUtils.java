/*
 * Builds Krux page-view attribute Bundles and sends them through KruxEventAggregator. Events that
 * arrive before a hashed user id exists are buffered in SharedPreferences as JSON.
 * trackSectionOpenTask sends real URLs through KruxManager for asynchronous resolution and then
 * tracks them with web-compatible scope; any other path is tracked directly with app-specific
 * scope. trackEvent composes the section and date attributes and passes them to trackAction.
 * trackAction replays the buffer, sends the current event and clears the buffer once user
 * attributes are available.
 */
package it.garsatix.radiodeejay.krux;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.krux.androidsdk.aggregator.KruxEventAggregator;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.utils.Utilities;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;

public class KruxUtils
{

	private static final String KruxHashedId = "hashed_id";

	public static final String PageTypeHomePage = "homepage_sezione" ;
	public static final String PageTypeDettaglioArticolo = "dettaglio_articolo" ;
	public static final String PageTypeDettaglioAltro = "dettaglio_altro" ;
	public static final String PageTypeDiretta = "dettaglio_diretta" ;
	public static final String appOpen= "open_app";
	public static final String appResume = "resume_app";
	public static final String appOpenFormPush= "push_open_app";
	public static final String appResumeFromPush = "push_resume_app";

	private static final String KruxKeyAppOpenType = "app_open" ;
	private static final String KruxKeyUser = "wt_logged_user";
	private static final String KruxKeyService = "wt_logged_service";
	private static final String KruxKeyIsLoggedIn = "loggedin";
	private static final String KruxKeyAppSectionPath = "app_tree" ;
	private static final String KruxKeySectionPath = "wt_map_tree" ;
	private static final String KruxKeyIsPremiumDevice = "app_premium_device";
	private static final String KruxKeyIsPremiumUser = "app_premium_user";
	private static final String KruxKeyPageType = "pagetype";

	private static final String KruxKeyKeywords = "keywords";
	private static final String KruxKeyPublicationDay = "day";
	private static final String KruxKeyPublicationMonth = "month";
	private static final String KruxKeyPublicationYear = "year";

	public static final String BASE = "broadcaster.example";
	/**
	 * SharedPreferences key holding the JSON list of buffered actions.
	 */
	private static final String KRUX_CACHE = "Krux_cache_key";

	public static boolean checkIfUrl(String url) {

		if(TextUtils.isEmpty(url))
		{
			return false;
		}
		return url.startsWith("http://") || url.startsWith("https://");
	}

	public static void clearKruxCache(Context context)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove(KRUX_CACHE).apply();
	}

	/**
	 * A null bundle is replaced by a new one. The date is stored as three unpadded numbers, so day
	 * five becomes "5". An exception from the date getters leaves any fields already written in
	 * place.
	 */
	public static Bundle composeArticlePageAttributes(Bundle bundle,
													  String keywords,
													  DateTime dateTime)
	{
		if (bundle == null)
		{
			bundle = new Bundle();
		}
		if (!TextUtils.isEmpty(keywords))
		{
			bundle.putString(KruxKeyKeywords, keywords);
		}
		if (dateTime != null)
		{
			try
			{
				bundle.putString(KruxKeyPublicationDay, dateTime.getDayOfMonth() + "");
				bundle.putString(KruxKeyPublicationMonth, dateTime.getMonthOfYear() + "");
				bundle.putString(KruxKeyPublicationYear, dateTime.getYear() + "");
			}
			catch (Exception e) {}
		}
		return bundle;
	}

	public static Bundle composeBasePageAttributes(Bundle bundle,
												   Scope scope,
												   String path,
												   String pageType)
	{
		if (bundle == null)
		{
			bundle = new Bundle();
		}
		String sectionPath = path;
		// Only one leading slash is removed. The path must not be null here.
		if (path.startsWith("/")) {
			sectionPath = path.substring(1);
		}
		if (scope.equals(Scope.APPSPECIFIC)) {
			bundle.putString(KruxKeyAppSectionPath, sectionPath);
		} else {
			bundle.putString(KruxKeySectionPath, sectionPath);
		}
		bundle.putString(KruxKeyPageType, pageType);
		// Web-compatible scope also stores each segment under a numbered key starting at 1:
		// "news/sport" gives wt_map_tree1 "news" and wt_map_tree2 "sport". split drops trailing
		// empty segments, so "news/" yields only one.
		if (scope.equals(Scope.WEBCOMPATIBLE))
		{
			String[] segments = sectionPath.split("/");
			int i = 0;
			while (i < segments.length)
			{
				bundle.putString(KruxKeySectionPath + (i + 1), segments[i]);
				i++;
			}
		}
		return bundle;
	}

	/**
	 * Replaces the placeholders krux_arg0, krux_arg1 and so on with the params at the same index.
	 * For example, ".../krux_arg0" with ["x"] becomes ".../x".
	 */
	public static final String composeKruxUrl(String url, List<String> params) {
		String kruxUrl = url;

		for(int i = 0; i < params.size(); ++i) {
			kruxUrl = kruxUrl.replace("krux_arg" + i, params.get(i));
		}

		return kruxUrl;
	}

	/**
	 * Every value is cast to String, so a Bundle holding any other value type throws
	 * ClassCastException.
	 */
	public static HashMap<String, String> convertBundleToHashMap(Bundle extras) {
		HashMap map = new HashMap();
		Iterator iterator = extras.keySet().iterator();

		while(iterator.hasNext()) {
			String key = (String)iterator.next();
			map.put(key, (String)extras.get(key));
		}

		return map;
	}

	public static Bundle convertHashMapToBundle(HashMap<String, String> map) {
		Bundle bundle = new Bundle();
		Iterator iterator = map.keySet().iterator();

		while(iterator.hasNext()) {
			String key = (String)iterator.next();
			bundle.putString(key, map.get(key));
		}

		return bundle;
	}


	/**
	 * Returns "" when remote config is missing, and falls back to a fixed default name when the
	 * configured name is empty.
	 */
	public static String getAppName() {

		String appName;
		if (GarsatixApplication.getInstance ().getRemoteConfig () == null) {
			return  "";
		}
		if (TextUtils.isEmpty  (GarsatixApplication.getInstance ().getRemoteConfig ().getKruxConfig ().getKruxAppName ())) {
			appName = "StationApp";
		} else {
			appName = GarsatixApplication.getInstance ().getRemoteConfig ().getKruxConfig ().getKruxAppName ();
		}

		return  appName;
	}

	/**
	 * Returns an empty list when nothing is stored. Otherwise the JSON is read back through the
	 * KruxAction type token.
	 */
	public static ArrayList<HashMap< String, String >> getKruxCache(Context context) {

		ArrayList<HashMap< String, String >> arrayList = new ArrayList<HashMap< String, String >>();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Gson gson = new Gson();
		String json = preferences.getString(KRUX_CACHE, null);
		if(json != null) {
			Type type = (new KruxUtils.KruxAction()).getType();
			arrayList = gson.fromJson(json, type);
		}
		return arrayList;
	}

	// Gson type token for the cached list of tracked actions.
	private static class KruxAction extends TypeToken<ArrayList<HashMap< String, String >>> {

		private KruxAction()
		{

		}
	}

	/**
	 * Returns null unless both the id and its hash are non-empty. trackAction reads null as a
	 * signal to buffer the event.
	 */
	public static Bundle getUserAttributes()
	{
		Bundle bundle = new Bundle ();

		String idfa = GarsatixApplication.getIdfa();
		String hashidfa = "";
		if (!TextUtils.isEmpty (idfa)) {
			hashidfa = Utilities.getHash (idfa);
		}
		if(!TextUtils.isEmpty(hashidfa))
		{
			bundle.putString(KruxHashedId, hashidfa);
		}

		if (bundle.containsKey (KruxHashedId)) {
			return bundle;
		}
		return null;

	}

	/**
	 * Read-modify-write: the whole buffer is loaded, one entry is appended and everything is
	 * rewritten. apply() persists asynchronously.
	 */
	public static void saveKruxCache(Context context, Bundle bundle) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		Gson gson = new Gson();
		ArrayList<HashMap< String, String >> kruxCache = getKruxCache(context);
		kruxCache.add(convertBundleToHashMap(bundle));
		String json = gson.toJson(kruxCache);
		sharedPreferences.edit().putString(KRUX_CACHE, json).apply();
	}

	/**
	 * Both null and false map to "NO".
	 */
	public static String stringFromBoolean(Boolean bool)
	{
		if (bool == null) {
			return "NO";
		}
		if (bool.booleanValue()) {
			return "YES";
		}
		return "NO";
	}

	/**
	 * Returns true when the event was sent and false when it was buffered for a later call.
	 */
	public static boolean trackAction(Context context, Bundle bundle) {
		Bundle userAttributes = getUserAttributes ();
		if (userAttributes != null) {
			// Buffered actions are sent first, in stored order, before the current one, and the
			// buffer is cleared only after all of them.
			for ( HashMap< String, String > kruxAction : getKruxCache (context)) {
				trackWithKrux (userAttributes, convertHashMapToBundle (kruxAction));
			}
			trackWithKrux (userAttributes, bundle);
			clearKruxCache (context);
			return true;
		}
		saveKruxCache (context, bundle);
		return false;
	}

	public static boolean trackAppOpen (Context context, boolean isFromPush) {
		String openType;
		Bundle bundle = new Bundle();
		if(isFromPush) {
			openType = appOpenFormPush;
		} else {
			openType = appOpen;
		}

		bundle.putString(KruxKeyAppOpenType, openType);

		return trackAction(context, bundle);
	}

	public static boolean trackAppResume(Context context, boolean isFromPush) {
		String openType;
		Bundle bundle = new Bundle();
		if(isFromPush) {
			openType = appResumeFromPush;
		} else {
			openType = appResume;
		}

		bundle.putString(KruxKeyAppOpenType, openType);
		return trackAction(context, bundle);
	}


	public static void trackEvent(Context context, Scope scope, String path, String pageType) {
		trackEvent(context, scope, path, pageType, false, null);
	}

	/**
	 * An empty path tracks nothing, not even into the buffer. Keywords are passed as null, so only
	 * date fields are added.
	 */
	public static void trackEvent (Context context, Scope scope, String path, String pageType, boolean isPremium, DateTime postDate) {

		if(TextUtils.isEmpty(path)) {
			return;
		}

		Bundle bundle = composeBasePageAttributes(new Bundle(), scope, path, pageType);


		Bundle pageAttributes = composeArticlePageAttributes(bundle, null, postDate);
		trackAction(context, pageAttributes);
	}

	public static void trackSectionOpenTask (final Context context, String url, final String pageType) {
		trackSectionOpenTask(context, url, false, pageType, null);
	}


	public static void trackSectionOpenTask (final Context context, String url, String pageType, DateTime date) {
		trackSectionOpenTask(context, url, false, pageType, date);
	}

	public static void trackSectionOpenTask (final Context context, String url, final boolean isPremium, final String pageType, final DateTime date) {

		if (checkIfUrl (url)) {
			// Without remote config, a URL is dropped entirely rather than buffered.
			if (GarsatixApplication.getInstance ().getRemoteConfig () == null) {
				return;
			}
			final KruxManager manager = new KruxManager (context , GarsatixApplication.getInstance ().getRemoteConfig ().getKruxConfig ());
			manager.setListener (new KruxManager.KruxUrlListener () {
				public void onKruxUrlReady (String url) {
					if (checkIfUrl (url)) {
						trackEvent (context, Scope.WEBCOMPATIBLE, url, pageType, isPremium, date);
					} else {
						trackEvent (context, Scope.WEBCOMPATIBLE, url, pageType, isPremium, date);
					}
				}
			});
			// Resolution is asynchronous, so tracking happens later, in onKruxUrlReady.
			manager.getKruxUrl (url);
			return;
		}
		// Non-URL values are tracked with app-specific scope; an empty one is then dropped by
		// trackEvent.
		trackEvent (context, Scope.APPSPECIFIC, url, pageType, isPremium, date);
	}

	/**
	 * Moves the service entry from the page attributes to the identity bundle. Both passed bundles
	 * are modified.
	 */
	public static boolean trackWithKrux (Bundle identify, Bundle props) {
		if (props.containsKey (KruxKeyService)) {
			identify.putString (KruxKeyService, props.getString (KruxKeyService));
			props.remove (KruxKeyService);
		}
		KruxEventAggregator.trackPageView (getAppName (), props, identify);
		return true;
	}
}
