/*
 * Shows an ad in a MnwWebView inside this RelativeLayout after running a chain of HTTP GET
 * requests one at a time on background threads. Each public trigger (loadAd, SetMbid, Conversion)
 * queues TaskAction subclasses in one shared TaskRunner and starts it. Each task's doAction result
 * decides whether the runner executes the next queued task or drops the whole queue. The def JSON
 * task fills _defJson, whose hosts every later task reads, and the init task fills _mnwId, which
 * the page-view, mbid and conversion requests send. When the ad JSON gives a size, setAdView is
 * posted to the main thread to load the ad page and attach the web view scaled by _scale.
 */
package jp.co.norvitra.mnw.android;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;

public class MnwView extends RelativeLayout {

	/**
	 * Identifiers sent as URL query values; loadAd refuses to run with an empty _siteId, while an
	 * empty _frameId only skips the ad JSON step.
	 */
	protected String _siteId;
	protected String _frameId;
	/**
	 * User id, empty until AdInitDownloadTask takes it from the stored user record or from the
	 * init response; it is written on worker threads.
	 */
	protected String _mnwId;
	protected String _mbId;
	protected String _cnvId;
	
	/**
	 * Multiplier for the ad's pixel size and for the page zoom; defaults to 1.0.
	 */
	protected float _scale;
	
	/**
	 * Unscaled ad size from the ad JSON; stays 0 until setAdView runs.
	 */
	protected int _adWidth;
	protected int _adHeight;
	
	/**
	 * One runner shared by every trigger, so tasks queued by different public calls run in a
	 * single ordered list.
	 */
	private TaskRunner _taskRunner;
	
	/**
	 * Null until DefJsonDownloadTask succeeds; once set it is kept, so later chains skip that
	 * download.
	 */
	private MnwJson.DefJson _defJson;
	private ENV _env;
	protected MnwWebView _webView;
	private MnwWevViewCallbackInterface callbackItf;
	
	public enum ENV {
		ENV_PROD,
		ENV_TEST,
	}

	private static final String DEF_JSON_URL = "http://${subDomain}ads.example/html/addef.jsonp?ver=${version}";
	private static final String AD_INIT_URL = "http://${host}/ad/AdAppInit?siteid=${siteId}&did=${did}";
	private static final String AD_PAGEVIEW_URL = "http://${host}/ad/AdPageView?userid=${userId}&siteid=${siteId}";
	private static final String AD_MBIDNOTIFY_URL = "http://${host}/ad/SetMbid?userid=${userId}&mbid=${mbId}";
	private static final String AD_CONVERSION_URL = "http://${host}/ad/AdConversion?userid=${userId}&siteid=${siteId}&cvid=${cnvId}";
	private static final String AD_JSON_URL = "http://${host}/info/siteframe/${siteId}/${frameId}.jsonp";
	
	
	/**
	 * The web view is not created here but in loadAd, so setVisibility and setViewScale do nothing
	 * visible before the first loadAd.
	 */
	public MnwView( Context context, String siteId, String frameId ) {
		super( context );
		
		_siteId = "";
		_frameId = "";
		_mnwId = "";
		_mbId = "";
		_cnvId = "";
		_adWidth = 0;
		_adHeight = 0;
		_defJson = null;
		_env = ENV.ENV_PROD;
		
		_siteId = siteId;
		_frameId = frameId;

		_mnwId = "";
		_taskRunner = new TaskRunner();
		
		_scale = 1.0f;
	}
	
	/**
	 * Returns false without queueing anything when the site id is null or empty; otherwise it
	 * reuses the existing web view and returns true before any request has run.
	 */
	public boolean loadAd() {

		if ( _siteId == null || _siteId.length() == 0 )
			return false;

		if ( _webView == null )
			_webView = new MnwWebView( getContext() );
		
		// Replaces the queue, so tasks still pending from an earlier call are dropped; a task
		// already executing keeps isRunning true, and its onEnd then continues with this new list.
		_taskRunner.clear();
		
		setTaskDisplayAdView();
		
		return true;
	}
	
