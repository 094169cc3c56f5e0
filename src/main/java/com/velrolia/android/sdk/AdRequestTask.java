/*
 * Fetches one ad off the UI thread, turns it into a complete HTML page and hands it to an
 * AditionView for display. doInBackground asks HTTPConnection for the ad while holding the shared
 * HTTP lock. It then picks an HTML template asset by ad type, fills its placeholders in
 * substituteTemplate and stores the page in RamCache under the key from localUrlForAd.
 * onPostExecute then runs on the UI thread and loads that same key into the view's WebView, so
 * both steps must build the key the same way. Failures set the ad's error flag or fire events
 * instead of throwing.
 */
package com.velrolia.android.sdk;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Trace;
import android.view.View;

import com.velrolia.android.sdk.cache.RamCache;
import com.velrolia.android.sdk.dao.AdDAO;
import com.velrolia.android.sdk.dao.AdRequestDAO;
import com.velrolia.android.sdk.dao.FileDAO;
import com.velrolia.android.sdk.util.FileUtil;
import com.velrolia.android.sdk.util.Log;

import java.io.IOException;
import java.io.InputStream;

class AdRequestTask extends AsyncTask<Void, Void, AdDAO> {	
	private AdRequestDAO adRequestDAO = null;
	private AditionView aditionView = null;
	private String template = null;
	
	/*
	 * default Constructor
	 */
	public AdRequestTask(AditionView aditionView, AdRequestDAO adRequestDAO) {
		this.aditionView = aditionView;
		this.adRequestDAO = adRequestDAO;
	}

	/**
	 * Any exception, including a missing template asset, is caught and turns into error = true,
	 * which onPostExecute reports as a no-banner event.
	 */
	protected AdDAO doInBackground(Void... nothing) {
		AdDAO adDAO = new AdDAO();
		
		try {
			String userAgent = this.aditionView.getUserAgent();
			
			// An empty custom ad server URL means the regular request built from adRequestDAO;
			// otherwise the custom URL is fetched directly with the view's user agent.
			if (aditionView.getCustomAdserverURL().equals("")) {
				// Holding Constants.HTTP_LOCK keeps ad requests from parallel tasks from running
				// at the same time on the shared HTTPConnection.
				synchronized(Constants.HTTP_LOCK) {
					adDAO = HTTPConnection
					  .getInstance()
					  .adRequest(aditionView.getContext(), this.adRequestDAO);
				}
			} else {
				synchronized(Constants.HTTP_LOCK) {
					adDAO = HTTPConnection
					  .getInstance()
					  .adRequest(aditionView.getContext(), this.aditionView.getCustomAdserverURL(), userAgent);
				}
			}
			
			if (!adDAO.error) {
				// get template
				String template = "";
				// Empty responses still get a page: the no-banner template is cached, though
				// onPostExecute loads only non-empty ads.
				if(adDAO.empty) {
					template = FileUtil.getBase64Asset("Nobannerhtml");
				} else {
					template = FileUtil.getBase64Asset(adDAO.adType + "html");
				}
				
				template = substituteTemplate(template, adDAO);
				
				// Cached under the local URL that onPostExecute later passes to loadUrl.
				RamCache.getInstance().cache(localUrlForAd(adDAO), template.getBytes());
			}
		} catch(Exception pe) {
			adDAO.error = true;
			Log.e(pe);	
		}		
		
		return adDAO;
	}

