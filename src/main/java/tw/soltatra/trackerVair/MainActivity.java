/*
 * Hosts a bundled HTML5 page in a WebView and acts as its native bridge. The page sends commands
 * by navigating to viaduct: URLs, which shouldOverrideUrlLoading dispatches, and the activity
 * answers by running JavaScript through fireWebjs on the UI thread. iBeacon ranging runs between
 * startPortaDetection and stopPortaDetection and merges two regions' results into one list for the
 * page. A separate raw BLE path scans for configurable beacons and remembers the strongest one,
 * then connects over GATT and writes its settings one characteristic at a time, each write
 * completion starting the next. Facebook login through Parse returns the user's profile to the
 * page as a setUserToken call.
 */
package tw.soltatra.trackerVair;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphUser;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconConsumer;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.RangeNotifier;
import com.radiusnetworks.ibeacon.Region;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IBeaconConsumer so that iBeaconManager.bind(this) in startPortaDetection leads to
 * onIBeaconServiceConnect, where ranging starts; unBind in stopPortaDetection ends it.
 */
public class MainActivity extends Activity implements IBeaconConsumer {
	private static final String TAG = "MainActivity";
	/**
	 * Ranging results for this UUID are only stored in otherBeacons and reach the page the next
	 * time the TARGET_BEACON_UUID1 region reports. Both constants are upper case because the
	 * region UUID is upper-cased before comparison.
	 */
	private static final String TARGET_BEACON_UUID0 = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
	private static final String TARGET_BEACON_UUID1 = "FE011DF0-46F7-11E4-916C-0800200C9A66";

	protected FrameLayout webViewPlaceholder;
	protected WebView webView;
	protected VideoView videoView;
	protected Activity currentActivity;
	private IBeaconManager iBeaconManager;
	private LocationManager locationMgr;
	private SoundPool sndPool;
	private BroadcastReceiver broadcastReceiver;
	/**
	 * Sorted JSON of the last TARGET_BEACON_UUID0 ranging result, or null when that region last
	 * reported no beacons; it is prepended to each TARGET_BEACON_UUID1 update.
	 */
	private JSONArray otherBeacons = null;
	/**
	 * Set only once startPortaDetection has run, which first happens when the page sends
	 * initNativeService; until then onResume does not start detection, so nothing is fired at a
	 * page that has not asked for it.
	 */
	private boolean isWebViewReady = false;
	/**
	 * Guards startPortaDetection and stopPortaDetection so that bind and unBind happen once per
	 * resume and pause.
	 */
	private boolean isBeaconDetectionOn = false;
	private boolean deviceSupportBLE = false;
	/**
	 * True between startBLEScan and stopBLEScan; stopBLEScan only stops the adapter scan when this
	 * is set.
	 */
	private boolean mScanning = false;
	/**
	 * When true the back key goes to the page's tapBack() instead of closing the activity; set by
	 * setAndroidBack and reset by initNativeService.
	 */
	private boolean isBackFunctionWork = false;
	/**
	 * Matching scanned devices keyed by device.toString(), so repeated advertisements from one
	 * device keep a single entry and the count sent to the page does not grow.
	 */
	private HashMap BLEDevices = new HashMap();
	/**
	 * Strongest RSSI seen in the current scan; -999 is below any real reading, so the first
	 * matching device always becomes nearest. It is also reused as the measured power written at
	 * step 3.
	 */
	private int highestRssi = -999;
	/**
	 * Major id the page passes with initNativeService; it narrows the TARGET_BEACON_UUID1 ranging
	 * region.
	 */
	private int targetBeaconMajorId = 0;
	/**
	 * Key into BLEDevices of the strongest device; empty until a matching device is seen, which
	 * keeps setBLEPeripheral from connecting.
	 */
	private String nearKey = new String();
	/**
	 * Comma-separated values from setBLEPeripheral: index 0 major id, 1 minor id, 2 a flag
	 * compared with "1", 3 a hex string; writeNextChar splits it again on every step.
	 */
	private String beaconSettingData = new String();
	private BluetoothGatt mBluetoothGatt;
	/**
	 * GATT service chosen in onServicesDiscovered whose characteristics writeNextChar writes.
	 */
	private BluetoothGattService myFFF0Service = null;
	private int gattCharWriteCounter = 0;
	private Context appContext = null;
	int soundId = 0;
	/**
	 * Set at step 0 when the fff1 characteristic found uses the 11e4-based UUID; while false,
	 * steps 6 and 7 are skipped.
	 */
	boolean isGeneration2 = false;

