/*
 * Configures a WebView for a hybrid app in three steps: general settings, a chrome client that
 * replaces JavaScript alert and confirm with native dialogs, and a page client that routes links
 * and drives the loading indicators. webviewSetup installs a plain WebChromeClient, so
 * WebChromeSetup must run after it, or its dialogs and quota handling are lost. The page client
 * sends dial, market and intent links to other apps. It loads the app host's own pages in place
 * and opens every other link in WebActivity2. It also records in the static index_bool whether the
 * last finished page was the index page.
 */
package app.hybrid.webview.setup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.hybird.variable.Variable;
import app.hybrid.pay.PaymentModule;

import kr.or.zenlenia.R;
import kr.or.zenlenia.WebActivity;
import kr.or.zenlenia.WebActivity2;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewSetup {
	
	ImageView pro_img;
	WebView webview; 
	Context con;
	WebSettings set;
	LinearLayout linear;
	int ok;
	private ProgressBar progDial;
	/**
	 * Set on every finished page: true only when that page's URL equals the index_php string
	 * resource.
	 */
	public static boolean index_bool = true;
	public static boolean out_index_bool;
	public WebViewSetup() {
	}

	public WebViewSetup(WebView webview, Context con, WebSettings set) {
	this.webview = webview;
	this.con = con;
	this.set = set;
	}

	@SuppressLint("JavascriptInterface")
	public void webviewSetup(){
		webview.setVerticalScrollbarOverlay(true);
		webview.clearCache(false);	
		// Combined with clearing the memory cache on the line above, pages are always fetched from
		// the network, not from the HTTP cache.
		set.setCacheMode(WebSettings.LOAD_NO_CACHE);
        set.setAppCacheEnabled(true);
        set.setDomStorageEnabled(true);
        set.setAppCacheMaxSize(4227136);
        set.setSupportZoom(false);
        set.setJavaScriptCanOpenWindowsAutomatically(true);
        String appCachePath = con.getApplicationContext().getCacheDir().getAbsolutePath();
        set.setAppCachePath(appCachePath);
        webview.getSettings().setAppCachePath(appCachePath);
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setAppCacheEnabled(true);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setHorizontalScrollBarEnabled(false); // 좌우스크롤바 제거
        webview.setWebChromeClient(new WebChromeClient());
        // The cookie sync manager must be created before CookieSyncManager is used anywhere.
        CookieSyncManager.createInstance(con);
	}
	
	
    

	public void WebChromeSetup(){   
		webview.setWebChromeClient(new WebChromeClient(){
	    public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater){
	    // Grants twice the space asked for, for example a need of 1000 bytes raises the quota to
	    // 2000.
	    quotaUpdater.updateQuota(spaceNeeded * 2);//이렇게해서 용량을 2배로 불림..
	    }
	    @Override
	    public void onCloseWindow(WebView window) {
	        super.onCloseWindow(window);
	    }
	    
	    
	     // Returning true tells the WebView the alert is handled here, and the page's script stays
	     // paused until result.confirm() runs. The dialog cannot be cancelled, so OK is the only
	     // way out.
	     public boolean onJsAlert ( WebView view, String url, String message, final JsResult result )
	     {                                    
	         new AlertDialog.Builder(con)
	                 .setTitle("알림")
	                 .setMessage(message)
	                 .setPositiveButton(android.R.string.ok, 
	                         new AlertDialog.OnClickListener()
	                         {
	                             public void onClick(DialogInterface dialog, int which)
	                             {
	                                 result.confirm();
	                             }
	                         })
	                 .setCancelable(false)
	                 .create()
	                 .show();
	         
	         return true;
	     };

	     // Javascript에서 window.confirm 메서드를 호출하면 불려진다.
	     public boolean onJsConfirm ( WebView view, String url, String message, final JsResult result )
	     {                                                                           
	         new AlertDialog.Builder(con)
	                 .setTitle("선택")
	                 .setMessage(message)
	                 .setPositiveButton(android.R.string.ok, 
	                         new AlertDialog.OnClickListener()
	                         {
	                             public void onClick(DialogInterface dialog, int which)
	                             {
	                                 result.confirm();
	                             }
	                         })
	                 .setNegativeButton(android.R.string.cancel, 
	                         new AlertDialog.OnClickListener()
	                         {
	                             public void onClick(DialogInterface dialog, int which)
	                             {
	                                 result.cancel();
	                             }
	                         })
	                 .create()
	                 .show();
	         
	         return true;
	     };
	 });
	}

	
	
	public void webViewClientSetup(final Activity a, final Intent intent){
		webview.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				TelephonyManager tpm = (TelephonyManager) a
						.getSystemService(Context.TELEPHONY_SERVICE);
				String my_mobile = tpm.getLine1Number();
				// Returning true means the WebView does not load the URL; the dialer, market or
				// other app handles it.
				if (url.startsWith("tel:")) {
					Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					con.startActivity(dialIntent);
					return true;
				} else if (url.startsWith("market:")) {
					Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					con.startActivity(marketIntent);
					return true;
				} else if (url.startsWith("intent:")) {
					try {
						 // Takes the text between the last package= and ;end, for example
						 // ...;package=a.b;end gives a.b. Without ;end, indexOf is -1, substring
						 // throws, and the outer catch drops the link.
						 String packageName = url.substring(url.lastIndexOf("package=")+8,url.indexOf(";end"));
						 
						 PaymentModule pv =new PaymentModule(con, packageName);				      
				         boolean installed = pv.appInstall();				     
				         // When the target app is missing, the user is sent to its market page
				         // instead.
				         if (!installed) {			         
				          Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + packageName));				     
				          Log.d("url", "market://details?id=" + url);
				          con.startActivity(marketIntent);
				         } else {
				          Uri uri = Uri.parse(url);
				          // Clearing the component and selector and adding the browsable category
				          // means the parsed intent can only reach activities that accept browser
				          // links; the extra names this app as the sender.
				          Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				          intent.addCategory(Intent.CATEGORY_BROWSABLE);
				          intent.setComponent(null);
				          intent.setSelector(null);
				          intent.putExtra("com.android.browser.application_id", con.getPackageName());
				          Log.d("url", url);
				         try{
				          con.startActivity(intent);
				         }catch(Exception e){
				          Log.d("url", e.toString());
				         }
				        }
						 return true;
						} catch (Exception e) {
							return true;
						}
					
				} else if (url.startsWith("http://line.me")) {			
					
				} else if (url.startsWith("http://app-host.example/")||WebActivity2.action_boolean) {
					if (url.startsWith("http://app-host.example/m2014/mypage/mypage.html")) {
						new Variable(con);
						// Appends the device ID as phone_id with the right separator, for example
						// page?x=1 becomes page?x=1&phone_id=ID. The reload comes back through
						// this method, but the new URL no longer matches startsWith from the top
						// of the site, so it is not rewritten again.
						webview.loadUrl(url + (url.contains("?") ? "&" : "?") + "phone_id=" + Variable.deviceId);				
						return true;
					}
				} else {
					// Opens any other link in WebActivity2, passing the URL and the mainBool flag
					// as "true".
					Intent linkIntent = new Intent(con, WebActivity2.class);
					linkIntent.putExtra("url", url);
					linkIntent.putExtra("mainBool", "true");
					con.startActivity(linkIntent);
					return true;
				}
				return false;
			}
			
			   @Override
			    public void onPageStarted(WebView view, String url, Bitmap favicon) {
			        super.onPageStarted(view, url, favicon);
			          progDial = (ProgressBar) a.findViewById(R.id.progressBar1);
			          // The spinner is only shown while WebActivity.aniBoolean is false.
			          if(!WebActivity.aniBoolean){
				          try {
				        	  progDial.setVisibility(View.VISIBLE);
				          } catch(Exception e){		        	  
				        	  progDial.setVisibility(View.VISIBLE);	
				          }
			          }
			    }
			

	            // 웹뷰에서 페이지가 로드될때마다 리턴(? 및 스크립트등 여러개가 한번에 로드될 경우 여러번 호출됨)
	            @Override
	            public void onLoadResource(WebView view, String url) {
	            }

	            // 페이지 로딩이 종료될 때 리턴
	            @Override
	            public void onPageFinished(WebView view, String url) {	            	
	            	String index_php = a.getResources().getString(R.string.index_php);
	            	if(url.equals(index_php)){
	            		index_bool = true;
	            	}else{
	            		index_bool = false;
	            	}
	                try {
	                    
	                    // pro_img is never assigned outside the catch below, and both fields are
	                    // nulled after use, so a null field throws here and the catch looks the
	                    // views up again by id and hides them.
	                    pro_img.setVisibility(View.GONE);
	                    pro_img = null;
	                    progDial.setVisibility(View.GONE);
	                    progDial =null;
	                    
	                }
	                catch(Exception e)	  
	                {
	                    // 뷰를 다시 찾아 초기화
	                    pro_img = (ImageView) a.findViewById(R.id.pro_img);
	                    pro_img.setVisibility(View.GONE);
	                    progDial = (ProgressBar) a.findViewById(R.id.progressBar1);
	                    progDial.setVisibility(View.GONE);
	                    Log.d("Test", e.toString());
	                }
	            }
	            
	            
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					// Shows a short toast asking the user to check the network, and leaves the
					// WebView's own error page in place.
					Toast.makeText(a,"네트워크 확인 후 재실행 하십시오", Toast.LENGTH_SHORT).show();
				}
				
				
		});
	}
	     
	 /**
	  * Removes only session cookies from the shared CookieManager, so persistent cookies stay.
	  */
	 public void deleteSessionCookie(){
		 CookieManager cookieManager = CookieManager.getInstance();
		 cookieManager.removeSessionCookie();
	}

}
