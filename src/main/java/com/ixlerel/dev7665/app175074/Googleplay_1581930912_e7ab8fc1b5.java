/*
 * Reads a store sublink from string resources and opens it in the store that matches the build.
 * Amazon builds use an amzn URI with an Amazon web page, and other alternate stores use the URI
 * from MarketLauncher.getStoreUri. Every other build uses Google Play, with a market URI and a
 * Play web address.
 */
package com.ixlerel.dev7665.app175074;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1581930912_e7ab8fc1b5 {	
    public void runIntent(Context context) { 

	    String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1581930912_e7ab8fc1b5_sublink);

				    		// If its an Amazon Build, try the Amazon Market Link
				    		if (MarketLauncher.isAmazonBuild()) {
								      // The Amazon link needs only the app id taken from the
								      // sublink.
								      String appId = MarketLauncher.extractAppId(sublink);
								      
								      // An empty app id yields no link, so the user gets a toast
								      // instead.
								      if (appId.length() > 0) {
									      String uri = "amzn://apps/" + appId;
									      String webPath = "http://www.amazon.com/gp/mas/dl/" + appId;
									      MarketLauncher.openMarketLink(context, uri, webPath);
								      } else {
								    	  // Show a message if appId is invalid
								    	  Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
								      }
								      
						      }
				    		// If its another store's build, try that store's Market Link
						      else if(MarketLauncher.isAlternateStoreBuild()) {
						    	  
								      String uri = MarketLauncher.getStoreUri(context, sublink);			
								      // A null or empty store URI opens nothing and shows no
								      // message. A valid URI is passed as both the market and the
								      // web address.
								      if (uri != null && !uri.equals(""))
								      MarketLauncher.openMarketLink(context, uri, uri);
						      	}
						      	// Default is the Google Play Link
						      	else {
		                            String uri = "market://" + sublink;
		                            String webPath = "http://play.google.com/store/";
		                            if (sublink.startsWith("details?") || sublink.startsWith("developer?")){
		                                webPath = "http://play.google.com/store/apps/";	
		                            } else if (sublink.startsWith("dev?")) {
		                                webPath = "https://play.google.com/store/apps/";
		                            }
		                            webPath += sublink;
		                            MarketLauncher.openMarketLink(context, uri, webPath);
						      	}
    }
}
