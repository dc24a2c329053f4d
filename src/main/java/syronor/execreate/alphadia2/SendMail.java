/*
 * Shows a support dialog whose text comes from a Japanese or English language object, chosen from
 * the device's default locale. Its inquiry button composes an email through an ACTION_SENDTO
 * intent, with a body that lists package, app ID, version, device, OS release and purchase ID. Its
 * FAQ button opens the language's FAQ URL in a browser, and its cancel button only closes the
 * dialog. The constructor and otoiawase both lead to dialog, which runs send or launchBrowser when
 * a button is clicked.
 */
package syronor.execreate.alphadia2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import java.util.Locale;

public class SendMail {

	/**
	 * Constructing an instance only opens the dialog, and the handler argument is passed along but
	 * never read.
	 */
	public SendMail(Handler handler, Context context, String appId, String purchaseId){
		otoiawase(handler, context, appId, purchaseId);
	}

	public static void otoiawase(final Handler handler, final Context context, 
			final String appId, final String purchaseId) {
    	final Language lang;
    	// Only an exact match with ja_JP or bare ja picks Japanese. A locale such as ja_JP with a
    	// variant falls through to English.
    	if(Locale.getDefault().equals(Locale.JAPAN) ||
    			Locale.getDefault().equals(Locale.JAPANESE)){
    		lang = new Japanese();
    	}
    	else{
    		lang = new English();
    	}
    	dialog(context, lang, appId, purchaseId);
	}

    /**
     * Runs only from the inquiry button, so it opens the mail app on a user click.
     */
    private static final void send(Context context, Language lang, String appID, String purchaseID) {
        StringBuffer sb = new StringBuffer();
        // If anything in the body block throws, the exception text is appended to whatever was
        // built so far and the mail is still sent.
        try {
        	sb.append(lang.MAIL_BODY);
            sb.append("Package:" + context.getPackageName() + "\n");
            sb.append("AppID:" + appID + "\n");
            // Stays empty when the package lookup fails, so the body then shows "Version:" with
            // nothing after it.
            String version = "";
            PackageManager packageManager = context.getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
                version = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            sb.append("Version:" + version + "\n");
            sb.append("Device:" + android.os.Build.MODEL + "\n");
            sb.append("OS:" + android.os.Build.VERSION.RELEASE + "\n");
            sb.append("PurchaseID:" + purchaseID + "\n");
            sb.append("\n");
        } catch (Exception e) {
            sb.append(e.toString());
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:support@mail.example"));
        // The subject is the device model in parentheses followed by the app label, e.g.
        // "(X1)Foo". The label is empty if it cannot be looked up.
        intent.putExtra(Intent.EXTRA_SUBJECT, "(" + Build.MODEL + ")"+getApplicationName(context));
        intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        // NEW_TASK lets startActivity work when the context is not an Activity, such as an
        // application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
        context.startActivity(intent); 
    }
    
    public static void dialog(final Context context, final Language lang, 
    		final String appId, final String purchaseId){
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(lang.DIALOG_BODY);
		builder.setPositiveButton(lang.BUTTON_INQUIRY,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						send(context, lang, appId, purchaseId);
					}
				});
		builder.setNeutralButton(lang.BUTTON_FAQ,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						launchBrowser(context, lang);
					}
				});
		builder.setNegativeButton(lang.BUTTON_CANCEL,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		// The dialog is created on the calling thread but shown on the UI thread when an Activity
		// is available, so callers from worker threads can use it.
		final AlertDialog dialog = builder.create();
		if(context instanceof Activity){
			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					dialog.show();
				}
			});
		}
		else{
			dialog.show();
		}
    }

    //ウェブページを開く
    private static final void launchBrowser(Context context, Language lang) {
        // NO_HISTORY keeps the browser activity off the back stack once the user leaves it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(lang.FAQ_URL));
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY); 
        context.startActivity(browserIntent);
    }
    
    /**
     * Returns the app's display label, or an empty string if the package cannot be found.
     */
    public static final String getApplicationName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        String applicationName = "";
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            applicationName = packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return applicationName;
    }
}
