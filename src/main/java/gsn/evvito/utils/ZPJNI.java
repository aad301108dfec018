/*
 * Static helpers that reach Android features for the game, all through the running
 * AppActivity.instance, which must be set before any call. Actions that open another screen build
 * an Intent and post it to the UI thread, or to the GL thread for URLs. They mostly swallow
 * failures, and a few show a toast instead. Queries return a string and fall back to an empty
 * string or a message when the lookup fails. Logging calls convert their arguments and forward
 * them to GSNTracker.
 */
package gsn.evvito.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zaltatia.tracker.GSNTracker;

import gsn.game.zingplaynew.AppActivity;

public class ZPJNI {
	/**
	 * Extra keys that openApp uses to pass the report text, the account name and this app's
	 * package to the launched app.
	 */
	private static final String keyContent = "HoTroInterContent";
	private static final String keyAccount = "Account";
	private static final String keyMyPackage = "PackageName";
	
	/**
	 * ACTION_CALL dials straight away rather than opening the dialer; if no activity can handle
	 * it, or starting it throws, nothing is reported.
	 */
	public static void callPhoneNumber(final String number) {
		AppActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:" + number));
					AppActivity.instance.startActivity(intent);
				} catch (android.content.ActivityNotFoundException app)  {
				} catch (Exception e) {
				}
			}
		});
	}
	
	public static String getPhoneModel() {
		return android.os.Build.MODEL;
	}
	
	/**
	 * Posted to the GL thread rather than the UI thread; a URL with no viewer is ignored silently.
	 */
	public static void openURLUpdate(final String URL) {
		AppActivity.instance.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(URL));

					AppActivity.instance.startActivity(intent);
				} catch (android.content.ActivityNotFoundException app) {
					
				} catch (Exception e) {					
				}
			}
		});
	}
	
	public static void openURL(final String URL) {
		AppActivity.instance.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(URL));
					AppActivity.instance.startActivity(intent);					
				} catch (android.content.ActivityNotFoundException app) {					
				} catch (Exception e) {					
				}
			}
		});
	}
	
	
	/**
	 * Launches packageHotro's launcher activity with a plain-text report, or opens its store page
	 * when it is not installed. The activity class is found by matching the package
	 * case-insensitively among all launcher activities. If several match, the last one wins; if
	 * none match, the class name stays empty.
	 */
	public static void openApp(final String packageHotro,final String userName) {
		AppActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PackageInfo pInfo;
				try {
					pInfo = AppActivity.instance.getPackageManager().getPackageInfo(AppActivity.instance.getPackageName(), 0);
				} catch (Exception ex) {
					pInfo = null;
				}
				// Falls back to 0 when this app's own package info cannot be read.
				int maVersion = pInfo != null ? pInfo.versionCode : 0;
				Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
				launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				String nameClass = "";
				for (ResolveInfo resolveInfo : AppActivity.instance.getPackageManager().queryIntentActivities(launcherIntent, 0)) {
					if (resolveInfo.activityInfo.packageName.equalsIgnoreCase(packageHotro)) {
						nameClass = resolveInfo.activityInfo.name;
					}
				}

				if (!isAppInstalled(packageHotro)) {
					// not installed: open its store page
					Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageHotro ));
					marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						AppActivity.instance.startActivity(marketIntent);
					} catch (android.content.ActivityNotFoundException app) {
					}
				} else {
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.setComponent(new ComponentName(packageHotro, nameClass));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// With versionCode 45 and userName "abc", content begins "GameVersion: Portal
					// 45\nAccount: abc\n" and ends with the fixed description line.
					String gameversion = "GameVersion: Portal " + maVersion + "\n";
					String account = "Account: " + userName + "\n";
					String playerserver = "PlayerServer: VietNam\n";
					String playerrole = "PlayerRole: User\n";
					String playerlevel = "PlayerLevel: 0\n";
					String devicetype = "DeviceType: " + android.os.Build.MODEL + "\n";
					String deviceos = "DeviceOS: Android\n";
					String osversion = "OSVersion: " + Build.VERSION.RELEASE + "\n";
					String availablememory = "AvailableMemory: 0\n";
					String description = "Description:Loi game\n";

					String content = gameversion + account + playerserver + playerrole + playerlevel + devicetype + deviceos + osversion + availablememory + description;
					intent.putExtra(keyContent, content);
					System.out.print(content);
					intent.putExtra(keyMyPackage, AppActivity.instance.getPackageName());
					intent.putExtra(keyAccount, userName);
					AppActivity.instance.startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * Counts an app as installed only if it has a launch intent, so a package without a launcher
	 * activity is treated as missing and openApp sends the user to its store page.
	 */
	public static boolean isAppInstalled(String packageName) { 
		return AppActivity.instance.getPackageManager().getLaunchIntentForPackage(packageName) != null;
	} 
	
	/**
	 * Opens the messaging app with the number and body filled in; it does not send the message.
	 * Any failure shows a toast.
	 */
	public static void sendMessage(final String phonenumber, final String msg) {
		AppActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {	
					Intent sendIntent = new Intent(Intent.ACTION_SENDTO,
							Uri.parse("smsto:" + phonenumber));
					sendIntent.putExtra("sms_body", msg);
					AppActivity.instance.startActivity(sendIntent);
				} catch (Exception e) {
					Toast.makeText(AppActivity.instance,
							"Device not support sms!", Toast.LENGTH_LONG)
							.show();
				}
			}
		});

	}
	
	public static void closeGame() {
	
	}
	
	
	public static void sendEmail(final String addr,final String subject,final  String body) {
		AppActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("message/rfc822");
					i.putExtra(Intent.EXTRA_EMAIL, new String[] { addr});
					i.putExtra(Intent.EXTRA_SUBJECT, subject);
					i.putExtra(Intent.EXTRA_TEXT, body);
					AppActivity.instance.startActivity(Intent
							.createChooser(i, "Send Email"));
				} catch (android.content.ActivityNotFoundException app) {
				} catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * Returns the Settings.Secure.ANDROID_ID value.
	 */
	public static String getIMEI() {
		return Settings.Secure.getString(AppActivity.instance
				.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public static void vibrate(long milliseconds)
	{
		Vibrator v = (Vibrator) AppActivity.instance.getSystemService(Context.VIBRATOR_SERVICE);
	      // Does nothing when no vibrator service is returned.
	      if (v != null) {
	          v.vibrate(milliseconds);
	      } 	
	}
	
	public static String getMac() {
		String t = "";
		WifiManager wifiMan = (WifiManager) AppActivity.instance
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		t = wifiInf.getMacAddress();
		// A null address is replaced by a message, so callers always get a non-null string.
		if (t == null) {
			t = "Device don't have mac address or wi-fi is disabled";
		}
		System.out.println("MAC ANDRESS : " + t);
		return t;
	}
	

	public static String getPathStorage() {
		return "";
	}
	
	public static String getOsVersion() {
		// The SDK level as a string, for example "23" on API 23.
		return android.os.Build.VERSION.SDK;
	}
	
	public static String getVersionString() {
		String version = "";
		try {
			PackageInfo pInfo = AppActivity.instance
					.getPackageManager().getPackageInfo(
							AppActivity.instance.getPackageName(),
							0);
			// With versionName "1.2" and versionCode 45 this gives "1.2.45"; if the lookup fails,
			// an empty string is returned.
			version = pInfo.versionName + "." + pInfo.versionCode;
		} catch (Exception e) {
		}

		return version;
	}
	
	public static String getVersionCode() {
		String version = "";
		try {
			// Appending the int to "" gives its decimal text, for example "45"; if the lookup
			// fails, an empty string is returned.
			version += AppActivity.instance
					.getPackageManager().getPackageInfo(
							AppActivity.instance.getPackageName(),
							0).versionCode;
		} catch (Exception e) {
		}

		return version;
	}
	
	/**
	 * Prefixes "v", so "1.2" becomes "v1.2". A failed lookup throws to the caller instead of
	 * returning a fallback.
	 */
	public static String getVersion() throws PackageManager.NameNotFoundException {
		return "v" + AppActivity.instance.getPackageManager().getPackageInfo(AppActivity.instance.getPackageName(), 0).versionName;
				
	}
	
	public static String getTelephoneInfo() {
		try {
			TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(AppActivity.instance);
			boolean isSIM1Ready = telephonyInfo.isSIM1Ready();
			boolean isSIM2Ready = telephonyInfo.isSIM2Ready();

			// When both SIM slots are ready an empty string is returned. Otherwise the network
			// operator code is returned, or an empty string if it is empty or the lookup throws.
			if (isSIM1Ready == true && isSIM2Ready == true) {

				return "";
			} else {
				TelephonyManager tm = (TelephonyManager) AppActivity.instance
						.getSystemService(Context.TELEPHONY_SERVICE);
				String s = tm.getNetworkOperator();
				if (!TextUtils.isEmpty(s))
					return s;
			}
		} catch (Exception e) {
		}

		return "";
	}
	
	public static String getPhoneNumber() {
		try {
			TelephonyManager tMgr = (TelephonyManager) AppActivity.instance
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Returns an empty string when no line number is available or the query throws.
			String s = tMgr.getLine1Number();
			if (!TextUtils.isEmpty(s))
				return s;
		} catch (Exception e) {
		}

		return "";
	}
	
	/**
	 * Same test as isAppInstalled, but it returns false instead of throwing when the lookup fails.
	 */
	public static boolean checkInstallApp(String packageApp) {
		try {
			return AppActivity.instance.getPackageManager().getLaunchIntentForPackage(packageApp) != null;
		} catch (Exception e) {
			return false;
		}
		
	}
	
	public static void sendLogin(String token, String username, String gameID,
			String serverID) {
		GSNTracker.login(token, username, gameID, serverID);
	}
	
	public static void sendLoginZalo(String value, String s1, String s2, String s3) {
		System.out.println("submit        : " + value);
	}
	
	public static void enableGSNLog(String enable) {
		int temp = 0;
		try {
			// Only the string "1" enables logging; any other number or unparsable text leaves temp
			// at 0 and disables it.
			temp = Integer.parseInt(enable);
		} catch (Exception e) {
		}
		GSNTracker.setEnableLog(temp == 1);
	}
	
	public static void logLoadStart() {
		GSNTracker.logLoadStart();
	}
	
	public static void logLoadSuccess(String isSuccess) {
		int temp = 0;
		try {
			// Parsed the same way as enableGSNLog: only "1" counts as success.
			temp = Integer.parseInt(isSuccess);
		} catch (Exception e) {
		}
		GSNTracker.logLoadSuccess(temp == 1);
	}
	
	public static void logUpdateError(String error) {
		GSNTracker.logUpdateError(error);
	}
	
	public static void logJSError(String msg, String file, String line,
			String column) {
		// The tracker takes its arguments as file, line, msg, column, so they are reordered here.
		GSNTracker.logJSError(file, line, msg, column);
	}
	
	public static void logLoadImageFail(String errorMsg) {
		GSNTracker.logImageLoadFail(errorMsg);
	}
	
	public static void logLoginFail(String token, String username, String pid,
			String sid) {
		GSNTracker.logLoginFail(token, username, pid, sid);
	}
	
	public static void paymentZalo(String txID, String zaloMac, long amount) {
	}
	
	/**
	 * Shares msg as plain text through a chooser titled titleChose; a failure is logged and shown
	 * as a toast.
	 */
	public static void sendLink(final String msg, final String titleChose) {
		AppActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_TEXT, msg);
					intent.setType("text/plain");
					AppActivity.instance.startActivity(Intent
							.createChooser(intent, titleChose));
				} catch (Exception e) {
					Log.e("ZPJNI", "sendMessage error :" + e.getMessage());
					Toast.makeText(AppActivity.instance,
							"Device not support sendLink", Toast.LENGTH_LONG)
							.show();
				}
			}
		});

	}
	
	public static String getRefer() {
		return "";
	}
	
	public static void copy2Clipboard(final String strMsg , final String content) {
		AppActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					ClipboardManager clipMan = (ClipboardManager) AppActivity.instance
							.getSystemService(Context.CLIPBOARD_SERVICE);

					// strMsg serves both as the clip label and as the confirmation toast text.
					ClipData clip = ClipData.newPlainText(strMsg, content);
					clipMan.setPrimaryClip(clip);
					Toast toast = Toast.makeText(AppActivity.instance, strMsg,
							Toast.LENGTH_SHORT);
					toast.show();
				} catch (Exception e) {
					Log.e("ZPJNI", "sendMessage error :" + e.getMessage());
					Toast.makeText(AppActivity.instance,
							"Device not support sms", Toast.LENGTH_LONG)
							.show();
				}
			}
		});
	}
}
