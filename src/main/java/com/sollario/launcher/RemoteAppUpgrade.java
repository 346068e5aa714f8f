/*
 * Fetches an XML list of apps from a URL and reports which ones differ from what is installed.
 * setOnFetchListener starts a FetchThread that waits up to about 30 seconds for a Wi-Fi or
 * Ethernet connection, then downloads and parses the list. It then calls the listener on that
 * thread with mIsNeedUpgrade and mAppList. Each entry's title is matched against installed
 * application labels, and entries whose installed version equals the listed one, ignoring case,
 * are dropped. Each setOnFetchListener call with a valid URL starts another fetch.
 */
package com.sollario.launcher;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RemoteAppUpgrade {
	
	private final String TAG = "RemoteAppUpgrade";
	private final int CHECK_CONNECTION_TIME_OUT = 30; /* 30s for wifi or ethernet connection */
	
	private URL mUrl = null; 
    private boolean mIsNeedUpgrade = false;
    private ArrayList<AppInfo> mAppList = null;
    private Context mContext = null;
    private OnFetchListener mFetchListener = null;
    
    /**
     * A malformed URI is only logged: no thread starts and no listener is ever called. Otherwise
     * the fetch starts in the background once the listener is set.
     */
    public RemoteAppUpgrade(Context context, String uri) {
    	mContext = context;
		try {
			Log.d(TAG, "url - " + uri);
			mUrl = new URL(uri);
		} catch (MalformedURLException e) {
			Log.e(TAG, e.toString());
		}
    }

    private void init() {
    	new FetchThread().start();
    }
    
	/**
	 * Starts the fetch, so that it cannot end before the listener is set. The listener is called
	 * on the fetch thread rather than the UI thread.
	 */
	public void setOnFetchListener(OnFetchListener listener) {
		mFetchListener = listener;
		
		if (mUrl != null) {
			init();
		}
	}
	
	public interface OnFetchListener {
		public void onFetchCompleted(boolean isNeedUpdate, ArrayList<AppInfo> appList);
	}
    
    class FetchThread extends Thread {
    	@Override
    	public void run() {
    		
    		// The loop checks connectivity at most 30 times and sleeps 1 second after each failed
    		// check. A connection found on any check leaves counter above 0, while 30 failures
    		// bring it to 0.
    		int counter = CHECK_CONNECTION_TIME_OUT;
    		ConnectivityManager connManager =
    				(ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

			do {
      			NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      			NetworkInfo eth = connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
			
				if ((wifi != null && wifi.isConnected()) || (eth != null && eth.isConnected())) {
	    			  break;
		    	}
			
				Log.i(TAG,"no connection, try again");
    			
				try {
					Thread.sleep(1000);          //sleep 1s
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
	 
    			}while( --counter > 0);
			
				// time out 
				if(counter <= 0) {
					Log.d(TAG, "no wifi or ethernet connection!!");
    			}
					
				// On timeout no download happens, but the listener below is still called.
				if (mUrl != null && counter > 0) {
		            try {
		                /* Open a connection to that URL. */
		                URLConnection uc = mUrl.openConnection();
		                uc.setConnectTimeout(15000);
		                uc.setReadTimeout(15000);
		                uc.connect();
		                int lenghtOfFile = uc.getContentLength();
		                Log.d(TAG, "Lenght of xml file: " + lenghtOfFile);
		                
		                /* Parse XML file */
		                try (InputStream in = uc.getInputStream()) {
		                	mAppList = parseXML(in);
		                }
		                // mIsNeedUpgrade becomes true only for a non-empty list. A parse or
		                // network failure is logged and leaves both fields as they were.
		                if (mAppList != null && mAppList.size() > 0)
		                	mIsNeedUpgrade = true;
		                
		            } catch (SocketTimeoutException se) {
		                Log.e(TAG, "SocketTimeoutException - " + se.toString());
		            } catch (IOException ie) {
		                Log.e(TAG, "IOException - " + ie.toString());
		            } catch (Exception e) {
		                Log.e(TAG, "Exception - " + e.toString());
		            }
					
					}

				// The callback runs on this background thread, so a listener that touches views
				// has to hand that work to the UI thread.
				if (mFetchListener != null) {
					mFetchListener.onFetchCompleted(mIsNeedUpgrade, mAppList);
			}
    	    	}
        }
    
   /**
    * Returns null when the document has no app elements. Otherwise it returns a list, which is
    * empty when every entry matches its installed version. getAppVersionByName returns "" when no
    * installed label matches, and "" differs from any non-empty listed version, so uninstalled
    * apps are kept. An installed app whose versionName is null is skipped.
    */
   private ArrayList<AppInfo> parseXML(InputStream inStream) throws Exception {
	   Log.d(TAG, "parseXML");
	   ArrayList<AppInfo> appList = null;
	   AppInfo app;
	   String old_version = null;
	   
	   DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	   // Reject DOCTYPE declarations to keep external entities out of the downloaded list
	   try {
		   // Parsers that don't know this feature throw here; the warning is logged and parsing
		   // goes on with DOCTYPE allowed.
		   factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	   } catch (ParserConfigurationException pce) {
		   Log.w(TAG, "Can't disable DOCTYPE - " + pce.toString());
	   }
	   DocumentBuilder builder = factory.newDocumentBuilder();  
	    
	   Document xmlDoc = builder.parse(inStream);
	   NodeList nodes = xmlDoc.getElementsByTagName("app");
	    
	   if (nodes.getLength() <= 0)
			return null;

	   appList = new ArrayList<AppInfo>();
		
	   for( int i = 0; i < nodes.getLength(); i++ ) {
		   Element element = (Element)nodes.item(i);
			
		   app = new AppInfo();
		   app.setTitle(getNodeValue("title", element));
		   app.setVersion(getNodeValue("ver", element));
		   app.setSize(getNodeValue("size", element));
		   app.setAppName(getNodeValue("appname", element));
		   app.setLaunch(getNodeValue("launch", element));
		
		   Log.d(TAG, app.toString());
		   
		   /* check version of installed app */
		   old_version = getAppVersionByName(app.title);
		   if (old_version == null || old_version.equalsIgnoreCase(app.version)) {
			  Log.d(TAG, "app " + app.title + " version " + app.version + " has installed. ");
			  continue;
		   }
			
		   /* add it into downloading list */
		   appList.add(app);
	   }
	
	    return appList;
	}
  
   /**
    * Scans every installed package and compares its label to the name, ignoring case. The first
    * match's versionName is returned and can be null.
    */
   private String getAppVersionByName(String name) {
	   String appname;
	   
	   PackageInfo packageInfo;
	   List<PackageInfo> packages = mContext.getPackageManager().getInstalledPackages(0);

	   for (int i = 0; i < packages.size(); i++) {
		   packageInfo = packages.get(i);
		    
		   appname = packageInfo.applicationInfo.loadLabel(mContext.getPackageManager()).toString();
		   if (appname.equalsIgnoreCase(name))
			   return packageInfo.versionName;		   
	   }
	   
	   return "";
   }
   
   /**
    * Reads the first descendant element with this tag. It returns "" when the tag is absent, null
    * when the element has no child nodes, and otherwise the value of its first child, such as
    * "1.2" for <ver>1.2</ver>.
    */
   private static String getNodeValue( String tag, Element element ) {  
	     NodeList pList = element.getElementsByTagName(tag);
	     if (pList.getLength() <= 0)
	    	 return "";
	     NodeList nodes = pList.item(0).getChildNodes();
	     if (nodes == null || nodes.getLength() <= 0)
	    	 return null;
	     Node node = nodes.item(0);   
	     return node.getNodeValue();  
	}  
}