	/**
	 * Does not clear the queue: the def, init and notify tasks are appended after anything already
	 * pending.
	 */
	public void SetMbid(String mbid)
	{
		_mbId = mbid;
		
		putNativeLog("mbid : "+_mbId);
		
		setTaskMbidNotify();
	}

	public void Conversion(String cnvId)
	{
		_cnvId = cnvId;
		
		putNativeLog("cvid : "+_cnvId);
		
		setTaskConversion();
	}
	
	/**
	 * Applies the scale at once only after the ad is placed; otherwise the value is used by the
	 * next setAdView.
	 */
	public void setViewScale(float scale) {
		_scale = scale;
		
		if ( _defJson != null && _webView != null && _webView.getParent() != null )
			changeScale(_scale);
	}
	
	public void setEnvironment(ENV env) {
		_env = env;
	}
	
	/**
	 * Acts on the inner web view, not on this layout, and is a no-op before loadAd has created it.
	 */
	public void setVisibility(boolean visibility) {
		
		if ( _webView == null )
			return;
		if ( visibility ) {
			_webView.setVisibility( View.VISIBLE );
			this.requestFocus();
			_webView.requestFocus();
		} else
			_webView.setVisibility( View.GONE );
	}

	/**
	 * Reads the stored record on every call and returns an empty string when none exists.
	 */
	protected String getMnwUserId() {
		MnwXml mnwXml = new MnwXml( this.getContext() );
		
		MnwXml.UserXml userXml = mnwXml.readUserXml();
		if ( userXml == null )
			return "";

		return userXml._mnwId;	
	}
	
	/**
	 * Creates a record when none exists, so other stored fields such as the request date are kept.
	 */
	protected void setMnwUserId( String mnwId ) {
		MnwXml mnwXml = new MnwXml( this.getContext() );
		
		MnwXml.UserXml userXml = mnwXml.readUserXml();
		if ( userXml == null )
			userXml = mnwXml.newUserXml();
		userXml._mnwId = mnwId;
		
		mnwXml.saveUserXml( userXml );
	}
	
	private final class AdInitDownloadTask extends TaskAction {

		public AdInitDownloadTask(TaskRunner runner) {
			super(runner);
		}
		/**
		 * Three cases: an id already in memory returns true at once; a stored id is adopted;
		 * otherwise the server is asked, at most hourly. When throttled it returns true, so the
		 * chain goes on with an empty _mnwId and the mbid and conversion tasks then skip their
		 * requests.
		 */
		protected boolean doAction() {
			if ( _mnwId == null || _mnwId.length() < 1 ) {
				_mnwId = getMnwUserId();
				if ( _mnwId == null || _mnwId.length() < 1 ) {
					if ( isMnwidRequestTime() == false )
						return true;
					
					// Saved before the request, so a failed request still counts toward the
					// one-hour limit.
					setLastMnwRequestDate();
					
					String url = AD_INIT_URL;
					url = url.replace("${host}", _defJson.getJsHost());
					url = url.replace("${siteId}", _siteId);
					// getDeviceId returns an empty string here; being protected, a subclass can
					// supply a value.
					url = url.replace("${did}", getDeviceId());
					
					String responseString = "";
					
					HttpURLConnection urlconn = null;
					BufferedReader reader = null;
					
					try {
						URL connectUrl = new URL(url);
						urlconn = (HttpURLConnection)connectUrl.openConnection();
						urlconn.setRequestMethod("GET");
						urlconn.connect();
						
						reader = new BufferedReader(new InputStreamReader(urlconn.getInputStream()));
						String str = null;
						while((str = reader.readLine()) != null)
							responseString += str;
					} catch(Exception e) {
						// A network failure returns false, which makes the runner discard every
						// remaining queued task.
						return false;
					} finally {
						if ( reader != null ) {
							try { reader.close(); } catch(Exception ex) {}
						}
						if ( urlconn != null )
							urlconn.disconnect();
					}
					
					// An empty body leaves _mnwId empty but still ends the task with true.
					if ( responseString.length() > 0 ) {
						// strip the JSONP callback wrapper
						int jsonStart = responseString.indexOf("{");
						int jsonEnd = responseString.lastIndexOf("}");
						if ( jsonStart < 0 || jsonEnd < jsonStart )
							return false;
						// Example: for cb({"a":1}); indexOf finds '{' at 3 and lastIndexOf finds
						// '}' at 9, so substring(3, 10) yields {"a":1}.
						String jsonString = responseString.substring(jsonStart, jsonEnd+1);
						
						try {
							MnwJson.InitJson initJson = MnwJson.getInitJson(jsonString);
							_mnwId = initJson.getMnwId();
							// Persisting the id lets later launches take it from storage without a
							// request.
							setMnwUserId(_mnwId);
						} catch (JSONException e) {
							e.printStackTrace();
							return false;
						}
					}
				}
			}

			return true;
		}
		
	}