	private BluetoothAdapter bluetoothAdapter;
	@SuppressLint("NewApi")
    private BluetoothAdapter getBluetoothAdapter() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// BluetoothManager is not available before API 18
			Log.w(TAG, "Not supported prior to API 18.");
			return null;
		}
		// Get a reference to the default Bluetooth adapter
		if (bluetoothAdapter == null) {
			// The adapter is fetched once and cached; BleRunnable reads the field directly, so
			// scan start and stop rely on this having run first, which the scanBLEPeripheral
			// command does before startBLEScan.
			final BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = bluetoothManager.getAdapter();
		}

		return bluetoothAdapter;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		   super.onCreate(savedInstanceState);
		   setContentView(R.layout.activity_main);

		   initUI();
		   currentActivity = this;
		   // The manager is obtained here but only bound when detection starts.
		   iBeaconManager = IBeaconManager.getInstanceForApplication(this);

		   locationMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		   // Allows up to five simultaneous streams on the music stream; the loaded sound is
		   // played by the playSound command.
		   sndPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		   AssetManager am = getAssets();
		   appContext = this;
		   
		   try {			   
			   // If the asset can't be opened the exception is ignored and soundId stays 0.
			   soundId = sndPool.load(am.openFd("sound_detect.mp3"), 1);		   
		   } catch (IOException ex) {
			   
		   }
		   
		   // Without the BLE feature, detection reports status -1 to the page instead of binding
		   // the beacon manager.
		   if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			   deviceSupportBLE = true;
		   }

		   ParseFacebookUtils.initialize("YOUR_FACEBOOK_APP_ID");
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the result of the login activity started by ParseFacebookUtils.logIn back to
		// Parse, which then runs the LogInCallback given in shouldOverrideUrlLoading.
		ParseFacebookUtils.finishAuthentication(requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Stops a running raw BLE scan, then releases the sound pool and any GATT connection left
		// open by the write sequence.
		stopBLEScan();
		sndPool.release();
		if (mBluetoothGatt != null)
			mBluetoothGatt.close();
	}

	protected void onResume() {
		super.onResume();
		// Restarts detection after a pause, but only once the page has asked for it through
		// initNativeService.
		if (isWebViewReady) {
			this.startPortaDetection();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Detection is tied to the foreground: on every pause ranging is unbound and the page is
		// told to stop.
		this.stopPortaDetection();
	}

	protected void startPortaDetection() {
		if (!isBeaconDetectionOn) {
			isBeaconDetectionOn = true;
			// Tells the page to reset its beacon state before ranging results start to arrive.
			this.fireWebjs("beaconManager.init();");
			String uriString = getIntent().getDataString();
			Log.w(TAG, "uriString: " + uriString + " " + deviceSupportBLE);
			// Launch data starting with the 21-character login prefix carries values after it;
			// they are split on commas and each is turned into a quoted JavaScript string.
			if (uriString != null && uriString.length() >= 21 && uriString.substring(0, 21).equals("portatracker://login/")){
				ParseInstallation.getCurrentInstallation().saveInBackground();
				String[] paras = uriString.substring(21).split(",");
				// Escape the values before they are placed into JavaScript string literals
				for (int i = 0; i < paras.length; i++) {
					paras[i] = jsString(paras[i]);
				}
				// Fewer than seven values send nothing and values after the seventh are dropped;
				// the order matches the token built in makeMeRequest.
				if (paras.length >= 7)
					fireWebjs("setUserToken(" + paras[0] + "," + paras[1] + "," + paras[2] + "," + paras[3] + "," + paras[4] + "," + paras[5] + "," + paras[6] + ");");
			}
			if (!deviceSupportBLE) {
				fireWebjs("portaBeaconAPI.setBLEStatus(-1)");
			} else {
				Log.w(TAG, "para?" + targetBeaconMajorId);
		    	// Binding is asynchronous; ranging begins in onIBeaconServiceConnect.
		    	iBeaconManager.bind(this);
			}
			isWebViewReady = true;
		}
	}

	protected void stopPortaDetection() {
		if (isBeaconDetectionOn) {
			isBeaconDetectionOn = false;
			if (deviceSupportBLE) {
				// Unbinding only when BLE is supported mirrors the condition under which
				// startPortaDetection bound.
				iBeaconManager.unBind(this);
			}
			this.fireWebjs("stopBLEMonitor();");
		}
	}
	
	@SuppressLint("NewApi")
	protected void initUI() {
		// Called from onCreate and again from onConfigurationChanged; the WebView is only created
		// the first time, and afterwards the same instance, with its loaded page, is moved into
		// the new layout's placeholder.
		webViewPlaceholder = findViewById(R.id.webViewPlaceholder);
		if (webView == null) {
			webView = new WebView(this);
			webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.setHorizontalScrollBarEnabled(false);
			webView.setScrollbarFadingEnabled(true); 
			webView.getSettings().setLoadsImagesAutomatically(true);
			webView.getSettings().setJavaScriptEnabled(true);
			// Database and DOM storage give the page persistent local storage in an app-private
			// directory.
			String databasePath = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
			webView.getSettings().setDatabasePath(databasePath);
			webView.getSettings().setDatabaseEnabled(true);
			webView.getSettings().setDomStorageEnabled(true);
			webView.getSettings().setUseWideViewPort(true);
			webView.setFocusableInTouchMode(true);
			webView.setFocusable(true);
			webView.setClickable(true);
			webView.requestFocus(View.FOCUS_DOWN);
			webView.setWebViewClient(new WebViewClient() {
				// Every navigation is intercepted and this always returns true, so the WebView
				// itself never navigates: viaduct URLs run as commands and anything else is opened
				// by another app.
				public boolean shouldOverrideUrlLoading(WebView view, String url) {	
					try {
						URI resourceUrl = new URI(url);
						if (resourceUrl.getScheme().equals("viaduct")) {
							if (url.indexOf("initNativeService") > 0) {
								// This command also resets back handling, so the page must send
								// setAndroidBack again after it.
								isBackFunctionWork = false;
								String para = url.substring(28);
								Log.v(TAG, "para=" + para);
								// The major id must be set before startPortaDetection binds,
								// because onIBeaconServiceConnect reads it to build the
								// TARGET_BEACON_UUID1 region.
								targetBeaconMajorId = Integer.parseInt(para);
								initNativeService();
							} else if (url.indexOf("setAndroidBack") > 0) {
								String para = url.substring(25);
								// Any value other than the exact text true turns page back
								// handling off.
								if (para.equals("true")) {
									isBackFunctionWork = true;
								} else {
									isBackFunctionWork = false;
								}
							} else if (url.indexOf("fbloginWeb") > 0) {
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/facebookUserAuthentication_porta.html"));
								startActivity(browserIntent);
							} else if (url.indexOf("playSound") > 0) {
								String para = url.substring(20);
								Log.v(TAG, "playSound: " + para);
								if (para.equals("detected")) {
									Log.v(TAG, "playSound: " + soundId);
									// Plays the preloaded sound once at full volume on both
									// channels, with no loop and at normal rate.
									sndPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
								}

							} else if (url.indexOf("scanBLEPeripheral") > 0) {
								// Do device BLE scan
								if (getBluetoothAdapter().isEnabled() && deviceSupportBLE) {
									// Sensors will be discovered using the Bluetooth
									// LE API.
									Log.v(TAG, "bleScan:start called");
									// force restarts the scan and clears earlier results even when
									// a scan is already running.
									startBLEScan(true);
								}
							} else if (url.indexOf("stopBLEPeripheral") > 0) {
								Log.v(TAG, "bleScan:stop called");
								stopBLEScan();
							} else if (url.indexOf("setBLEPeripheral") > 0) {
								// Parameters start after offset 27; the scan is stopped first, and
								// a connection is only attempted with exactly four values and a
								// nearest device on record.
								beaconSettingData = url.substring(27);
								Log.v(TAG, "bleScan:set=" + beaconSettingData);
								String[] paraArray = beaconSettingData.split(",");
								stopBLEScan();
								if(paraArray.length == 4 && BLEDevices.size() > 0 && nearKey.length() > 0){
									connectGatt();
									// the codes are run in the BleRunnable
								}
							} else if (url.indexOf("setInputFocus") > 0) {
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								Log.v(TAG, "webview: setInputFocus" + imm.toString());
								// Forces the soft keyboard up for the WebView when the page asks
								// for input focus.
								imm.showSoftInput(webView, InputMethodManager.SHOW_FORCED);
							} else if (url.indexOf("gaEventSend") > 0) {
								// The text after offset 22 becomes the event label; a new tracker
								// is obtained for every event.
								String para = url.substring(22);
								Log.v(TAG, "gaEventSend:" + para);
								// Get tracker.
								Tracker t = GoogleAnalytics.getInstance(currentActivity).newTracker("UA-XXXXXXXX-X");
								// Build and send an Event.
								t.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("link_press").setLabel(para).build());
								
							} else if (url.indexOf("showVideo") > 0) {
								 // The video was started hidden in initUI; showVideo makes it
								 // visible and resumes playback, hideVideo hides it and stops
								 // playback.
								 videoView.setVisibility(View.VISIBLE);
								 videoView.requestFocus();
								 videoView.start();
							} else if (url.indexOf("hideVideo") > 0) {
								 videoView.setVisibility(View.GONE);
								 videoView.stopPlayback();
							} else if (url.indexOf("parseFBLogin") > 0) {
								// Requests these read permissions; on success makeMeRequest
								// fetches the profile, while a null user, whether from cancelling
								// or an error, is only logged.
								Collection<String> permissions = Arrays.asList("public_profile", "email", "user_birthday","user_location");
								ParseFacebookUtils.logIn(permissions, currentActivity, new LogInCallback() {
									@Override
									public void done(ParseUser user, ParseException err) {
										if (user == null) {
											Log.d("MyApp","Uh oh. The user cancelled the Facebook login.");
										} else {
											if (user.isNew()){
												Log.d("MyApp","User signed up and logged in through Facebook!");
											} else {
												Log.d("MyApp","User logged in through Facebook!");
											}
											makeMeRequest();
										}
									}
								});
							}
							// Every viaduct URL is consumed here, including unknown commands,
							// which do nothing.
							return true;
						}

					} catch (URISyntaxException e) {
						e.printStackTrace();
					}

					// When the external login page comes back through this address, the activity
					// is finished before the URL is still handed to another app.
					if (url.indexOf("facebookUserAuthentication_vair_app") > 0) {
						currentActivity.finish();
					}

					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(browserIntent);
					return true;
				}
			});


			// Loads the bundled page; its scripts drive everything else through viaduct URLs.
			webView.loadUrl("file:///android_asset/html5content/index.html");
		}
		// A view can have only one parent, which is why onConfigurationChanged removes the WebView
		// from the old placeholder before this runs again.
		webViewPlaceholder.addView(webView);

		videoView = findViewById(R.id.videoView);
		MediaController mc = new MediaController(this);
		mc.setAnchorView(findViewById(R.id.viewController));
		videoView.setMediaController(mc);
		// The intro clip is prepared and started but kept hidden until the page sends showVideo.
		videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro));
		videoView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.w(TAG, "click on video");
			}
		});
		videoView.setVisibility(View.GONE);
		videoView.requestFocus();
		videoView.start();

	}

	/**
	 * Runs after a successful login: fetches the profile for the current session, sends it to the
	 * page, then deletes the Parse user in the background.
	 */
	private void makeMeRequest() {
		Request request = Request.newMeRequest(ParseFacebookUtils.getSession(),
				new Request.GraphUserCallback() {

					@Override
					public void onCompleted(GraphUser user, Response response) {
						if (user != null) {
							String userToken = new String();
							// Builds seven quoted, comma-joined values in the order the login
							// launch data uses; a missing value becomes the quoted text "null", so
							// the page always gets seven arguments.
							userToken += jsString(user.getProperty("email")) + ",";// email
							userToken += jsString(user.getId()) + ",";			 // id
							userToken += jsString(user.getBirthday()) + ",";      // birthday
							userToken += jsString(user.getProperty("gender")) + ",";   // gender
							userToken += jsString(user.getLastName()) + ",";      // lastname
							userToken += jsString(user.getFirstName()) + ",";     // firstname
							// Without a location the seventh value is "NA".
							if (user.getLocation() != null) 
								userToken += jsString(user.getLocation().getProperty("name"));     // location
							else
								userToken += jsString("NA");
							fireWebjs("setUserToken(" + userToken + ");");
							ParseUser.getCurrentUser().deleteInBackground(null);
						} else {
							response.getError();
						}
					}
				});
		request.executeAsync();
	}

	private static String jsString(Object value) {
		// String.valueOf turns null into the text null, and JSONObject.quote adds surrounding
		// quotes and escapes quotes, backslashes and control characters, so the input a"b becomes
		// "a\"b".
		return JSONObject.quote(String.valueOf(value));
	}

	protected void initNativeService(){
		// Reports missing BLE support at once; startPortaDetection sends the same status again
		// when it starts detection.
		if (!deviceSupportBLE) {
			this.fireWebjs("portaBeaconAPI.setBLEStatus(-1)");
		}
		this.startPortaDetection();
	}

	protected void fireWebjs(String scriptString) {
		// Can be called from scan, GATT and ranging callbacks on other threads, because the script
		// is posted to the UI thread, where WebView calls must run.
		Log.v(TAG,"fireJs: " + scriptString);
		currentActivity.runOnUiThread(new WebjsRunnable(scriptString));
	}

	private class WebjsRunnable implements Runnable {
		private String script;

		public WebjsRunnable(String script) {
			this.script = script;
		}

		public void run() {
			// Loading a javascript: URL runs the script in the current page without navigating
			// away.
			webView.loadUrl("javascript: " + script);
		}
	}

	/**
	 * The WebView is detached, the layout inflated again and initUI reattaches the same WebView,
	 * so the page keeps its state across the change.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		if (webView != null)
			webViewPlaceholder.removeView(webView);
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.activity_main); 
		initUI();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the WebView's history in the bundle so onRestoreInstanceState can restore it.
		webView.saveState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		webView.restoreState(savedInstanceState);
	}

	@Override
	public void onIBeaconServiceConnect() {
		Log.w(TAG, "para?" + targetBeaconMajorId);
		// The notifier is set before ranging starts, so every ranging callback has a handler.
		iBeaconManager.setRangeNotifier(new RangeNotifier() {
			@Override
			public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region) {
				// Each ranging callback also reports adapter state: 2 when enabled, 1 when
				// disabled.
				if (getBluetoothAdapter().isEnabled()) {
					fireWebjs("portaBeaconAPI.setBLEStatus(2)");
				} else {
					fireWebjs("portaBeaconAPI.setBLEStatus(1)");
				}
				
				try {
					// The two regions report in separate callbacks; UUID0 results are only stored,
					// while UUID1 results are merged after them and sent.
					if (region.getProximityUuid().toUpperCase().equals(TARGET_BEACON_UUID0)) {
						if (iBeacons.size() > 0) {
							IBeacon[] sortedBeacons = BeaconDataUtil.sortBeaconByMajorAndMinor(iBeacons, true);
							otherBeacons = BeaconDataUtil.beaconsToJSON(Arrays.asList(sortedBeacons));
						} else {
							otherBeacons = null;
						}
					} else if (region.getProximityUuid().toUpperCase().equals(TARGET_BEACON_UUID1)){
						Log.v(TAG, "firejs before: TARGET_BEACON_UUID1=" + iBeacons.size());
						IBeacon[] sortedBeacons = BeaconDataUtil.sortBeaconByMajorAndMinor(iBeacons, true);
						JSONArray sortedArray = BeaconDataUtil.beaconsToJSON(Arrays.asList(sortedBeacons));
						String sortedJsonString;

						// Stored UUID0 beacons come first, then the UUID1 ones, e.g. [a,b] and [c]
						// give [a,b,c].
						if (otherBeacons != null) {
							sortedJsonString = concatArray(otherBeacons, sortedArray).toString();
						} else {
							sortedJsonString = sortedArray.toString();
						}
						// The digest is computed by BeaconDataUtil.md5 over the exact JSON text
						// placed in data.
						fireWebjs("portaBeaconAPI.updateBeaconList({data:" + sortedJsonString + ",digest:\"" + BeaconDataUtil.md5(sortedJsonString) + "\"});");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

		try {
			// Region 0 matches any major and minor under its UUID; region 1 is narrowed to
			// targetBeaconMajorId.
			iBeaconManager.startRangingBeaconsInRegion(new Region("myRangingUniqueId0", TARGET_BEACON_UUID0, null, null));
			iBeaconManager.startRangingBeaconsInRegion(new Region("myRangingUniqueId1", TARGET_BEACON_UUID1, targetBeaconMajorId, null));
		} catch (RemoteException e) { }
	}

	public void onBackPressed() {
		if(isBackFunctionWork){
			fireWebjs("tapBack();");
		} else{
			super.onBackPressed();
		}
	}
	
	/**
	 * Copies the elements of each array, in argument order, into a new array and leaves the inputs
	 * unchanged.
	 */
	private JSONArray concatArray(JSONArray... arrs) throws JSONException {
	    JSONArray result = new JSONArray();
	    for (JSONArray arr : arrs) {
	        for (int i = 0; i < arr.length(); i++) {
	            result.put(arr.get(i));
	        }
	    }
	    return result;
	}
	
	/**
	 * Indexed by a nibble 0..15 to give its hex digit.
	 */
	final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
	public static String bytesToHex(byte[] bytes, int st, int end) {
	    // end is inclusive: st 17 and end 18 cover two bytes and give four characters, e.g. {0xF0,
	    // 0xFF} becomes F0FF. Each byte is masked with 0xFF so negative bytes map to 0..255 before
	    // splitting into high and low nibbles.
	    char[] hexChars = new char[(end - st + 1) * 2];
	    for ( int j = 0; j < (end - st + 1); j++ ) {
	        int v = bytes[st + j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	@SuppressLint("NewApi")
	protected void connectGatt() {
		// Connects on the UI thread through BleRunnable action 0 to the device stored under
		// nearKey; results arrive in mGattCallback.
		currentActivity.runOnUiThread(new BleRunnable(0, null));
	}
	
	@SuppressLint("NewApi")
	protected void startBLEScan(boolean force) {
		// A running scan is only restarted when force is true; each start clears the device list,
		// the strongest RSSI and nearKey.
		if (!mScanning || force) {
			highestRssi = -999;
			nearKey = "";
			BLEDevices.clear();
			this.mScanning = true;
			currentActivity.runOnUiThread(new BleRunnable(1, null));
		}
	}
	
	@SuppressLint("NewApi")
	private BluetoothAdapter.LeScanCallback mLeScanCallback =
	        new BluetoothAdapter.LeScanCallback() {
	    @Override
	    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
    		Log.w(TAG, "bleScan:onLeScan");
    		fireWebjs("portaBeaconAPI.setBLEStatus(2)");
    		// Devices without a name are ignored; named ones count only when the name matches and
    		// the advertised bytes at 5..6 or 17..18 read F0FF.
    		if(device.getName()!=null){
    			Log.v(TAG, "bleScan:d:" + device.getName() + " " + device.toString() + " " + bytesToHex(scanRecord, 17, 18));
    			if(device.getName().equals("SPOT Beacon") && (bytesToHex(scanRecord, 17, 18).equals("F0FF") || bytesToHex(scanRecord, 5, 6).equals("F0FF"))) {
    	    		BLEDevices.put(device.toString(), device);
    	    		// With >=, a later device with equal RSSI replaces the current nearest one.
    	    		if (rssi >= highestRssi) {
    	    			highestRssi = rssi;
    	    			nearKey = device.toString(); 
    	    		}
    			}
	    		Log.v(TAG, "bleScan:n:" + BLEDevices.size() + " key=" + nearKey);
	    		// After every named advertisement the page receives the current number of matching
	    		// devices.
	    		fireWebjs("updateCModeNum(" + BLEDevices.size() + ");");
    		}
    	}
	};
	
	private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		
		@SuppressLint("NewApi")
		@Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                int newState) {
			
            // Service discovery starts on connect; the write sequence begins in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "bleScan:Connected to GATT server.");
                // Attempts to discover services after successful connection.
                Log.i(TAG, "bleScan:Attempting to start service discovery:"  +
                        gatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "bleScan:Disconnected from GATT server.");
            } else {
            	Log.i(TAG, "bleScan:GATT server." + newState);
            }
        }

		@SuppressLint("NewApi")
		@Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
            	Log.w(TAG, "bleScan:onServicesDiscovered received: " + status);
            } else {
            	Log.w(TAG, "bleScan:onServicesDiscovered received: " + status);
            }
            // Discovery status is only logged and the service list is searched either way; if
            // several services match, the last one is kept.
            List<BluetoothGattService> detectedServices = gatt.getServices();
            for(int i = 0; i < detectedServices.size(); i++){
            	if(detectedServices.get(i).getUuid().toString().equals("0000fff0-0000-1000-8000-00805f9b34fb")
            	   || detectedServices.get(i).getUuid().toString().equals("0000fff0-0000-11e4-8c21-0800200c9a66")){
            		Log.w(TAG, "bleScan:service " + detectedServices.get(i).getUuid().toString());
            		myFFF0Service = detectedServices.get(i);
            	}
            }
            // Starts from step 0 with the generation reset; step 0 decides it from the fff1 UUID
            // found.
            if (myFFF0Service != null) {
            	gattCharWriteCounter = 0;
            	isGeneration2 = false;
            	writeNextChar();
            }
        }

		@SuppressLint("NewApi")
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.w(TAG, "bleScan:write did " + characteristic.getUuid().toString() + " s:" + status);
			// gattCharWriteCounter is the step index 0..8. Each completed write starts the next
			// one, so only one GATT write is pending at a time. After step 8 the connection is
			// ended and the page is told. status is only logged, so a write that reports failure
			// still moves on.
			if (gattCharWriteCounter == 8) {
				// Disconnect the connect
				Log.w(TAG, "bleScan:write all did");
				
				currentActivity.runOnUiThread(new BleRunnable(3, null));
				fireWebjs("beaconDataWriteDone(1);");
			} else {
				gattCharWriteCounter++;
				writeNextChar();
			}
		}
    };
	
	@SuppressLint("NewApi")
	protected void stopBLEScan() {
		// Does nothing when no scan is running, so onDestroy can call it whether or not a scan was
		// started.
		if (mScanning) {
			mScanning = false;
			currentActivity.runOnUiThread(new BleRunnable(2, null));
		}
	}
	
	@SuppressLint("NewApi")
	private class BleRunnable implements Runnable {
		private int actionType = 0;
		private BluetoothGattCharacteristic c = null;
		
		public BleRunnable(int type, BluetoothGattCharacteristic characteristic) {
			actionType = type;
			c = characteristic;
		}
		
		public void run() {
			if (actionType == 0) {
				if (mBluetoothGatt != null)
					mBluetoothGatt.close();
				// Any earlier connection is closed first so only one GATT client is kept;
				// autoConnect is true, so the connection is made whenever the device becomes
				// available.
				mBluetoothGatt = ((BluetoothDevice)BLEDevices.get(nearKey)).connectGatt(appContext, true, mGattCallback);
				Log.v(TAG, "bleScan:connectGatt=" + nearKey + " " + String.valueOf(mBluetoothGatt));
			} else if (actionType == 1) {
	    		Log.w(TAG, "bleScan:startLeScan() ");
				// The same callback object goes to start and stop, so stopLeScan matches the scan
				// startLeScan began.
				bluetoothAdapter.startLeScan(mLeScanCallback);
			} else if (actionType == 2) {
				Log.w(TAG, "bleScan:stopLeScan() ");
				bluetoothAdapter.stopLeScan(mLeScanCallback);
			} else if (actionType == 3) {
				Log.w(TAG, "bleScan:mBluetoothGatt.disconnect() ");
				mBluetoothGatt.close();
				mBluetoothGatt.disconnect();
			} else if (actionType == 4) {
				mBluetoothGatt.writeCharacteristic(c);
			}
		}
	}
	
	// Writes the beacon setting selected by gattCharWriteCounter; the next one follows in onCharacteristicWrite
	@SuppressLint("NewApi")
	private void writeNextChar(){
		// Each call scans all characteristics and queues a write only for those whose UUID matches
		// the current gattCharWriteCounter; if none matches, no write completes and the sequence
		// stays at that step.
		List<BluetoothGattCharacteristic> detectedCharacteristics = null;
		Log.v(TAG, "bleScan:nextCharWrite " + gattCharWriteCounter + " " + isGeneration2);
		fireWebjs("portaBeaconAPI.setBLEStatus(2)");
		if (myFFF0Service != null) {
			detectedCharacteristics = myFFF0Service.getCharacteristics();
		}
    	String[] paraArray = beaconSettingData.split(",");
		// Runs only with a service found and at least four setting values.
		if (detectedCharacteristics != null && paraArray.length >= 4) {
			for (int i = 0; i < detectedCharacteristics.size(); i++) {
				BluetoothGattCharacteristic c = detectedCharacteristics.get(i);
				if ((c.getUuid().toString().equals("0000fff1-0000-1000-8000-00805f9b34fb")
					|| c.getUuid().toString().equals("0000fff1-0000-11e4-8c21-0800200c9a66")) && gattCharWriteCounter == 0) { // hex string value
					if (c.getUuid().toString().equals("0000fff1-0000-11e4-8c21-0800200c9a66")) {
						isGeneration2 = true;
					}
					// Index 3 is read as an even-length hex string and turned into bytes two
					// digits at a time, e.g. A1B2 gives {0xA1, 0xB2}.
					String value = paraArray[3];
					int len = value.length();
					byte[] data = new byte[len / 2];
					for(int k = 0; k < len; k += 2){
						data[k / 2] = (byte)((Character.digit(value.charAt(k), 16) << 4) + Character.digit(value.charAt(k+1), 16));
					}
					c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					c.setValue(data);
					Log.w(TAG, "bleScan:write fff1 (" + data.length + ")");
					currentActivity.runOnUiThread(new BleRunnable(4, c));
				} else if ((c.getUuid().toString().equals("0000fff2-0000-1000-8000-00805f9b34fb")
					|| c.getUuid().toString().equals("0000fff2-0000-11e4-8c21-0800200c9a66")) && gattCharWriteCounter == 1) { // Major id
					// Written as two bytes, high byte first: 513 gives {0x02, 0x01}; bits above
					// the low 16 are dropped.
					int value = Integer.parseInt(paraArray[0]);
					c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					byte[] bytes = new byte[2];
				    for (int k = 0; k < 2; k++) {
				        bytes[1 - k] = (byte) (value >>> (k * 8));
				    }
					c.setValue(bytes);
					Log.w(TAG, "bleScan:write fff2 (major id)" + value);
					currentActivity.runOnUiThread(new BleRunnable(4, c));
				} else if ((c.getUuid().toString().equals("0000fff3-0000-1000-8000-00805f9b34fb")
					|| c.getUuid().toString().equals("0000fff3-0000-11e4-8c21-0800200c9a66")) && gattCharWriteCounter == 2) { // Minor id
					// Same two-byte, high-byte-first encoding as step 1, taken from index 1.
					int value = Integer.parseInt(paraArray[1]);
					c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					byte[] bytes = new byte[2];
				    for (int k = 0; k < 2; k++) {
				        bytes[1 - k] = (byte) (value >>> (k * 8));
				    }
					c.setValue(bytes);
					Log.w(TAG, "bleScan:write fff3 (minor id)" + value);
					currentActivity.runOnUiThread(new BleRunnable(4, c));
				} else if ((c.getUuid().toString().equals("0000fff4-0000-1000-8000-00805f9b34fb")
					|| c.getUuid().toString().equals("0000fff4-0000-11e4-8c21-0800200c9a66")) && gattCharWriteCounter == 3) { // Measure power
									
					// Uses the strongest RSSI from the last scan; e.g. -72 is written as is, while
					// -60, -90 or the unset -999 become -71, stored as one signed byte.
					int value = highestRssi;
					c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					
					// Out-of-range readings fall back to a default measured power
					if (value > -65 || value < -80)
						value = -71;
					
					byte[] bytes = new byte[1];				    
					bytes[0] = (byte) (value);
					c.setValue(bytes);
					Log.w(TAG, "bleScan:write fff4 (masure power)" + value + "(" + highestRssi + ")");
					currentActivity.runOnUiThread(new BleRunnable(4, c));
				} else if ((c.getUuid().toString().equals("0000fff6-0000-1000-8000-00805f9b34fb")
					|| c.getUuid().toString().equals("0000fff6-0000-11e4-8c21-0800200c9a66")) && gattCharWriteCounter == 4) { // BroadcastInterval
					// Two bytes read high first: 0x01F4 (500) by default, 0x0064 (100) when index
					// 2 is "1".
					byte[] data = {0x01,(byte) 0xF4};
					if(paraArray[2].equals("1")){
						data[0] = 0; data[1] = 100;
					}
					c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					c.setValue(data);
					Log.w(TAG, "bleScan:write fff6 (boardcast interval)");
					currentActivity.runOnUiThread(new BleRunnable(4, c));
				} else if ((c.getUuid().toString().equals("0000fff7-0000-1000-8000-00805f9b34fb")
					|| c.getUuid().toString().equals("0000fff7-0000-11e4-8c21-0800200c9a66")) && gattCharWriteCounter == 5) { // ledFlashInterval
					// Both bytes stay zero unless index 2 is "1", which gives {6, 0}.
					byte[] data = new byte[2];
					if(paraArray[2].equals("1")){
						data[0] = 6;
						data[1] = 0;
					}
					c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					c.setValue(data);
					Log.w(TAG, "bleScan:write fff7 (LED interval)");
					currentActivity.runOnUiThread(new BleRunnable(4, c));
				} else if(isGeneration2==false && gattCharWriteCounter == 6){
					gattCharWriteCounter++;
					writeNextChar();
					return;
				} else if (c.getUuid().toString().equals("0000ff01-0000-11e4-8c21-0800200c9a66") && gattCharWriteCounter == 6) { // sleep time
					// Only the second byte is set, to 0xB4; the first stays 0.
					byte[] data = new byte[2];
					data[1] = (byte) 0xb4;
					c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					c.setValue(data);
					Log.w(TAG, "bleScan:write ff01 (sleep time)");
					currentActivity.runOnUiThread(new BleRunnable(4, c));
				} else if(isGeneration2==false && gattCharWriteCounter == 7){
					gattCharWriteCounter++;
					writeNextChar();
					return;
				} else if (c.getUuid().toString().equals("0000ff02-0000-11e4-8c21-0800200c9a66") && gattCharWriteCounter == 7) { // gsensorMode
					byte[] data = new byte[1];
					data[0] = 0x10;
					c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					c.setValue(data);
					Log.w(TAG, "bleScan:write ff02 (g-sensor)");
					currentActivity.runOnUiThread(new BleRunnable(4, c));
				} else if ((c.getUuid().toString().equals("0000fff8-0000-1000-8000-00805f9b34fb")
					|| c.getUuid().toString().equals("0000fff8-0000-11e4-8c21-0800200c9a66")) && gattCharWriteCounter == 8) {
					
					// Last step: when this write completes, onCharacteristicWrite sees counter 8
					// and ends the connection.
					byte[] data = {(byte) 0xff , (byte) 0xff};
					c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					c.setValue(data);
					Log.w(TAG, "bleScan:write fff8 (ready)");
					currentActivity.runOnUiThread(new BleRunnable(4, c));
				}
			}
		}
	}

}