	/**
	 * Uses String.replace, so every occurrence of a token is filled, and tokens left without a
	 * value are removed at the end. Files whose names are wrapped in exclamation marks fill fixed
	 * system slots; every other file fills its own LocalURL and ClickURL tokens and is added to
	 * the JavaScript asset list.
	 */
	private String substituteTemplate(String template, AdDAO adDAO) {
		String assetList = "[";
		String bodyHTML = "";
		
		for(FileDAO f : adDAO.files) {
			// system!
			if (f.name.equals("!Head-JS!")) {
				template = template.replace("<!--|Link[!Head-JS!]|-->", f.url);
			} else if (f.name.equals("!Close!")) {
				template = template.replace("{#|Asset[!Close!]LocalURL|#}", f.url);
			} else if (f.name.equals("!Head-CSS!")) {
				template = template.replace("<!--|Link[!Head-CSS!]|-->", f.url);
			} else if (f.name.equals("!Body-HTML!")) {
				// get bodyhtml
				Trace.beginSection("HTTPConnection.getRequest");
				// If the download fails, bodyHTML stays empty and the ad's options.body is used
				// for the body slot further down.
				InputStream responseStream = null;
                try {
                    responseStream = HTTPConnection.getInstance().getRequest(this.aditionView.getContext(), Uri.parse(f.url)).getContent();
                    bodyHTML = HTTPConnection.inputStreamToString(responseStream);
                } catch (Exception pe) {
                    // This code runs on the background thread, so fireEvent posts the event to the
                    // view's UI thread rather than dispatching it directly.
                    fireEvent(Constants.EVENT_REQUEST_ERROR, pe.toString());
                    Log.e(pe);
                } finally {
                    Trace.endSection();
                    if (responseStream != null) {
                        try {
                            responseStream.close();
                        } catch(IOException pe) {
                            Log.e(pe);
                        }
                    }
                }
			} else {
				// normal assets
				template = template.replace(String.format("{#|Asset[%s]LocalURL|#}", f.name), f.url);
				// click urls
				String clickUrl = f.options.clickUrl;
				// An asset without its own click URL falls back to the ad-wide click URL.
				if(clickUrl.equals("")) clickUrl = adDAO.clickUrl;
				template = template.replace(String.format("{#|Asset[%s]ClickURL|#}", f.name), clickUrl);
				// Each entry ends in a comma, which is trimmed when the list is closed: assets a
				// and b give a two-entry array, and no assets give an empty array.
				assetList += String.format("{ aliasName: '%s', localURL: '%s', clickURL: '%s' },", f.name, f.url, f.options.clickUrl);
			}
		}
		
		// html request call
		template = template.replace("<!--|File[!Body-HTML!]|-->", bodyHTML.equals("")  ? adDAO.options.body : bodyHTML);
		
		// drop the trailing comma, if any asset was added
		template = template.replace("{#|Asset-List|#}", (assetList.endsWith(",") ? assetList.substring(0, assetList.length() -1 ) : assetList) + "]");
		
		// page settings
		template = template.replace("{#|DefaultW|#}", String.valueOf(adDAO.width));
		template = template.replace("{#|DefaultH|#}", String.valueOf(adDAO.height));
		template = template.replace("{#|Background-Color|#}", adDAO.options.backgroundColor);
		template = template.replace("{#|Foreground-Color|#}", adDAO.options.foregroundColor);
		
		// Animation + delay
		template = template.replace("{#|Animation-Time|#}", String.valueOf(adDAO.options.animationTime));
		template = template.replace("{#|Delay-Time|#}", String.valueOf(adDAO.options.delayTime));
		template = template.replace("{#|Uses-Custom-Close|#}", String.valueOf(adDAO.options.usesCustomClose));
		
		// close image size
		template = template.replace("{#|CloseImageW|#}", String.valueOf(adDAO.options.closeImageSizeWidth));
		template = template.replace("{#|CloseImageH|#}", String.valueOf(adDAO.options.closeImageSizeHeight));
		
		template = template.replace("{#|Close-Image-Place|#}", String.valueOf(adDAO.options.closeImagePlace));
		
		// These three are inserted as strings, unlike the numeric options above, which go through
		// String.valueOf.
		template = template.replace("{#|Closes-After|#}", adDAO.options.closesAfter);
		template = template.replace("{#|Expands-After|#}", adDAO.options.expandsAfter);
		template = template.replace("{#|Collapses-After|#}", adDAO.options.collapsesAfter);
		
		// other details
		template = template.replace("{#|ExpandedW|#}", String.valueOf(adDAO.options.expandsToWidth));
		template = template.replace("{#|ExpandedH|#}", String.valueOf(adDAO.options.expandsToHeight));
		template = template.replace("{#|Corner-Radius|#}", String.valueOf(adDAO.options.cornerRadius));
		template = template.replace("{#|Border-Width|#}", String.valueOf(adDAO.options.borderWidth));
		template = template.replace("{#|Button-Text|#}", adDAO.options.buttonText);
		template = template.replace("{#|Button-Color|#}", adDAO.options.buttonColor);
		template = template.replace("{#|Button-Text-Color|#}", adDAO.options.buttonTextColor);
		
		// strip unknown tags
		template = template.replaceAll("\\{#\\|.*?\\|#\\}", "");
		// strip unknown
		template = template.replaceAll("<!--\\|.*?\\|-->", "");
		
		// The two regex passes just above strip any {#|...|#} or <!--|...|--> token still left, so
		// they must stay after all replacements; the non-greedy .*? removes each token on its own
		// instead of everything between the first and the last one.
		return template;
	}