	private final class AdPageViewDownloadTask extends TaskAction {

		public AdPageViewDownloadTask(TaskRunner runner) {
			super(runner);
		}
		/**
		 * Sends the page view even when _mnwId is empty; the body is read and ignored, so only
		 * whether the connection and read succeed decides the result.
		 */
		protected boolean doAction() {
			putNativeLog("[MNW_ID]"+_mnwId);

			// Builds a 14-digit local timestamp string from the current time.
			SimpleDateFormat simpDate = new SimpleDateFormat("yyyyMMddHHmmss");
			String version = simpDate.format(new Date());
			
			String url = AD_PAGEVIEW_URL;
			url = url.replace("${host}", _defJson.getServletHost());
			url = url.replace("${siteId}", _siteId);
			url = url.replace("${userId}", _mnwId).replace("${version}", version);
			
			String responseString = "";
			
			HttpURLConnection urlconn = null;
			BufferedReader reader = null;
			
			try {
				URL connectUrl = new URL(url);
				urlconn = (HttpURLConnection)connectUrl.openConnection();
				urlconn.setRequestMethod("GET");
				urlconn.connect();
				
				reader = new BufferedReader(new InputStreamReader(urlconn.getInputStream()));
				String str = null;
				while((str = reader.readLine()) != null)
					responseString += str;
			} catch(Exception e) {
				return false;
			} finally {
				if ( reader != null ) {
					try { reader.close(); } catch(Exception ex) {}
				}
				if ( urlconn != null )
					urlconn.disconnect();
			}

			return true;
		}
	}

	private final class MbidNotifyDownloadTask extends TaskAction {

		public MbidNotifyDownloadTask(TaskRunner runner) {
			super(runner);
		}
		/**
		 * Without a user id the task ends with true, so the chain continues with no notification
		 * sent.
		 */
		protected boolean doAction() {
			if ( _mnwId == null || _mnwId.length() < 1 ) {
				return true;
			}

			SimpleDateFormat simpDate = new SimpleDateFormat("yyyyMMddHHmmss");
			String version = simpDate.format(new Date());
			
			String url = AD_MBIDNOTIFY_URL;
			url = url.replace("${host}", _defJson.getServletHost());
			url = url.replace("${userId}", _mnwId);
			url = url.replace("${mbId}", _mbId).replace("${version}", version);
			
			String responseString = "";
			
			HttpURLConnection urlconn = null;
			BufferedReader reader = null;
			
			try {
				URL connectUrl = new URL(url);
				urlconn = (HttpURLConnection)connectUrl.openConnection();
				urlconn.setRequestMethod("GET");
				urlconn.connect();
				
				reader = new BufferedReader(new InputStreamReader(urlconn.getInputStream()));
				String str = null;
				while((str = reader.readLine()) != null)
					responseString += str;
			} catch(Exception e) {
				return false;
			} finally {
				if ( reader != null ) {
					try { reader.close(); } catch(Exception ex) {}
				}
				if ( urlconn != null )
					urlconn.disconnect();
			}

			return true;
		}
	}
	
	private final class ConversionDownloadTask extends TaskAction {

