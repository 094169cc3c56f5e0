/*
 * Shows a web page in a WebView whose client also gets a progress bar. The URL can be set with
 * init before the view exists and is loaded in onCreateView. loadUrl stores and loads the URL
 * immediately, and back presses step through the page history first.
 */
package de.evlator.neunmonate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import de.evlator.neunmonate.model.MyWebViewClient;
import de.evlator.neunmonate.ui.WebView;

public class WebViewFragment extends AbstractFragment {

	private		WebView				webView;
  private   String        url;

	
	public WebViewFragment() {
		TAG		= "WebViewFragment";
	}

  @Override
  public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle savedInstanceState) {
  View view                   = pInflater.inflate(R.layout.fragment_web_view, pContainer, false);

  
  MainActivity activity     = (MainActivity)getActivity();
  
	ProgressBar pb            = view.findViewById(R.id.progress_bar);

	webView                   = view.findViewById(R.id.webView);
	webView.setWebViewClient(new MyWebViewClient(activity, pb));
  
  // A URL given through init before the view was created is loaded here.
  if(url != null) webView.loadUrl(url);
      

  return view;
  }

	@Override
	public void onDestroyView() {
	  // Dropping the reference makes onBackPressed skip history navigation once the view is gone.
	  webView                   = null;

	  super.onDestroyView();
	}

	public void init(final String pUrl) {
		this.url					    	= pUrl;
	}
	
	public void loadUrl(final String pUrl) {
		this.url					    	= pUrl;
		
		// Needs a created view: webView is only set between onCreateView and onDestroyView.
		webView.loadUrl(pUrl);
	}
	
  @Override
  protected boolean onBackPressed(){
		// While the page history has entries, back goes one page back instead of going to the
		// superclass.
		if (webView != null && webView.canGoBack()) {
      webView.goBack();
      return false;
	  }

      return super.onBackPressed();
  }
  

}