	/**
	 * Runs on the UI thread with the result of doInBackground. Only a non-null ad that is neither
	 * empty nor in error is shown; every other case, including an exception here, fires no_banner.
	 */
	protected void onPostExecute(AdDAO adDAO) {
		try {
			if (adDAO != null && adDAO.empty == false && adDAO.error == false) {
					aditionView.getSdkEventDispatcher().fireEvent(Constants.EVENT_BANNER_RECEIVED, "");
					
					Log.d(String.format(
								"[adview] Serving Ad: Network %s, " +
								"Campaign %s, " +
								"Contentunit %s, " +
								"Creative %s",
								adDAO.networkId, adDAO.campaignId, 
								adDAO.contentunitId, adDAO.bannerId
							)
					);
					
					// only create alert on mismatch IF a placement type was specified on ad server...
					if(!adDAO.placementType.equals("") && !aditionView.getPlacementType().equals(adDAO.placementType)) {
						// A placement-type mismatch is only logged; the ad is still shown.
						Log.e(
							String.format(
								"[adview] ERROR: Placement type of ad (%s) doesn't match AditionView setting (%s)",
								adDAO.placementType, aditionView.getPlacementType()
							)
						);
					}
					
					aditionView.setVisibility(View.VISIBLE);
					
					boolean hardwareAccelerated = adDAO.webviewConfig.hardwareAccelerated;
					
					// Hardware acceleration is on if either the ad's or the view's webview config
					// asks for it. The layer type is set only on Honeycomb or later, where
					// setLayerType exists.
					if (aditionView.getWebviewConfig() != null && aditionView.getWebviewConfig().hardwareAccelerated) hardwareAccelerated = true;
					
					// set layer type
					if (hardwareAccelerated && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						aditionView.getWebView().setLayerType(View.LAYER_TYPE_HARDWARE, null);
					}

					// The page comes from the RamCache entry stored in doInBackground under this
					// same URL.
					aditionView.getWebView().loadUrl(localUrlForAd(adDAO));
					aditionView.setAdParameters(adDAO);				
			} else {
				aditionView.getSdkEventDispatcher().fireEvent(Constants.EVENT_NO_BANNER, "");
			}
		} catch(Exception e) {
			aditionView.getSdkEventDispatcher().fireEvent(Constants.EVENT_NO_BANNER, "");
			Log.e(e);
		}		
	}
	
	/**
	 * Joins the ids in network, campaign, banner, content unit order; for example 1, 2, 3, 4 gives
	 * 1_2_3_4. This string keys the cached page.
	 */
	private String creativeIdForAd(AdDAO adDAO) {
		return String.format("%s_%s_%s_%s", adDAO.networkId, 
				adDAO.campaignId, adDAO.bannerId, adDAO.contentunitId);		
	}
	
	private String localUrlForAd(AdDAO adDAO)
	{
		return String.format("http://localhost/%s", creativeIdForAd(adDAO));
	}
	
	private void fireEvent(final String eventName, final String payload)
	{
		// View.post queues the dispatch on the UI thread, which is why this can be called from
		// doInBackground.
		aditionView.post(new Runnable() {

			@Override
			public void run() {
				aditionView.getSdkEventDispatcher().fireEvent(eventName, payload);
			}
			
		});
	}
}