		public ConversionDownloadTask(TaskRunner runner) {
			super(runner);
		}
		/**
		 * Like the mbid task, this skips its request and returns true when no user id is known.
		 */
		protected boolean doAction() {
			if ( _mnwId == null || _mnwId.length() < 1 ) {
				return true;
			}

			SimpleDateFormat simpDate = new SimpleDateFormat("yyyyMMddHHmmss");
			String version = simpDate.format(new Date());
			
			String url = AD_CONVERSION_URL;
			url = url.replace("${host}", _defJson.getServletHost());
			url = url.replace("${userId}", _mnwId);
			url = url.replace("${siteId}", _siteId);
			url = url.replace("${cnvId}", _cnvId).replace("${version}", version);
			
			String responseString = "";
			
			HttpURLConnection urlconn = null;
			BufferedReader reader = null;
			
			try {
				URL connectUrl = new URL(url);
				urlconn = (HttpURLConnection)connectUrl.openConnection();
				urlconn.setRequestMethod("GET");
				urlconn.connect();
				
				reader = new BufferedReader(new InputStreamReader(urlconn.getInputStream()));
				String str = null;
				while((str = reader.readLine()) != null)
					responseString += str;
			} catch(Exception e) {
				return false;
			} finally {
				if ( reader != null ) {
					try { reader.close(); } catch(Exception ex) {}
				}
				if ( urlconn != null )
					urlconn.disconnect();
			}

			return true;
		}
	}

	private final class AdJsonDownloadTask extends TaskAction {

