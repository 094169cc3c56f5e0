/*
 * Stand-in for the ad SDK's missing class, which is not served here: the ad view. The ad service
 * is not rebuilt: this is a plain FrameLayout whose execute() runs the SDK's AdRequestTask for its
 * placement. Its event dispatcher passes each event to the SDK observers as a Bundle with
 * "eventName" (and "payload"); with no ad server here the task fires "no_banner".
 */
package com.velrolia.android.sdk;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.velrolia.android.sdk.dao.AdDAO;
import com.velrolia.android.sdk.dao.AdRequestDAO;

import java.util.Observable;
import java.util.Observer;

public class AditionView extends FrameLayout
{
	private final String aPlacementId;
	private final String aProviderId;
	private final EventObservable aJSObservable = new EventObservable();
	private final EventObservable aSDKObservable = new EventObservable();
	private final EventDispatcher aSdkEventDispatcher = new EventDispatcher(aSDKObservable);
	private boolean aRequiresUserInteraction;
	private WebView aWebView;
	private AdDAO aAdParameters;

	/**
	 * The last argument is taken as given; the stand-in has no use for it.
	 */
	public AditionView(final Context pContext, final String pPlacementId, final String pProviderId, final boolean pFlag) throws MissingRequirementException
	{
		super(pContext);
		aPlacementId = pPlacementId;
		aProviderId = pProviderId;
	}

	public void setRequiresUserInteraction(final boolean pRequiresUserInteraction)
	{
		aRequiresUserInteraction = pRequiresUserInteraction;
	}

	/**
	 * Requests an ad for the placement; the provider id is the network id.
	 */
	public void execute()
	{
		new AdRequestTask(this, new AdRequestDAO(aProviderId, aPlacementId)).execute();
	}

	public void addJSObserver(final Observer pObserver)
	{
		aJSObservable.addObserver(pObserver);
	}

	public void deleteJSObserver(final Observer pObserver)
	{
		aJSObservable.deleteObserver(pObserver);
	}

	public void addSDKObserver(final Observer pObserver)
	{
		aSDKObservable.addObserver(pObserver);
	}

	public void deleteSDKObserver(final Observer pObserver)
	{
		aSDKObservable.deleteObserver(pObserver);
	}

	public EventDispatcher getSdkEventDispatcher()
	{
		return aSdkEventDispatcher;
	}

	/**
	 * @return the width of the shown ad in dp, 0 without an ad.
	 */
	public int getAdWidth()
	{
		return aAdParameters != null ? aAdParameters.width : 0;
	}

	/**
	 * @return the height of the shown ad in dp, 0 without an ad.
	 */
	public int getAdHeight()
	{
		return aAdParameters != null ? aAdParameters.height : 0;
	}

	public String getUserAgent()
	{
		return System.getProperty("http.agent", "");
	}

	/**
	 * @return "" for the default ad server; no custom one is set.
	 */
	public String getCustomAdserverURL()
	{
		return "";
	}

	/**
	 * @return "" as no placement type is set.
	 */
	public String getPlacementType()
	{
		return "";
	}

	/**
	 * @return null as no web view config is set.
	 */
	public AdDAO.WebviewConfig getWebviewConfig()
	{
		return null;
	}

	public WebView getWebView()
	{
		if (aWebView == null)
		{
			aWebView = new WebView(getContext());
			addView(aWebView);
		}
		return aWebView;
	}

	public void setAdParameters(final AdDAO pAdParameters)
	{
		aAdParameters = pAdParameters;
	}

	public static class EventDispatcher
	{
		private final EventObservable aObservable;

		EventDispatcher(final EventObservable pObservable)
		{
			aObservable = pObservable;
		}

		public void fireEvent(final String pEventName, final String pPayload)
		{
			final Bundle event = new Bundle();
			event.putString("eventName", pEventName);
			event.putString("payload", pPayload);
			aObservable.fire(event);
		}
	}

	static class EventObservable extends Observable
	{
		void fire(final Bundle pEvent)
		{
			setChanged();
			notifyObservers(pEvent);
		}
	}
}