		public AdJsonDownloadTask(TaskRunner runner) {
			super(runner);
		}
		/**
		 * Returns true as soon as setAdView is posted, before the view is actually built on the
		 * main thread.
		 */
		protected boolean doAction() {
			SimpleDateFormat simpDate = new SimpleDateFormat("yyyyMMddHHmmss");
			String version = simpDate.format(new Date());
			
			String url = AD_JSON_URL;
			url = url.replace("${host}", _defJson.getStaticHost());
			url = url.replace("${siteId}", _siteId);
			url = url.replace("${frameId}", _frameId);
			url = url.replace("${version}", version);

			String jsonpString = "";
			
			HttpURLConnection urlconn = null;
			BufferedReader reader = null;
			try {
				URL connectUrl = new URL(url);
				urlconn = (HttpURLConnection)connectUrl.openConnection();
				urlconn.setRequestMethod("GET");
				urlconn.connect();
				
				reader = new BufferedReader(new InputStreamReader(urlconn.getInputStream()));
				String str = null;
				while((str = reader.readLine()) != null)
					jsonpString += str;
			} catch(Exception e) {
				return false;
			} finally {
				if ( reader != null ) {
					try { reader.close(); } catch(Exception ex) {}
				}
				if ( urlconn != null )
					urlconn.disconnect();
			}

			// An empty body returns true without showing anything.
			if ( jsonpString.length() > 0 ) {
				
				// strip the JSONP callback wrapper
				int jsonStart = jsonpString.indexOf("{");
				int jsonEnd = jsonpString.lastIndexOf("}");
				if ( jsonStart < 0 || jsonEnd < jsonStart )
					return false;
				String jsonString = jsonpString.substring(jsonStart, jsonEnd+1);
				
				try {
					MnwJson.AdJson adJson = MnwJson.getAdJson(jsonString);
					final int adWidth = adJson.getWidth();
					final int adHeight = adJson.getHeight();
					
					// the view must be built on the UI thread
					Handler handler = new Handler(getContext().getMainLooper());
					handler.post(new Runnable() {
						public void run() {
							setAdView(adWidth, adHeight);
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			}
			
			return true;
		}
	}
	private final class DefJsonDownloadTask extends TaskAction {

		public DefJsonDownloadTask(TaskRunner runner) {
			super(runner);
		}
		/**
		 * The subdomain is chosen from _env when the task runs, so setEnvironment must be called
		 * before the chain reaches this task.
		 */
		protected boolean doAction() {
			SimpleDateFormat simpDate = new SimpleDateFormat("yyyyMMddHHmmss");
			String version = simpDate.format(new Date());
			
			String url = DEF_JSON_URL;
			
			if ( _env == ENV.ENV_TEST ) {
				url = url.replace("${subDomain}", "test.");
			} else {
				url = url.replace("${subDomain}", "prod.");
			}
			
			url = url.replace("${version}", version);

			String jsonpString = "";
			
			HttpURLConnection urlconn = null;
			BufferedReader reader = null;
			try {
				URL connectUrl = new URL(url);
				urlconn = (HttpURLConnection)connectUrl.openConnection();
				urlconn.setRequestMethod("GET");
				urlconn.connect();
				
				reader = new BufferedReader(new InputStreamReader(urlconn.getInputStream()));
				String str = null;
				while((str = reader.readLine()) != null)
					jsonpString += str;
			} catch(Exception e) {
				return false;
			} finally {
				if ( reader != null ) {
					try { reader.close(); } catch(Exception ex) {}
				}
				if ( urlconn != null )
					urlconn.disconnect();
			}
			
			// strip the JSONP callback wrapper
			int jsonStart = jsonpString.indexOf("{");
			int jsonEnd = jsonpString.lastIndexOf("}");
			// Unlike the other tasks there is no emptiness check first: an empty body has no '{',
			// so the task returns false and the chain stops.
			if ( jsonStart < 0 || jsonEnd < jsonStart )
				return false;
			String jsonString = jsonpString.substring(jsonStart, jsonEnd+1);
			
			try {
				// Assigned on a worker thread; the following tasks read it because the runner only
				// executes them after this one ends.
				_defJson = MnwJson.getDefJson(jsonString);
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}
	}

	/**
	 * Runs queued tasks strictly one after another; every method locks the runner, and isRunning
	 * stops a second chain from starting while one is active.
	 */
	public final class TaskRunner {

		private ArrayList<TaskAction> listTask;
		private boolean isRunning = false;

		public TaskRunner() {
			clear();
		}

		protected synchronized void clear() {
			this.listTask = new ArrayList<TaskAction>();
		}

		public synchronized void addTask(TaskAction aTask) {
			this.listTask.add(aTask);
		}

		/**
		 * When a chain is already running, newly added tasks wait in the list and are picked up by
		 * that chain's next onEnd.
		 */
		protected synchronized void start() {
			if (this.isRunning == false) {
				this.isRunning = true;
				if (next() == false) {
					this.isRunning = false;
				}
			}
		}

		/**
		 * Called from the finished task's background thread; false drops all queued tasks,
		 * including ones queued by other public calls.
		 */
		public synchronized void onEnd(boolean isSuccess) {
			if (isSuccess == false) {
				clear();
				this.isRunning = false;
			} else {
				if (next() == false) {
					this.isRunning = false;
				}
			}
		}

		/**
		 * Example: the queue [Def, Init, PageView, AdJson] has Def executed by start, each
		 * onEnd(true) executes the next, and after AdJson next finds the list empty and returns
		 * false, so isRunning is reset.
		 */
		public synchronized boolean next() {
			if (this.listTask.size() == 0) {
				return false;
			}
			TaskAction task = this.listTask.remove(0);
			task.execute();

			return true;
		}
	}

	/**
	 * doInBackground reports to the runner from the worker thread, so the next task is executed
	 * from there; the base doAction does nothing and succeeds.
	 */
	private class TaskAction extends AsyncTask<Void, MnwJson, Void> {

		private TaskRunner _runner;

		public TaskAction(TaskRunner runner) {
			this._runner = runner;
		}

		protected Void doInBackground(Void... params) {
			boolean result = doAction();
			this._runner.onEnd(result);
			return null;
		}

		protected boolean doAction() {
			return true;
		}
	}

	/**
	 * Example: a 320x50 ad at scale 1.5 gets 480x75 layout params; the int casts drop any
	 * fraction.
	 */
	private void setAdView(final int adWidth, final int adHeight)
	{
		if ( _webView == null )
			return;
		_adWidth = adWidth;
		_adHeight = adHeight;
		
		int width = (int)(_adWidth * _scale);
		int height = (int)(_adHeight * _scale);

		LayoutParams lp = new LayoutParams( width, height );
		
		String adUrl = "http://" + _defJson.getAdViewURL();
		adUrl += "?siteid=" + _siteId;
		adUrl += "&frameid=" + _frameId;
		adUrl += "&userid=" + _mnwId;
		final String _adUrl = adUrl;
		
		// The client reacts to the ad URL finishing once, then removes itself; link loads are
		// handed to the callback, and returning true keeps the web view from navigating itself.
		_webView.setWebViewClient( new WebViewClient() {
			@Override
			public void onPageFinished( WebView view , String url ) {
				// Only an exact match with the built URL triggers scaling.
				if ( _adUrl.equals( url ) ) {
					changeScale( _scale );
					 _webView.setWebViewClient( null );
				}
			}
			
			@Override
	        public boolean shouldOverrideUrlLoading( WebView view, String url ) {
	            if ( callbackItf != null )
	                callbackItf.openedUrlScheme( url );
	            return true;
	        }
		});

		_webView.setInitialScale( 1 );
		_webView.clearCache( true );
		_webView.loadAd( adUrl );
		
		// Removing first means repeated loads attach the single web view once, with the new layout
		// params.
		super.removeView( _webView );
		super.addView( _webView, lp );
	}
	
	/**
	 * Order matters: the def JSON supplies the hosts and the init task supplies the user id that
	 * the later URLs use.
	 */
	private void setTaskDisplayAdView() {
		if ( _defJson == null )
			_taskRunner.addTask(new DefJsonDownloadTask(_taskRunner));
		
		_taskRunner.addTask(new AdInitDownloadTask(_taskRunner));
		
		_taskRunner.addTask(new AdPageViewDownloadTask(_taskRunner));
		
		if ( _frameId != null && _frameId.length() > 0 )
			_taskRunner.addTask(new AdJsonDownloadTask(_taskRunner));
		
		_taskRunner.start();
	}

	private void setTaskMbidNotify() {
		if ( _defJson == null )
			_taskRunner.addTask(new DefJsonDownloadTask(_taskRunner));
		
		_taskRunner.addTask(new AdInitDownloadTask(_taskRunner));
		
		_taskRunner.addTask(new MbidNotifyDownloadTask(_taskRunner));
		
		_taskRunner.start();
	}

	private void setTaskConversion() {
		if ( _defJson == null )
			_taskRunner.addTask(new DefJsonDownloadTask(_taskRunner));
		
		_taskRunner.addTask(new AdInitDownloadTask(_taskRunner));
		
		_taskRunner.addTask(new ConversionDownloadTask(_taskRunner));
		
		_taskRunner.start();
	}
	
	protected String getDeviceId() {
		return "";
	}

	/**
	 * Example: with the last request at 10:00, at 10:30 the shifted time 9:30 is not after it, so
	 * false; at 11:05 the shifted 10:05 is after it, so true. A missing record returns true.
	 */
	protected boolean isMnwidRequestTime() {
		Calendar lastDate = null;
		
		MnwXml mnwXml = new MnwXml( this.getContext() );
		
		MnwXml.UserXml userXml = mnwXml.readUserXml();
		if ( userXml == null )
			return true;

		lastDate = userXml._mnwidRequestDate;
		
		// at most one request per hour
		Calendar nowCal = Calendar.getInstance();
		nowCal.add(Calendar.HOUR, -1);
		
		if (nowCal.after(lastDate) == true)
			return true;
		
		return false;
	}

	protected void setLastMnwRequestDate() {
		MnwXml mnwXml = new MnwXml( this.getContext() );
		
		MnwXml.UserXml userXml = mnwXml.readUserXml();
		if ( userXml == null )
			userXml = mnwXml.newUserXml();
		userXml._mnwidRequestDate = Calendar.getInstance();
		
		mnwXml.saveUserXml( userXml );
	}

	/**
	 * Pixel size comes from the stored ad size; the JavaScript zoom uses the _scale field.
	 */
	protected void changeScale( float scale ) {
		int width = (int)(_adWidth * scale);
		int height = (int)(_adHeight * scale);
		
		LayoutParams lp = new LayoutParams( width, height );
		_webView.setLayoutParams( lp );
		
		_webView.loadUrl( "javascript:document.body.style.zoom = " + String.valueOf( _scale ) + ";" );
	}
	
	public void setCallbackInterface(MnwWevViewCallbackInterface itf)
	{
		callbackItf = itf;
	}
	/**
	 * Messages go to the callback when one is set, otherwise to logcat under the MnwAdViewLog tag.
	 */
	protected void putNativeLog( String message ) {
		if(callbackItf != null)
			callbackItf.log(message);
		else
			Log.d("MnwAdViewLog", message);
	}
}
