/*
 * Static helpers shared across the app's screens: fragment navigation into the one container
 * ResourceIds.fragmentContainer with a back-stack entry, activity starts and results, keyboard,
 * snackbar and toast messages, text spans and links, bitmap and Base64 conversions, and widget
 * PendingIntents. API and web base URLs come from the region stored in PreferenceStore under
 * CURRENT_REGION, else DEFAULT_REGION, looked up in the DatabaseHelperDashBoardInfo singleton. The
 * SSO methods append a hashed state and an app deep link to a URL, save the state under
 * STATE_VALUE, and then return the URL or open it through callBrowserOrAppByLink. Logout and
 * unlink clear preferences, files, tables and signature images in a fixed order, reading the
 * stored cards before the tables are emptied. Many methods catch and log their own exceptions with
 * Timber, so a failure often shows up as null, "" or nothing happening rather than a thrown error.
 */
package com.utilities;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import app.resources.ColorIds;
import app.resources.ResourceIds;
import app.resources.StringIds;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.telsanor.model.submodel.Device;
import kotlinx.coroutines.CoroutineScope;

import analytics.AnalyticsTracker;
import app.cardissue.CardSuccessResult;
import app.prefs.PreferenceStore;
import app.verify.VerifySuccess;
import model.CountryItem;
import organisation.search.OrganisationResponseEvent;
import signature.SignatureHelper;

import com.seltatec.model.submodel.CardInfoCard;
import com.telsanor.model.submodel.Card;
import com.telsanor.model.submodel.Support;
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo;
import com.quarevex.CardIssueFragment;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.SessionState;
import com.dorbedex.dorbedex.Id123Application;
import com.dorbedex.dorbedex.PassCodeActivity;
import com.dorbedex.dorbedex.SplashScreen;
import com.dorbedex.dorbedex.WelcomeAddIdCard;
import com.login.OneTapSignInManager;
import com.notification.model.Notification;
import com.zenmedex.model.OrgCard;
import com.zenmedex.model.Organization;
import com.zalvenor.model.Domains;
import com.zalvenor.model.Region;
import com.utilities.imageloader.cache.ImageLoader;
import com.obrora.WidgetsService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

@SuppressWarnings({"WeakerAccess"})
public class Utils {
    // Joins the expression of regex1 and the expression of regex2 as two alternatives, the second
    // inside an atomic group so the engine does not backtrack into it once it has matched. One
    // branch takes '+'-prefixed international numbers with an optional extension suffix; the other
    // adds a ten-digit form with an optional leading +1 and area-code and exchange digits that
    // start with 2 to 9.
    public static final String combinedRegex = "(?:^\\+(?:\\d{1,3}\\s?)?(?:\\(\\d+\\)\\s?)?(?:\\d{1,5}[-\\s]?)*\\d{1,10}(?:ext\\d{1,5}|EXT\\d{1,5}|Ext\\d{1,5}|extension\\d{1,5}|#\\d{1,5}| Ext \\d{1,5}| ext \\d{1,5}| ext\\d{1,5}| #\\d{1,5}| extension\\d{1,5}| EXT\\d{1,5}| Ext\\d{1,5})?$)|(?>^(?!\\(\\d{10}\\)\\s*|\\d{10})(?=^(?:\\+?1\\s*(?:[.-]\\s*)?)?(?!.*\\(.*|.*\\).*)(?:[2-9]1[02-9]|[2-9][02-8]1|[2-9][02-8][02-9])|.*([2-9]1[02-9]|[2-9][02-8]1|[2-9][02-8][02-9]).*)(?:\\+?1\\s*(?:[.-]\\s*)?)?\\(?([2-9]1[02-9]|[2-9][02-8]1|[2-9][02-8][02-9])\\)?\\s*(?:[.-]\\s*)?([2-9]1[02-9]|[2-9][02-9]1|[2-9][02-9]{2})\\s*(?:[.-]\\s*)?([0-9]{4})(?:\\s*(?:#|x\\.?|ext\\.?|extension\\.?|Ext)\\s*(\\d{1,15}))?|^\\+(?:\\d{1,3}\\s?)?(?:\\(\\d+\\)\\s?)?(?:\\d{1,5}[-\\s]?)*\\d{1,10}(?:ext\\d{1,5}|Ext\\d{1,5}|x\\d{1,5}| ext\\d{1,5}| Ext\\d{1,5})?$)";
    // Matches only a whole string that starts with '+': an optional 1–3 digit country code,
    // optional digits in brackets, digit groups of up to five split by a dash or space, a final
    // 1–10 digit group, then at most one extension suffix from the listed spellings such as
    // "ext12" or " #12".
    public static final String regex1 = "^\\+(?:\\d{1,3}\\s?)?(?:\\(\\d+\\)\\s?)?(?:\\d{1,5}[-\\s]?)*\\d{1,10}(?:ext\\d{1,5}|EXT\\d{1,5}|Ext\\d{1,5}|extension\\d{1,5}|#\\d{1,5}| Ext \\d{1,5}| ext \\d{1,5}| ext\\d{1,5}| #\\d{1,5}| extension\\d{1,5}| EXT\\d{1,5}| Ext\\d{1,5})?$";
    // Two top-level alternatives: a ten-digit number with optional +1, optional brackets around
    // the area code and '.', '-' or space separators, plus an optional extension of up to 15
    // digits; or the '+' international form with a shorter list of extension spellings. The
    // negative lookahead at the start of the first alternative rejects text that begins with ten
    // bare digits or ten digits in brackets.
    public static final String regex2 = "^(?!\\(\\d{10}\\)\\s*|\\d{10})(?=^(?:\\+?1\\s*(?:[.-]\\s*)?)?(?!.*\\(.*|.*\\).*)(?:[2-9]1[02-9]|[2-9][02-8]1|[2-9][02-8][02-9])|.*([2-9]1[02-9]|[2-9][02-8]1|[2-9][02-8][02-9]).*)(?:\\+?1\\s*(?:[.-]\\s*)?)?\\(?([2-9]1[02-9]|[2-9][02-8]1|[2-9][02-8][02-9])\\)?\\s*(?:[.-]\\s*)?([2-9]1[02-9]|[2-9][02-9]1|[2-9][02-9]{2})\\s*(?:[.-]\\s*)?([0-9]{4})(?:\\s*(?:#|x\\.?|ext\\.?|extension\\.?|Ext)\\s*(\\d{1,15}))?|^\\+(?:\\d{1,3}\\s?)?(?:\\(\\d+\\)\\s?)?(?:\\d{1,5}[-\\s]?)*\\d{1,10}(?:ext\\d{1,5}|Ext\\d{1,5}|x\\d{1,5}| ext\\d{1,5}| Ext\\d{1,5})?$";
    public static Boolean configChanged = false;
    public static Boolean themeChanged = false;
    public static int currentTheme = Configuration.UI_MODE_NIGHT_NO;
    private static final SecureRandom RANDOM = new SecureRandom();
    public static final Double[] latLong = new Double[2];
    // Compiled once at class load from the same expression text as combinedRegex, so setPhoneLink
    // does not recompile it on every call when it hands it to Linkify.
    public static final Pattern PHONE_PATTERN = Pattern.compile("(?:^\\+(?:\\d{1,3}\\s?)?(?:\\(\\d+\\)\\s?)?(?:\\d{1,5}[-\\s]?)*\\d{1,10}(?:ext\\d{1,5}|EXT\\d{1,5}|Ext\\d{1,5}|extension\\d{1,5}|#\\d{1,5}| Ext \\d{1,5}| ext \\d{1,5}| ext\\d{1,5}| #\\d{1,5}| extension\\d{1,5}| EXT\\d{1,5}| Ext\\d{1,5})?$)|(?>^(?!\\(\\d{10}\\)\\s*|\\d{10})(?=^(?:\\+?1\\s*(?:[.-]\\s*)?)?(?!.*\\(.*|.*\\).*)(?:[2-9]1[02-9]|[2-9][02-8]1|[2-9][02-8][02-9])|.*([2-9]1[02-9]|[2-9][02-8]1|[2-9][02-8][02-9]).*)(?:\\+?1\\s*(?:[.-]\\s*)?)?\\(?([2-9]1[02-9]|[2-9][02-8]1|[2-9][02-8][02-9])\\)?\\s*(?:[.-]\\s*)?([2-9]1[02-9]|[2-9][02-9]1|[2-9][02-9]{2})\\s*(?:[.-]\\s*)?([0-9]{4})(?:\\s*(?:#|x\\.?|ext\\.?|extension\\.?|Ext)\\s*(\\d{1,15}))?|^\\+(?:\\d{1,3}\\s?)?(?:\\(\\d+\\)\\s?)?(?:\\d{1,5}[-\\s]?)*\\d{1,10}(?:ext\\d{1,5}|Ext\\d{1,5}|x\\d{1,5}| ext\\d{1,5}| Ext\\d{1,5})?$)");

    // The asset's whole text is passed to loadUrl as the URL, so the content of that asset decides
    // what the WebView loads or runs on the current page.
    private static void addOverlayScriptToWebPage(final Context context, final WebView mWebView) {
        mWebView.loadUrl(loadAssetTextAsString(context, "WebviewCardScriptForDisableClick.txt"));
    }

    // Attaches the stored EMAIL_ID and DEFAULT_REGION values to later crash reports under the keys
    // "A" and "B". Any exception, for example from reading preferences, is swallowed so the caller
    // continues normally.
    public static void addCustomKeyToFirebaseCrashlytics(Context context, PreferenceStore spinn) {
        try {
            FirebaseCrashlytics f = FirebaseCrashlytics.getInstance();
            f.setCustomKey("A", spinn.getString(context, "EMAIL_ID"));
            f.setCustomKey("B", spinn.getString(context, "DEFAULT_REGION"));
        } catch (Exception ignored) {
        }
    }

    // Builds the card-activation SSO URL: the given URL, then "&state=" with a fresh hash from
    // createStateForDeeplink, then "&dl=" with the app scheme and the activate path. The state is
    // cut back out of the built string and saved as STATE_VALUE. Returns the URL, or null if
    // building it throws before the assignment.
    public static String activateCardSSOByDeeplink(Context mContext, String sSSOUrl, PreferenceStore spinn) {
        String activateSSOUrl = null;
        try {
            activateSSOUrl = sSSOUrl + "&state=" + createStateForDeeplink() + "&dl=" + mContext.getResources().getString(StringIds.appScheme) + "://sso/card/activate";
            String mStateBundleValue = activateSSOUrl.split("&state=")[1];
            mStateBundleValue = mStateBundleValue.split("&dl=")[0];
            spinn.putString(mContext, "STATE_VALUE", mStateBundleValue);
        } catch (Exception e) {
            Timber.d(e);
        }

        return activateSSOUrl;
    }

    // Opens a URL in whichever app or browser claims it, and if that fails, opens a store listing
    // chosen from words in the URL. Nothing is returned; every failure is only logged.
    public static void callBrowserOrAppByLink(Context mContext, String mUrl) {
        try {
            // A context that is not an Activity throws here, and the outer catch only logs it, so
            // nothing opens.
            Activity activity = (Activity) mContext;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Timber.tag("TAG").d("mUrl: %s", mUrl);
            if (activity != null)
                try {
                    // Starting the activity throws when no app can handle the URL; that failure
                    // falls into the store-listing branch below.
                    intent.setData(Uri.parse(mUrl));
                    activity.startActivity(intent);

                } catch (Exception e) {
                    // The first matching substring picks the listing, so the order matters: a URL
                    // containing both "alumniid" and "id123" opens the alumni listing. A URL
                    // matching none gets the same listing as "id123".
                    if (mUrl.contains("athleteid")) {
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.athlete"));
                        activity.startActivity(intent);
                    } else if (mUrl.contains("alumniid")) {
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.alumni"));
                        activity.startActivity(intent);
                    } else if (mUrl.contains("hoaid")) {
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.hoa"));
                        activity.startActivity(intent);
                    } else if (mUrl.contains("residentid")) {
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.resident"));
                        activity.startActivity(intent);
                    } else if (mUrl.contains("responderid")) {
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.responder"));
                        activity.startActivity(intent);
                    } else if (mUrl.contains("unionid")) {
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.union"));
                        activity.startActivity(intent);
                    } else if (mUrl.contains("professionalid")) {
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.professional"));
                        activity.startActivity(intent);
                    } else if (mUrl.contains("id123")) {
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.wallet"));
                        activity.startActivity(intent);
                    } else {
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.wallet"));
                        activity.startActivity(intent);
                    }
                }
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    // Hands a URL from a web page to any app that claims it; when none does, the error snackbar
    // reads "App not found". activity must be an Activity with a content view for that message to
    // show.
    public static void callDeepLinkFromWebView(Activity activity, String sUrl) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(sUrl));
            activity.startActivity(intent);
        } catch (Exception e) {
            Timber.d(e);
            showMessage("App not found", activity, true);
        }
    }

    // Opens a chooser listing every app that answers a mailto: link, so the user picks one to read
    // mail rather than compose. Any failure shows the no-email-app error snackbar.
    public static void callEmailApplications(Context mContext) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"));
            PackageManager pm = mContext.getPackageManager();
            List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
            // With at least one handler, the first one's launch intent becomes the chooser's main
            // target and the others are added as labelled extra choices, so each handler appears
            // once.
            if (!resInfo.isEmpty()) {
                Intent mailIntent = pm.getLaunchIntentForPackage(resInfo.get(0).activityInfo.packageName);
                mailIntent = Intent.createChooser(mailIntent, "");
                List<LabeledIntent> intentList = new ArrayList<>();

                // Starts at index 1 because entry 0 is already the chooser's base intent.
                for (int i = 1; i < resInfo.size(); i++) {
                    // Extract the label and repackage it in a LabeledIntent
                    ResolveInfo ri2 = resInfo.get(i);
                    String packageName = ri2.activityInfo.packageName;
                    Intent intentEmail = pm.getLaunchIntentForPackage(packageName);
                    intentList.add(new LabeledIntent(intentEmail, packageName, ri2.loadLabel(pm), ri2.icon));
                }

                mailIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new LabeledIntent[intentList.size()]));
                mContext.startActivity(mailIntent);
            } else {
                // No app answers mailto:, so the web mail page opens in a browser instead.
                openGmailBrowser(mContext);
            }
        } catch (Exception exception) {
            Timber.d(exception);
            showMessage(mContext.getResources().getString(StringIds.noEmailAppFound), mContext, true);
        }
    }

    // Replaces the content of the shared fragment container with mFragment and records the step on
    // the back stack under mName, so Back returns to the previous screen. Arguments are set only
    // when bundle is non-null; with a null bundle the fragment opens without the support data, the
    // feedback URL or the contact list.
    public static void callFragmentForSupportBundle(Fragment mFragment, FragmentActivity mActivity, Bundle bundle, Support mSupportListItems, String mIsInstitutionOrganizationOrUnion, String mCardFeedBackUrl, String mName, ArrayList<Support> contactList) {
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (bundle != null) {
            // Set single object
            if (mSupportListItems != null) {
                bundle.putParcelable("SUPPORT_MODEL", mSupportListItems);
            }
            bundle.putString("INSTITUTION_NAME", mIsInstitutionOrganizationOrUnion);
            bundle.putString("CARD_FEED_BACK_URL", mCardFeedBackUrl);
            // Set list of objects
            bundle.putParcelableArrayList("CONTACT_MODEL", contactList);
            mFragment.setArguments(bundle);
        }
        transaction.addToBackStack(mName);
        transaction.replace(ResourceIds.fragmentContainer, mFragment);
        transaction.commit();
    }

    // Replaces the container with fragment, passing hashMap and adding a back-stack entry named
    // name; bundle must be non-null because it is written without a check. The isTrue flag only
    // decides whether pending transactions are flushed around building this one.
    public static void callFragmentWithHashMapPassData(Fragment fragment, FragmentActivity activity, String name, Bundle bundle, HashMap<String, String> hashMap, boolean isTrue) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction;
        if (isTrue) {
            // Announcing the screen name and sending a window-state event lets screen readers
            // report the navigation.
            activity.getWindow().getDecorView().announceForAccessibility(name);
            activity.getWindow().getDecorView().sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            transaction = fragmentManager.beginTransaction();
            // The map is stored as Serializable under HASH_MAP_KEY, so the receiving fragment has
            // to read it back with that key and cast it.
            bundle.putSerializable("HASH_MAP_KEY", hashMap);
            fragment.setArguments(bundle);
            transaction.addToBackStack(name);
            transaction.replace(ResourceIds.fragmentContainer, fragment);
            transaction.commit();
        } else {
            activity.getWindow().getDecorView().announceForAccessibility(name);
            activity.getWindow().getDecorView().sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            transaction = fragmentManager.beginTransaction();
            // This branch runs any transactions already queued on the manager, before and again
            // after building this one, so earlier queued navigation completes before this replace
            // is committed.
            fragmentManager.executePendingTransactions();
            bundle.putSerializable("HASH_MAP_KEY", hashMap);
            fragment.setArguments(bundle);
            transaction.addToBackStack(name);
            transaction.replace(ResourceIds.fragmentContainer, fragment);
            fragmentManager.executePendingTransactions();
            transaction.commit();
        }
    }

    // Same replace-and-back-stack navigation as the shorter overload, adding three caller-chosen
    // string pairs; bundle must be non-null because it is written without a check.
    public static void callFragmentWithPassData(Fragment fragment, FragmentActivity activity, String name, Bundle bundle, String mKey, String mData, String mMobileNumberKey, String mMobileNumber, String countryKey, String mCountry) {
        activity.getWindow().getDecorView().announceForAccessibility(name);
        activity.getWindow().getDecorView().sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        bundle.putString(mKey, mData);
        bundle.putString(mMobileNumberKey, mMobileNumber);
        bundle.putString(countryKey, mCountry);
        fragment.setArguments(bundle);
        transaction.addToBackStack(name);
        transaction.replace(ResourceIds.fragmentContainer, fragment);
        transaction.commit();
    }

    // Puts one string under mKey, then replaces the container and adds a back-stack entry named
    // name, after announcing name for accessibility.
    public static void callFragmentWithPassData(Fragment fragment, FragmentActivity activity, String name, Bundle bundle, String mKey, String mData) {
        activity.getWindow().getDecorView().announceForAccessibility(name);
        activity.getWindow().getDecorView().sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        bundle.putString(mKey, mData);
        fragment.setArguments(bundle);
        transaction.addToBackStack(name);
        transaction.replace(ResourceIds.fragmentContainer, fragment);
        transaction.commit();
    }

    // Adds rather than replaces, so the previous fragment stays underneath. The fragment's class
    // name is its tag, and the add is skipped while a fragment with that tag is visible, which
    // stops quick repeated taps from stacking copies. commitAllowingStateLoss lets the commit run
    // after the activity has saved its state, at the cost of that step not being restored.
    public static void callFragmentWithoutBundle(Fragment mFragment, FragmentActivity mActivity, String name) {
        if (mActivity != null && mFragment != null) {
            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
            String tag = mFragment.getClass().getName();
            Fragment previousFragment = fragmentManager.findFragmentByTag(tag);
            if (previousFragment == null || !previousFragment.isVisible()) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(ResourceIds.fragmentContainer, mFragment, tag);
                transaction.addToBackStack(name);
                transaction.commitAllowingStateLoss();
            }
        }
    }

    // Launches the mail app whose package is checked below when it is installed and has a launcher
    // intent; when it is missing or has none, the web mail page opens in a browser. A null context
    // does nothing.
    public static void callGmailApplication(Context context) {
        if (context != null) {
            if (isAppInstalled(context, "com.google.android.gm")) // ==> the package name for Gmail
            {
                try {
                    // To get the current main launcher intent for that app and fire it:
                    Intent mIntent = context.getPackageManager().getLaunchIntentForPackage("com.google.android.gm");
                    if (mIntent != null) {
                        context.startActivity(mIntent);
                    } else {
                        openGmailBrowser(context);
                    }
                } catch (Exception e) {
                    Timber.d(e);
                    showMessage(context.getResources().getString(StringIds.gmailLaunchFailed), context, true);
                }
            } else {
                openGmailBrowser(context);
            }
        }
    }

    // Launches the named mail app only when it is installed and has a launcher intent; unlike
    // callGmailApplication there is no browser fallback, so otherwise nothing happens.
    public static void callOutLookApplication(Context context) {
        if (isAppInstalled(context, "com.microsoft.office.outlook")) // ==> the package name for Outlook
        {
            try {
                // To get the current main launcher intent for that app and fire it:
                Intent mIntent = context.getPackageManager().getLaunchIntentForPackage("com.microsoft.office.outlook");
                if (mIntent != null) {
                    context.startActivity(mIntent);
                }
            } catch (Exception exception) {
                Timber.d(exception);
            }
        }
    }

    // Opens the passcode screen with a request code that tells the caller's onActivityResult which
    // case applies: 19 from settings while a lock is set, 15 outside settings while locked (with
    // the disable-PIN extra), and 17 when no lock is set. context must be an Activity.
    public static void callPassCodeActivity(Context context, boolean mIsSetting, PreferenceStore spinn) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(context, PassCodeActivity.class);
        if (spinn.getString(activity, "KEY_IS_LOCKED").equalsIgnoreCase("IS_LOCKED")) {
            int requste = mIsSetting ? 19 : 15;
            if (!mIsSetting) {
                intent.putExtra("FROM_SETTING_INTENT_TO_DISABLE_PIN", true);
            }
            activity.startActivityForResult(intent, requste);
        } else {
            activity.startActivityForResult(intent, 17);
        }
    }

    // Uppercases the first letter at the start and after each whitespace character, leaving every
    // other character as given: "ab cd" becomes "Ab Cd", while "ab-cd" becomes "Ab-cd" because
    // only whitespace resets the flag. Null and empty input come back unchanged.
    public static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;

        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            // Non-letters such as digits do not clear the flag, so in "3rd" the letter r is the
            // one raised, giving "3Rd".
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }

    // Raises only the first character and only when it is a letter: "hello world" becomes "Hello
    // world", while " hello" with a leading space is returned unchanged.
    public static String capitalizeFirstLetter(String str) {
        if (str == null || str.isEmpty()) {
            return str; // Return the input string as is if it's null or empty
        } else {
            char firstLetter = str.charAt(0);
            if (Character.isLetter(firstLetter)) {
                return Character.toUpperCase(firstLetter) + str.substring(1);
            } else {
                return str; // Return the input string as is if it doesn't start with a letter
            }
        }
    }

    // ORing keeps the view's existing system UI flags while adding the light-status-bar flag,
    // which draws dark status icons that stay visible on a light color.
    public static void changeWindowBarColor(View view, Activity ACTIVITY, int color) {
        // set the light status bar flag
        view.setSystemUiVisibility(view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        ACTIVITY.getWindow().setStatusBarColor(color);
    }

    public static void changeWindowStatusBarColor(Activity activity, int color) {
        // below line give capability to draw system background
        // also change the color of status bar
        Window window = activity.getWindow();
        // Without this flag the window does not draw the status bar background itself, and
        // setStatusBarColor has no visible effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    // Touching the crash reporter's singleton makes sure it is created; the instance it returns is
    // not kept.
    public static void checkCrashTracker() {
        FirebaseCrashlytics.getInstance();
    }

    // True when at least one digit occurs anywhere in s; the pattern is compiled on each call, and
    // a null string throws.
    public static boolean containsNumber(String s) {
        Pattern pattern = Pattern.compile("\\d+");
        Matcher matcher = pattern.matcher(s);
        return matcher.find();
    }

    // Serialises the list through Gson's tree model, turning each element into a JSON value from
    // its fields; a null list gives an empty array instead of failing.
    public static JsonArray convertArrayListIntoJsonArray(ArrayList<?> arrayList) {
        if (arrayList == null) {
            return new JsonArray();
        }
        Gson gson = new GsonBuilder().create();
        JsonElement jsonElement = gson.toJsonTree(arrayList);
        return jsonElement.getAsJsonArray();
    }

    // Decodes Base64 text into bytes and then into a Bitmap. Null or empty text, malformed Base64
    // (Base64.decode throws on it) and bytes that are not an image (BitmapFactory returns null)
    // all end as null.
    public static Bitmap convertBase64ToBitmap(String base64Image) {
        if (base64Image == null || base64Image.isEmpty()) {
            Timber.d("Base64 string is null or empty");
            return null; // Return null if the input string is invalid
        }
        try {
            byte[] imageBytes = Base64.decode(base64Image, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        } catch (Exception e) {
            Timber.d(e, "Error converting Base64 to Bitmap");

            return null;
        }
    }

    // Encodes as JPEG at quality 50, trading detail for a shorter string; any transparency is lost
    // because JPEG has no alpha. Base64.DEFAULT wraps the text, so the result contains newline
    // characters every 76 output characters and at the end.
    public static String convertBitmapToBase64(Bitmap bmp) {
        if (bmp == null) {
            Timber.d("Bitmap image is null");
            return null;
        }
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            return Base64.encodeToString(byteArray, Base64.DEFAULT);
        } catch (Exception e) {
            Timber.d(e, "Error converting bitmap to Base64");
            return null;
        }
    }

    // Fetches the URL synchronously on the calling thread and decodes the stream; the
    // try-with-resources closes the stream even when decoding fails. Any error, including the
    // exception Android raises for network use on the main thread, is logged and gives null, as
    // does data BitmapFactory cannot decode.
    public static Bitmap convertImageUrlToBitmap(String imageUrl) {
        try {
            URL url = new URL(imageUrl);
            URLConnection connection = url.openConnection();
            try (InputStream inputStream = connection.getInputStream()) {
                return BitmapFactory.decodeStream(inputStream);
            }
        } catch (Exception e) {
            Timber.d(e);
        }
        return null;
    }

    // Encodes the UTF-8 bytes with DEFAULT flags, so the result ends in a newline: "hi" becomes
    // "aGk=" followed by '\n'. A null string is caught and gives "".
    public static String convertStringToBase64(String str) {
        String base64 = "";
        try {
            base64 = Base64.encodeToString(str.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        } catch (Exception e) {
            Timber.d(e);
        }
        return base64;
    }

    // Parses text in the given pattern ending in a numeric zone offset such as "+0530", using the
    // default locale, and returns epoch milliseconds. Unparseable text gives 0; a null string is
    // not caught here because parse then throws NullPointerException rather than ParseException.
    public static long convertStringToTimestampMillis(String mString) {
        long timestamp = 0;
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

        try {
            Date date = sdf.parse(mString);
            if (date != null) {
                long millis = date.getTime();
                return millis;
            }
        } catch (ParseException e) {
            Timber.d(e);
        }
        return timestamp;
    }

    // Gives a fresh, empty signature folder under the app's files directory: any existing folder
    // and its contents are deleted first, then it is created again. The path is returned whether
    // or not creation succeeded; null only for a null context.
    public static String createFolder(Context context) {
        if (context == null) {
            Timber.d("Context is null. Cannot create folder.");
            return null;
        }

        File filesDir = context.getFilesDir();
        File signatureDir = new File(filesDir, context.getResources().getString(StringIds.signatureFolderName));

        try {
            // Attempt to delete the folder and its contents if it exists
            deleteRecursive(signatureDir);
        } catch (Exception e) {
            Timber.d(e);
        }

        // After deleteRecursive the folder is normally gone, so this create step runs on almost
        // every call.
        if (!signatureDir.exists()) {
            try {
                createFolderIfNotExists(signatureDir.getAbsolutePath());
            } catch (Exception e) {
                Timber.d(e);
            }
        }

        return signatureDir.getAbsolutePath();
    }

    // mkdirs also creates any missing parent folders; its boolean result is not checked, so the
    // returned File may not exist.
    private static File createFolderIfNotExists(String folderPath) {
        File folder = new File(folderPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    // Produces the SSO state value: SHA-256 over the current timestamp text followed by this
    // device's id, as 64 lowercase hex characters, so the value changes as the timestamp changes.
    // Any failure, including a missing application instance, gives "".
    public static String createStateForDeeplink() {
        try {
            DateFormats dateFormats = new DateFormats();
            String sCurrentTimestamp = dateFormats.currentTimestamp();
            DeviceID deviceUUID = new DeviceID();
            Context context = Id123Application.Companion.getInstance().getApplicationContext();
            String mDeviceToken = deviceUUID.getDeviceId(Objects.requireNonNull(context));
            return sha256ConvertString(sCurrentTimestamp + mDeviceToken);
        } catch (Exception e) {
            Timber.d(e);
        }
        return "";
    }

    // Integer division drops the sub-second part: 12,345 ms becomes 12 s.
    public static long currentTimeInSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    // Changes only what accessibility services read for the view; its visible text is untouched.
    // super fills the node first and the description is overwritten afterwards, so the other node
    // properties keep the values the platform set.
    public static void delegateAccessibility(View mView, String mContentDescription) {
        try {
            ViewCompat.setAccessibilityDelegate(mView, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setContentDescription(mContentDescription);
                }
            });
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    // Empties the twelve listed tables through the single-argument delete of the shared helper;
    // tables missing from this list keep their rows after logout or unlink.
    private static void deleteAllDatabaseTables(Context context) {
        DatabaseHelperDashBoardInfo dbHandler = DatabaseHelperDashBoardInfo.getInstance(context.getApplicationContext());
        Timber.d("Deleting all database tables");

        String[] tableNames = {
                "iDeeDashboardUserInfo",
                "iDeeSSODetails",
                "iDeeDashboardCardInfo",
                "iDeeDashboardDeviceInfo",
                "iDeeRegion",
                "iDeeDashboardNotificationInfo",
                "iDeeDashboardLanleRiaInfo",
                "iDeeDashboardBarCodeImageCache",
                "iDeeDashboardCardFieldsJsonInfo",
                "iDeeDashboardCardImageLogoCache",
                "iDeeDashboardCardImageRectangleLogoCache",
                "tb_access_control"
        };

        for (String tableName : tableNames) {
            dbHandler.deleteRecordFromTable(tableName);
        }
    }

    // Deletes the cache directory recursively, the directory itself included; an exception is
    // logged as an error, and a missing directory only produces a warning.
    public static void deleteCache(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir != null && cacheDir.exists()) {
            try {
                deleteDir(cacheDir);
                Timber.i("Cache successfully deleted.");
            } catch (Exception e) {
                Timber.e(e, "Failed to delete cache.");
            }
        } else {
            Timber.w("Cache directory does not exist.");
        }
    }

    // Depth-first delete that stops at the first child it cannot remove and returns false, leaving
    // the remaining entries; a directory is deleted only after all its children. A path that is
    // neither a file nor a directory, for example one that no longer exists, gives false.
    private static boolean deleteDir(File dir) {
        if (dir == null) {
            return false;
        }

        if (dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (String child : children) {
                    boolean success = deleteDir(new File(dir, child));
                    if (!success) {
                        Timber.w("Failed to delete: " + child);
                        return false;
                    }
                }
            }
            return dir.delete();
        } else if (dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    // Removes the whole internal files directory, including signature images and the saved
    // Image.jpg, through deleteRecursive, which keeps going past single failures.
    public static void deleteFolder(Activity activity) {
        try {
            String path = activity.getFilesDir().getAbsolutePath();
            File directory = new File(path);
            deleteRecursive(directory);
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    // Unlike deleteDir it does not stop early: every child is attempted, each result is only
    // logged, and the directory's own delete then fails if anything inside remained.
    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null) {
            Timber.d("File or directory is null. Cannot delete.");
            return;
        }

        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }

        if (fileOrDirectory.delete()) {
            Timber.d("Deleted: " + fileOrDirectory.getAbsolutePath());
        } else {
            Timber.d("Failed to delete: " + fileOrDirectory.getAbsolutePath());
        }
    }

    // Deletes the stored signature through the helper only when one exists; errors are logged and
    // do not reach the logout flow that calls this.
    private static void deleteSignature(Context context, SignatureHelper signatureHelper) {
        try {
            // Check if the signature exists before attempting to delete it
            if (signatureHelper.hasSignature(context)) {
                signatureHelper.delete(context);
            }
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    // Appends every part of mTxtToColor to txt in order and styles only the part at index: it is
    // wrapped in a colored bold font tag, parsed as HTML, then bold and underline spans cover its
    // whole length. With ["Read ", "terms", " now"] and index 1, only "terms" is colored, bold and
    // underlined. Existing text in txt stays in front.
    public static TextView doubleColorText(TextView txt, int index, String mTxtToColor[], String mColor) {
        String coloredText = Utils.getColoredSpanned(mTxtToColor[index], mColor);
        int flag = 0;
        SpannableString spannableString = new SpannableString(Html.fromHtml(coloredText));
        StyleSpan iss = new StyleSpan(android.graphics.Typeface.BOLD);
        spannableString.setSpan(iss, 0, spannableString.length(), flag);

        UnderlineSpan underlineSpan = new UnderlineSpan();
        spannableString.setSpan(underlineSpan, 0, spannableString.length(), flag);
        for (int i = 0; i < mTxtToColor.length; i++) {
            if (index == i) {
                txt.append(spannableString);
            } else {
                txt.append(mTxtToColor[i]);
            }
        }
        return txt;
    }

    // Appends text in a fixed red color, bold from the font tag, after whatever txt already shows.
    public static void doubleColorText(String text, TextView txt) {
        String coloredText = Utils.getColoredSpanned(text, "#CD1414");
        SpannableString spannableString = new SpannableString(Html.fromHtml(coloredText));
        spannableString.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), 0, spannableString.length(), 0);
        txt.append(spannableString);
    }

    public static boolean emailValidator(Context mContext, String email) {
        Pattern pattern;
        Matcher matcher;
        final String EMAIL_PATTERN = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1," +
                "256}[\\@]{1}[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                "([\\.]{1}[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+";

        pattern = Pattern.compile(EMAIL_PATTERN);

        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    // Wraps the title in a TypefaceSpan whose family name is the given string; appending "" turns
    // a null title into the text "null" rather than throwing.
    public static SpannableString fontForTitle(String title) {
        SpannableString s = new SpannableString(title + "");
        s.setSpan(new TypefaceSpan("Roboto-Regular.ttf"), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    // Launches the image picker over external media; resultCode is passed as the request code, and
    // the chosen image's Uri arrives in the caller's onActivityResult under that code.
    public static void galleryOpen(Context mContext, int resultCode) {
        try {
            Activity activity = (Activity) mContext;
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            activity.startActivityForResult(intent, resultCode);
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    // Returns every account email stored in the user table through the given helper.
    public static ArrayList<String> getAppEmailIdFromUserTable(DatabaseHelperDashBoardInfo databaseHelperDashBoardInfo) {
        return databaseHelperDashBoardInfo.getAllEmailList();
    }

    public static String getBaseInfoUrl() {
        try {
            Context context = Id123Application.Companion.getInstance().getApplicationContext();
            PreferenceStore spinn = new PreferenceStore();
            String mDomain = "https://d2c.cardwallet.example";
            if (spinn.containsKey("CURRENT_REGION", context)) {
                Region vRegionList = DatabaseHelperDashBoardInfo.getInstance(context.getApplicationContext()).getRegion(spinn.getString(context, "CURRENT_REGION"));
                mDomain = "https://" + Objects.requireNonNull(vRegionList.getDomains()).getWeb();
            } else if (spinn.containsKey("DEFAULT_REGION", context)) {
                Region vRegionList = DatabaseHelperDashBoardInfo.getInstance(context.getApplicationContext()).getRegion(spinn.getString(context, "DEFAULT_REGION"));
                mDomain = "https://" + Objects.requireNonNull(vRegionList.getDomains()).getWeb();
            }
            return mDomain;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getBaseUrl(Context context) {
        PreferenceStore spinn = new PreferenceStore();
        DatabaseHelperDashBoardInfo databaseHelperDashBoardInfo = DatabaseHelperDashBoardInfo.getInstance(context.getApplicationContext());

        try {
            String currentRegion = spinn.getString(context, "CURRENT_REGION");

            // Step 1: Check for CURRENT_REGION and use API domain if available and valid
            if (spinn.containsKey("CURRENT_REGION", context) && currentRegion != null && !currentRegion.isEmpty()) {
                Region region = databaseHelperDashBoardInfo.getRegion(currentRegion);
                Timber.tag("getBaseUrl").d("Current Region: %s", currentRegion);

                if (region != null && region.getDomains() != null && region.getDomains().getApi() != null && !region.getDomains().getApi().isEmpty()) {
                    Timber.tag("getBaseUrl").d("Using CURRENT_REGION: %s", currentRegion);
                    return buildBaseUrl(region);
                } else {
                    Timber.tag("getBaseUrl").d("Invalid CURRENT_REGION: %s", currentRegion);
                    // Remove invalid CURRENT_REGION and proceed to DEFAULT_REGION
                    spinn.remove(context, "CURRENT_REGION");
                }
            }

            // Step 2: Fallback to DEFAULT_REGION and use API domain if available
            String defaultRegion = spinn.getString(context, "DEFAULT_REGION");
            Timber.tag("getBaseUrl").d("Default Region: %s", defaultRegion);

            if (defaultRegion != null && !defaultRegion.isEmpty()) {
                Region region = databaseHelperDashBoardInfo.getRegion(defaultRegion);

                if (region != null && region.getDomains() != null && region.getDomains().getApi() != null && !region.getDomains().getApi().isEmpty()) {
                    return buildBaseUrl(region);
                }
            }

            // Step 3: Use default "api" URL if both CURRENT_REGION and DEFAULT_REGION are invalid
            String defaultApiUrl = "https://api.cardwallet.example/api/app/idee/";
            Timber.tag("getBaseUrl").d("Using default API base URL: %s", defaultApiUrl);
            return defaultApiUrl;
        } catch (Exception e) {
            Timber.tag("getBaseUrl").e(e, "Error occurred while getting the base URL");
            return "";
        }
    }

    // Builds the API base for one given region without reading or changing preferences. Any
    // failure, such as no stored region, null domains or a null context, falls back to the
    // built-in API URL rather than "".
    public static String getBaseUrl(Context context, String regionCode) {
        try {
            Domains domains = DatabaseHelperDashBoardInfo.getInstance(context.getApplicationContext()).getRegion(regionCode).getDomains();
            Objects.requireNonNull(domains);
            return "https://" + domains.getApi() + "/api/app/idee/";
        } catch (Exception e) {
            Timber.d(e);
            return "https://api.cardwallet.example/api/app/idee/";
        }
    }

    // Helper method to build the API URL
    private static String buildBaseUrl(Region region) {
        String mDomain = region.getDomains().getApi();
        mDomain = "https://" + mDomain + "/api/app/idee/";
        return mDomain;
    }

    // Encodes as PNG, which is lossless so the quality argument 0 has no effect, then hands the
    // bytes to largerByteCompress to shrink them under its size limit. A null bitmap gives null.
    public static byte[] getBytes(Bitmap bitmap) {
        byte[] byteArray = null;
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
        byte[] bytes = stream.toByteArray();
        byteArray = largerByteCompress(bytes);
        return byteArray;
    }

    public static ArrayList<Card> getCardArrayListRemoveDuplicateCard(ArrayList<Card> arrayList) {
        ArrayList<Card> newList;
        // Two cards count as duplicates only when both ids are non-null and equal ignoring case.
        // The set orders the ids to find repeats, while the list keeps the first card of each id
        // in the order given. Cards with a null id are never merged.
        Set<Card> removeDuplicateSet = new TreeSet<>(new Comparator<Card>() {
            @Override
            public int compare(Card cardInfo, Card t1) {
                return cardInfo.getCardId().compareToIgnoreCase(t1.getCardId());
            }
        });
        newList = new ArrayList<>();
        for (Card card : arrayList) {
            // The null check runs first, so the comparator only ever sees cards with a non-null id
            // and compareToIgnoreCase is not called on null.
            if (card.getCardId() == null || removeDuplicateSet.add(card)) {
                newList.add(card);
            }
        }
        return newList;
    }

    // Returns an HTML fragment: text "Hi" with color "#CD1414" gives "<font
    // color=#CD1414><b>Hi</b></font>". The text is not escaped, so markup characters in it act as
    // markup once parsed.
    private static String getColoredSpanned(String text, String color) {
        String input = "<font color=" + color + "><b>" + text + "</b></font>";
        return input;
    }

    // Scales to a fixed width of 400 px and keeps the aspect ratio: 1200×900 becomes 400×300,
    // while 200×100 is enlarged to 400×200. The source bitmap is not recycled.
    public static Bitmap getCompressBitmap(Bitmap imageToCompress) {
        int lnWd = 400;
        int lnHt = (int) (imageToCompress.getHeight() * (lnWd / (double) imageToCompress.getWidth()));
        return Bitmap.createScaledBitmap(imageToCompress, lnWd, lnHt, true);
    }

    // Only images larger than 2250 wide and 3000 high at once are scaled, to a width of 1500:
    // 3000×4000 becomes 1500×2000, but 4000×2000 comes back unchanged because its height is under
    // the limit. When scaling happens the input is recycled, so callers must use only the returned
    // bitmap afterwards.
    public static Bitmap getCompressBitmapForCaptureImage(Bitmap imageToCompress) {
        int maxWidth = 2250;
        int maxHeight = 3000;
        Bitmap compressedBitmap;
        if (imageToCompress.getWidth() > maxWidth && imageToCompress.getHeight() > maxHeight) {
            int lnWd = 1500;
            int lnHt = (int) (imageToCompress.getHeight() * (lnWd / (double) imageToCompress.getWidth()));
            compressedBitmap = Bitmap.createScaledBitmap(imageToCompress, lnWd, lnHt, true);
            imageToCompress.recycle(); // Recycle the original bitmap
        } else {
            compressedBitmap = imageToCompress;
            // No need to recycle imageToCompress if no compression is done
        }
        return compressedBitmap;
    }

    // Puts the text on the clipboard with no label and confirms with a snackbar that reads mFrom
    // followed by the copied-text string. Null or empty text copies nothing and shows no message;
    // context must be an Activity for the snackbar.
    public static void getCopyText(Context mContext, String mCopyText, String mFrom) {
        try {
            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = null;
            if (mCopyText != null && !mCopyText.isEmpty()) {
                clip = ClipData.newPlainText(null, mCopyText);
            }
            if (clipboard != null && clip != null) {
                clipboard.setPrimaryClip(clip);
                showMessage(mFrom + " " + mContext.getResources().getString(StringIds.copiedText), mContext, false);
            } else Timber.d("Clipboard is null or the copy text data is null/empty");
        } catch (Exception e) {
            Timber.d(e, "Error copying text to clipboard");
        }
    }

    // Names the country of the current configuration's locale in English regardless of the UI
    // language: a locale with country "DE" gives "Germany", and a locale without a country gives
    // "".
    public static String getCountryFullName(Context context) {
        String countryFullName = null;
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = configuration.locale;
        countryFullName = locale.getDisplayCountry(Locale.ENGLISH);
        return countryFullName;
    }

    // Scans the country list parsed from the bundled assets for an exact, case-sensitive code
    // match and returns its name. No match and any error both give "", and the list is parsed
    // again on every call.
    public static String getCountryName(String countryCode) {
        try {
            CountryInfoJson utils = new CountryInfoJson();
            for (CountryItem country : utils.loadJSONFromAssetsFolder(Id123Application.Companion.getInstance())) {
                if (country.getCountryCode().equals(countryCode)) {
                    return country.getCountryName();
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    // Returns the configuration locale's region code, such as "DE", or "" when the locale has
    // none.
    public static String getCountryShortName(Context context) {
        String countryShortName = null;
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = configuration.locale;
        countryShortName = locale.getCountry();
        return countryShortName;
    }

    // Formats the current local time on a 24-hour clock, e.g. "14:05:09"; an error gives "".
    @SuppressLint("SimpleDateFormat")
    public static String getCurrentTime() {
        try {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            return sdf.format(cal.getTime());
        } catch (Exception e) {
            Timber.d(e, "Error getting current time");
            return "";
        }
    }

    // Epoch milliseconds do not depend on a time zone, so setting the calendar to UTC leaves the
    // value equal to System.currentTimeMillis(); -1 comes back only if an exception occurs.
    public static long getCurrentTimeInMillisUTC() {
        long currentTime = -1;
        try {
            long timeInMilli = System.currentTimeMillis();

            TimeZone tzInGMT = TimeZone.getTimeZone("UTC");
            Calendar gmtCal = Calendar.getInstance();
            gmtCal.setTimeZone(tzInGMT);
            gmtCal.setTimeInMillis(timeInMilli);
            currentTime = gmtCal.getTimeInMillis();
        } catch (Exception e) {
            Timber.d(e);
        }
        return currentTime;
    }

    // Formats the default zone's current offset, daylight time included, in its shortest form:
    // zero gives "GMT", whole hours drop the minutes and a leading zero, so +01:00 gives "GMT+1",
    // −05:00 gives "GMT-5", +10:00 gives "GMT+10" and +05:30 gives "GMT+5:30".
    public static String getCurrentTimezoneOffset() {
        // Initialize with a default value that can be returned in case of an exception
        String defaultTimezoneOffset = "GMT";

        try {
            TimeZone tz = TimeZone.getDefault();
            Calendar cal = Calendar.getInstance(tz);
            int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

            // Math.abs is applied to each part because Java division and remainder keep the sign:
            // −3:30 is −12,600,000 ms, which gives −3 hours and −30 minutes before abs.
            String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
            offset = (offsetInMillis >= 0 ? "GMT+" : "GMT-") + offset;

            // In "GMT+hh:mm" the minutes start at index 7; "00" minutes cut the text down to
            // "GMT+hh".
            if (offset.substring(7).equals("00")) {
                offset = offset.substring(0, 6);
            }

            // Index 4 is the first hour digit: "GMT+00" becomes "GMT", and otherwise a leading
            // zero is removed, so "GMT+05:30" becomes "GMT+5:30".
            if (offset.charAt(4) == '0') {
                if (offset.charAt(5) == '0')
                    return "GMT";
                else
                    offset = offset.substring(0, 4) + offset.substring(5);
            }

            return offset;
        } catch (Exception e) {
            Timber.e(e, "Error occurred while getting the current timezone offset");
            return defaultTimezoneOffset; // Return the default value in case of an error
        }
    }

    // Reads one query parameter from the launching intent's data URI and, as a side effect, copies
    // its region parameter into Constants.inviteRegion, or "" when absent. With no URI it returns
    // "" and leaves inviteRegion as it was; a missing param returns null. A non-Activity context
    // fails the cast and gives "".
    public static String getDeepLinkingDataFromUri(Context context, String param) {
        String mParam = "";
        try {
            Activity activity = (Activity) context;
            Intent mIntent = activity.getIntent();

            Uri mUri = mIntent.getData();
            if (mUri == null) {
                return "";
            }

            mParam = mUri.getQueryParameter(param);
            //get region
            UriParameterEnum uriParam = UriParameterEnum.REGION;
            String mRegion = "";
            mRegion = mUri.getQueryParameter(uriParam.getParam());
            if (mRegion != null && !mRegion.isEmpty()) {
                Constants.inviteRegion = mRegion;
            } else {
                mRegion = "";
                Constants.inviteRegion = mRegion;
            }

        } catch (Exception e) {
            Timber.d(e);
        }
        return mParam;
    }

    // Creates a new DeviceID on each call and returns the id it reports for this context.
    public static String getDeviceId(Context context) {
        return new DeviceID().getDeviceId(context);
    }

    public static String getAppVersion(Context context) {
        return getVersionCodeName(context, false);
    }

    /**
     * Checks that this device is still linked to the signed-in account: when the devices stored at
     * the last sync no longer include this one, it was unlinked from another device, so the
     * session ends here with the unlinked message.
     */
    public static void checkLinkingStatus(Activity activity, FragmentManager fragmentManager, CoroutineScope scope) {
        PreferenceStore spinn = new PreferenceStore();
        DatabaseHelperDashBoardInfo dbHandler = DatabaseHelperDashBoardInfo.getInstance(activity.getApplicationContext());
        ArrayList<Device> devices = dbHandler.getDeviceInfoData(spinn.getString(activity, "DEFAULT_REGION"));
        // An empty list means no devices are stored for the region, so there is nothing to compare
        // against; without this return the loop below would find no match and log the user out.
        if (devices.isEmpty()) {
            return;
        }
        String deviceId = getDeviceId(activity);
        for (Device device : devices) {
            // Calling equals on this device's id tolerates stored entries whose identifier is
            // null.
            if (deviceId.equals(device.getDeviceIdentifier())) {
                return;
            }
        }
        // Logout changes views and starts activities, so it is posted to the UI thread, which lets
        // this method run on a background thread.
        activity.runOnUiThread(() -> logOutSuccess(activity, activity.getString(StringIds.device_unlinked_message), spinn, true));
    }

    // Avoids repeating the maker when the model already starts with it: maker "Acme" with model
    // "Acme X1" gives "Acme X1", and with model "X1" gives "Acme X1". The model after a separate
    // maker is appended without capitalizing.
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    // Multiplies by the display density and rounds half up by adding 0.5 before truncating: 10 at
    // density 2.75 gives 27.5 + 0.5 = 28. A null context returns the input unchanged.
    public static int getDpFromPixel(final Context mContext, int pixel) {
        if (mContext == null) {
            return pixel;
        }

        // Get the size of one dp
        Resources r = mContext.getResources();
        int dp = (int) (pixel * r.getDisplayMetrics().density + 0.5f);
        return dp;
    }

    // Always points at the fixed file Image.jpg in the files directory, the same name saveImage
    // overwrites, so only one such image exists at a time.
    public static String getFilename(Context context) {
        String uriSting = "";
        File file = new File(context.getFilesDir().getAbsolutePath());
        if (!file.exists()) {
            file.mkdirs();
        }
        uriSting = (file.getAbsolutePath() + "/" + "Image.jpg");
        return uriSting;
    }

    // Returns a new array on each call, so callers may change their copy; the labels are fixed
    // English text rather than string resources.
    public static String[] getGenderArray() {
        String genderList[] = null;
        genderList = new String[]{
                "Male",
                "Female",
                "Transgender",
                "Non-Conforming"
        };
        return genderList;
    }

    // Decodes the whole array; bytes that are not an image give null, and a null array throws.
    public static Bitmap getImage(byte[] image) {
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    // Returns the backing bitmap only for a BitmapDrawable; any other drawable or no drawable
    // throws inside and gives null. The bitmap is the one the view draws, not a copy.
    public static Bitmap getImageBitmapFromImageView(ImageView imageView) {
        Bitmap bitmap = null;
        try {
            bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        } catch (Exception e) {
        }
        return bitmap;
    }

    // Loads the image through the shared ImageLoader and, inside its callback, saves it as
    // Image.jpg in the files directory, replacing any earlier image. Nothing is returned to the
    // caller; load failures and null bitmaps are only logged.
    public static void getImageDownloadIntoFolder(final Context context, final String mImageUrl) {
        // Check for null values in the Context and Image URL
        if (context == null || mImageUrl == null || mImageUrl.isEmpty()) {
            Timber.d("Context or URL is null/empty. Operation aborted.");
            return;
        }
        try {
            // Load bitmap using ImageLoader with a non-null URL
            ImageLoader.getInstance().getBitmap(mImageUrl, new ImageLoader.BitmapLoadCallback() {
                @Override
                public void onBitmapLoaded(Bitmap mBitmap) {
                    if (mBitmap != null) {
                        String mFileName = getFilename(context);
                        if (mFileName != null) {
                            Utils.saveImage(context, mBitmap);
                        } else {
                            Timber.d("Failed to get filename. Image not saved.");
                        }
                    } else {
                        Timber.d("Bitmap loaded is null. Image not saved.");
                    }
                }

                @Override
                public void onBitmapFailed() {
                    Timber.d("Failed to load bitmap from URL: " + mImageUrl);
                }

                @Override
                public void onPrepareLoad() {
                    Timber.d("Preparing to load bitmap from URL: " + mImageUrl);
                }
            });
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    // Rewrites each menu item's title as a span 1.3 times the normal size in the menu text color;
    // the color is looked up again for every item.
    public static void getIncreasedSizeMenuItemText(Context context, Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem mi = menu.getItem(i);
            SpannableString mNewTitle = new SpannableString(menu.getItem(i).getTitle().toString());
            int mColor = context.getResources().getColor(ColorIds.menuTextColor);

            mNewTitle.setSpan(new ForegroundColorSpan(mColor), 0, mNewTitle.length(), 0);
            mNewTitle.setSpan(new RelativeSizeSpan(1.3f), 0, mNewTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mi.setTitle(mNewTitle);
        }
    }

    // Returns a new array of the four localised institution type labels in a fixed order.
    public static String[] getInstitutionArray(Context context) {
        String result[] = null;
        result = new String[]{
                context.getResources().getString(StringIds.institutionTypeOne),
                context.getResources().getString(StringIds.institutionTypeTwo),
                context.getResources().getString(StringIds.institutionTypeThree),
                context.getResources().getString(StringIds.institutionTypeFour)
        };
        return result;
    }

    // Uses the installed package file's modification time as the last update time, in text. A
    // value exactly 10 digits long is treated as seconds and multiplied by 1000. A missing package
    // gives the epoch Date.toString text instead of a number, and an unreadable file gives "0".
    public static String getLastUpdateDate(Context context) {
        final PackageManager pm = context.getPackageManager();
        try {
            final String apkPath = pm.getApplicationInfo(context.getPackageName(), 0).sourceDir;
            final File installDate = new File(apkPath);
            long modifiedDate = installDate.lastModified();
            String date = modifiedDate + "";
            if (date.length() == 10) {
                date = modifiedDate * 1000 + "";
            }
            return date;
        } catch (final PackageManager.NameNotFoundException e) {
            return new Date(0L).toString();
        }
    }

    // Returns resources in another language without changing the app's own configuration, by
    // creating a separate configuration context. A hyphenated code is read by character position:
    // "pt-BR" gives language "pt" and country "BR", so both parts must be two letters; shorter
    // hyphenated codes throw. A code without a hyphen, such as "fr", becomes a language-only
    // locale.
    public static Resources getLocalizedResources(Context context, String languageCode) {
        String language = "";
        String country = "";
        if (languageCode.contains("-")) {
            language = "" + languageCode.charAt(0) + languageCode.charAt(1);
            country = "" + languageCode.charAt(3) + languageCode.charAt(4);
        }
        Locale locale;
        if (country.isEmpty()) {
            locale = new Locale(languageCode);
        } else {
            locale = new Locale(language, country);
        }
        Configuration conf = context.getResources().getConfiguration();
        Configuration confNew = new Configuration(conf);
        confNew.setLocale(locale);
        Context localizedContext = context.createConfigurationContext(confNew);
        Resources localizedResources = localizedContext.getResources();
        return localizedResources;
    }

    // COMPLEX_UNIT_PX returns the value unchanged, so this only truncates to int: 12.7 becomes 12,
    // and the display metrics play no part for this unit.
    public static int getPixelValue(Context context, float dimenId) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, dimenId, metrics);
    }

    // Region code in the same order as getBaseUrl: CURRENT_REGION when set and non-empty, else
    // DEFAULT_REGION when its key exists, else null. An exception leaves the starting "", so
    // callers can see either "" or null for no region.
    public static String getRegion(Context context) {
        String result = "";
        try {
            PreferenceStore spinn = new PreferenceStore();
            if (spinn.containsKey("CURRENT_REGION", context) && !spinn.getString(context, "CURRENT_REGION").isEmpty()) {
                result = spinn.getString(context, "CURRENT_REGION");
            } else if (spinn.containsKey("DEFAULT_REGION", context)) {
                result = spinn.getString(context, "DEFAULT_REGION");
            } else result = null;

        } catch (Exception e) {
        }
        return result;
    }

    // Estimates the diagonal in inches from the pixel size and densityDpi: 1080×1920 at 420 dpi
    // gives √(2.571² + 4.571²) ≈ 5.25. densityDpi is a density bucket rather than the measured
    // panel density, so the result is approximate; 0 for a non-Activity context or any error.
    public static double getScreenDimension(Context mContext) {
        double screenInches = 0;
        try {
            Activity activity = (Activity) mContext;
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int widthPixels = dm.widthPixels;
            int heightPixels = dm.heightPixels;

            int densityDpi = dm.densityDpi;
            double wi = (double) widthPixels / (double) densityDpi;
            double hi = (double) heightPixels / (double) densityDpi;
            double x = Math.pow(wi, 2);
            double y = Math.pow(hi, 2);
            screenInches = Math.sqrt(x + y);
        } catch (Exception exception) {
            Timber.d(exception);
        }
        return screenInches;
    }

    public static String getUrlRegionParam() {
        Context context = Id123Application.Companion.getInstance().getApplicationContext();
        PreferenceStore spinn = new PreferenceStore();
        // The region is appended only after SUCCESS_DASHBOARD has been set. Before that, URLs
        // carry only the theme. The code is uppercased, so "us" is sent as "&region=US".
        if (!spinn.getString(context, "SUCCESS_DASHBOARD").isEmpty()) {
            // CURRENT_REGION wins only when non-empty; logOutSuccess empties it, so after logout
            // this falls back to DEFAULT_REGION.
            if (spinn.containsKey("CURRENT_REGION", context) && !spinn.getString(context, "CURRENT_REGION").equals("")) {
                return "&region=" + spinn.getString(context, "CURRENT_REGION").toUpperCase();
            } else if (spinn.containsKey("DEFAULT_REGION", context)) {
                return "&region=" + spinn.getString(context, "DEFAULT_REGION").toUpperCase();
            }
        }
        return "";
    }

    public static String getVersionCodeName(Context context, boolean isTranslate) {
        if(isTranslate){
            return context.getString(StringIds.versionPrefix) + "1.1.60" + "." + 222;
        }
        else {
            return "v" + "1.1.60" + "." + 222;
        }
    }

    // Same state handling as the create-card login methods, but it also opens the URL at once
    // through callBrowserOrAppByLink; when the state cannot be extracted, nothing opens.
    private static void handleSSOUrl(Context context, PreferenceStore spinn, String ssoUrl) {
        String currentSSOUrl= ssoUrl + "&state=" + createStateForDeeplink() + "&dl=" + context.getResources().getString(StringIds.appScheme) + "://sso/create-card";
        String[] parts = currentSSOUrl.split("&state=");
        if (parts.length >= 2) {
            String mStateBundleValue = parts[1];
            mStateBundleValue = mStateBundleValue.split("&dl=")[0];
            spinn.putString(context, "STATE_VALUE", mStateBundleValue);
            callBrowserOrAppByLink(context, currentSSOUrl);
        } else {
            Timber.e("Failed to extract state from the SSO URL");
        }
    }

    // Uses the root view's window token, so no focused view is needed; the hide is skipped unless
    // the input method is currently accepting text.
    public static void hideKeyboard(Activity activity) {
        try {
            View view = activity.getWindow().getDecorView().getRootView();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isAcceptingText()) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    // Hides the keyboard for the window that holds view; an unattached view has no window token,
    // and then nothing is hidden.
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // Does nothing when no view has focus, because the focused view supplies the window token;
    // context must be an Activity.
    public static void hideSoftKeyboard(Context context) {
        Activity activity = (Activity) context;
        if (activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    // Returns null for every request; as the return of a WebViewClient's shouldInterceptRequest,
    // null tells the WebView to load the resource itself.
    public static WebResourceResponse interceptRequestForApiBelowKitkat(WebView webView, String url) {
        return null;
    }

    // getPackageInfo throws NameNotFoundException for a package that is not installed or not
    // visible to this app, which is reported as false.
    private static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            Timber.d(e);
            return false;
        }
    }

    // True unless some process with foreground importance lists this app's package. Any exception,
    // such as a null list of running processes, also leaves the answer true.
    public static boolean isAppIsInBackground(Context context) {
        boolean isInBackground = true;
        try {
            ActivityManager am = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            Objects.requireNonNull(am);
            List<android.app.ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            for (android.app.ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : processInfo.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            isInBackground = false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Timber.d("Exception : "+ e.getMessage());
        }
        return isInBackground;
    }

    // Both arguments are seconds: the stored start plus the allowed span gives the cut-off, and
    // the card counts as deactivated once that moment is strictly past. With 1,000 and 500, any
    // current time after 1,500 seconds returns true; exactly 1,500 still returns false.
    public static boolean isCardDeactivated(long dbTimeStamp, long dbEndDate) {
        long lastOpenTimestamp = dbTimeStamp + dbEndDate;
        boolean response = lastOpenTimestamp < currentTimeInSeconds() ? true : false;
        return response;
    }

    // Compares the display's width in pixels, as reported by getSize, against 480: true for 480 or
    // less.
    public static boolean isDisplayHeightLessThan4_5(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x > 480 ? false : true;
    }

    // Any location mode except off counts as enabled; a missing setting counts as disabled.
    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            Timber.e(e, "Location mode setting not found, returning false.");
            return false; // Return false if the setting is not found
        }
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    // Reports whether the active network is connected, not whether it actually reaches a server.
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        //should check null because in airplane mode it will be null
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }

    // Treats null, "" and the literal text "null" as empty; whitespace such as " " is not treated
    // as empty here.
    public static boolean isNull(String str) {
        if (str == null) {
            return true;
        } else if (str.isEmpty()) {
            return true;
        } else if (str.equals("null")) {
            return true;
        }
        return false;
    }

    // Skips null and whitespace-only items and joins the rest with the separator: ["a", " ", null,
    // "b"] with ", " gives "a, b". Each kept item is followed by the separator, and the trailing
    // one is removed by shortening the builder by its length. Null or empty input, or a null
    // separator, gives "".
    public static String joinNonBlankStringArray(String[] mStringArr, String mSeparator) throws Exception {
        if (mStringArr == null || mStringArr.length == 0 || mSeparator == null) {
            return "";
        }

        StringBuilder result = new StringBuilder();

        for (String s : mStringArr) {
            if (s == null || s.trim().isEmpty()) {
                continue;
            }
            result.append(s).append(mSeparator);
        }

        int length = result.length();
        if (length > 0) {
            result.setLength(length - mSeparator.length());
        }

        return result.toString();
    }

    // Shrinks encoded image bytes until they are at most 500,000 bytes: each pass decodes, scales
    // both sides to 80% (about 64% of the pixels) and re-encodes as PNG. A 2000×2000 image goes to
    // 1600×1600, then 1280×1280, and so on. Bytes that do not decode make BitmapFactory return
    // null, and the scaling then throws.
    private static byte[] largerByteCompress(byte[] byteArr) {
        while (byteArr.length > 500000) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(byteArr, 0, byteArr.length);
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.8), (int) (bitmap.getHeight() * 0.8), true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byteArr = stream.toByteArray();
        }
        return byteArr;
    }

    // Reads an asset as text in the default charset, joining lines with '\n' and adding none at
    // the end, so "\r\n" endings come out as "\n". An IOException, such as a missing asset, gives
    // null. Closing the reader also closes the asset stream.
    public static String loadAssetTextAsString(Context context, String name) {
        BufferedReader in = null;
        String content = null;
        try {
            StringBuilder buf = new StringBuilder();
            InputStream is = context.getAssets().open(name);
            in = new BufferedReader(new InputStreamReader(is));

            String str;
            boolean isFirst = true;
            while ((str = in.readLine()) != null) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    buf.append('\n');
                }

                buf.append(str);
            }
            content = buf.toString();
        } catch (IOException e) {
            Timber.d(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Timber.d(e);
                }
            }
        }
        return content;
    }


    // Ends the whole session on this device: clears signature, preferences, cache, signature
    // files, tables and files, signs out, restarts the widget service and opens the welcome screen
    // with the task cleared. Any exception in the outer block skips every later step, the
    // navigation included.
    public static void logOutSuccess(Activity activity, String mLogoutMessage, PreferenceStore spinn, boolean isToast) {
        try {
            if (isToast) {
                showToastMessage(mLogoutMessage, activity, false);
            }
            SignatureHelper signature = new SignatureHelper();
            deleteSignature(activity, signature);
            spinn.remove(activity, "SUCCESS_DASHBOARD");
            // SUCCESS_DASHBOARD is removed before preserveKeys runs, and SUCCESS_TUTORIAL is
            // written after it, so that value is set once preserveKeys has finished.
            spinn.preserveKeys(activity);
            storeSharedPreferenceForTutorialInLogOut(activity);
            deleteCache(activity);
            DatabaseHelperDashBoardInfo dbHandler = DatabaseHelperDashBoardInfo.getInstance(activity.getApplicationContext());
            try {
                //delete card's signature
                ArrayList<Card> cardArrayList = dbHandler.getCardInfoData(spinn.getString(activity, "DEFAULT_REGION"));
                if (!cardArrayList.isEmpty()) {
                    for (Card cards : cardArrayList) {
                        String signaturePath = activity.getFilesDir().getPath() + File.separator + cards.getCardId() + ".png";
                        Uri mImageUrl = Uri.parse("file://" + signaturePath);
                        if (mImageUrl.getPath() != null) {
                            File mSignatureFile = new File(mImageUrl.getPath());
                            // Check if the file exists before attempting to delete it.
                            if (mSignatureFile.exists()) {
                                // Attempt to delete the file and check the result.
                                if (!mSignatureFile.delete()) {
                                    Timber.d("logOutSuccessFailed to delete signature file: %s", mSignatureFile.getAbsolutePath());
                                }
                            }
                        }
                    }
                }
                // Emptied rather than removed; getRegion, getBaseUrl and getUrlRegionParam all
                // treat an empty value as unset and fall back to DEFAULT_REGION.
                spinn.putString(activity, "CURRENT_REGION", "");
            } catch (Exception e) {
                Timber.d(e);
            }


            SessionState.getInstance().setCompressed(false);
            deleteAllDatabaseTables(activity);
            dbHandler.close();
            OneTapSignInManager.INSTANCE.signOut();
            // startService declares a checked exception; if it throws, the outer catch skips the
            // remaining steps, including the move to the welcome screen.
            startService(activity);
            deleteFolder(activity);
            spinn.putBoolean(activity, "NOTIFICATION_POPUP", false);
            Constants.actionEnum = ActionEnum.NONE;
            // finishAffinity inside this call closes the signed-in screens so Back cannot return
            // to them.
            startActivityFinishAfterLogout(activity, WelcomeAddIdCard.class);
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    // Builds the create-card SSO URL for the organization at the given position, storing its state
    // under STATE_VALUE, and returns "" when the list, position, organization or URL is missing.
    // The first card's SSO URL is preferred and the organization's own URL is used only when that
    // is null, so an empty card URL leads to "".
    public static String loginCreateCardSSO(Context context, int sSelectDataPosition, ArrayList<Organization> mOrganizationList, PreferenceStore spinn) {
        String sSSOUrl = "";
        try {
            // Check if mOrganizationList is null or the position is out of bounds
            if (mOrganizationList == null || sSelectDataPosition < 0 || sSelectDataPosition >= mOrganizationList.size()) {
                Timber.e("Invalid organizations list or position out of bounds");
                return "";
            }

            Organization mOrganization = mOrganizationList.get(sSelectDataPosition);
            if (mOrganization == null) {
                Timber.e("Organization at position %d is null", sSelectDataPosition);
                return "";
            }
            String mActivateSSOUrl = null;
            // Add null check for cards list and ssoSettings
            if (mOrganization.getCards() != null && !mOrganization.getCards().isEmpty()) {
                OrgCard mOrgCard = mOrganization.getCards().get(0);
                if (mOrgCard != null && mOrgCard.getSsoSettings() != null && mOrgCard.getSsoSettings().getSsoUrl() != null) {
                    mActivateSSOUrl = mOrgCard.getSsoSettings().getSsoUrl().toString();
                }
            }

            // Prefer the mActivateSSOUrl if available, else use the mOrganization's ssoUrl
            if (mActivateSSOUrl == null) {
                mActivateSSOUrl = mOrganization.getSsoUrl();
            }

            // Check if the final URL is null or empty
            if (mActivateSSOUrl == null || mActivateSSOUrl.isEmpty()) {
                Timber.e("SSO URL is missing for organization at position %d", sSelectDataPosition);
                return "";
            }

            // Append the necessary parameters to the SSO URL
            sSSOUrl = mActivateSSOUrl + "&state=" + createStateForDeeplink() + "&dl=" + context.getResources().getString(StringIds.appScheme) + "://sso/create-card";
            // Splitting the finished URL at "&state=" and then at "&dl=" recovers the hash that
            // was just appended; the dl value carries the app-scheme deep link for the create-card
            // step.
            String[] parts = sSSOUrl.split("&state=");

            // Ensure the split operation has at least two parts
            if (parts.length >= 2) {
                String mStateBundleValue = parts[1];
                mStateBundleValue = mStateBundleValue.split("&dl=")[0];
                spinn.putString(context, "STATE_VALUE", mStateBundleValue);
            } else {
                Timber.e("Failed to extract state from SSO URL");
            }

        } catch (Exception e) {
            Timber.e(e, "Error in loginCreateCardSSO");
        }
        return sSSOUrl;
    }

    // Variant for a search response: only the organization's own SSO URL is used, after every
    // level of the response is checked for null and the position against the list size.
    public static String loginCreateCardSSO(Context context, int mSelectedItemPosition, OrganisationResponseEvent organisationResponseEvent, PreferenceStore spinn) {
        String sSSOUrl = "";
        try {
            // Check for null values in organisationResponseEvent and mSelectedItemPosition
            if (organisationResponseEvent == null || organisationResponseEvent.getResponse() == null ||
                    organisationResponseEvent.getResponse().getOrganizations() == null ||
                    mSelectedItemPosition < 0 || mSelectedItemPosition >= organisationResponseEvent.getResponse().getOrganizations().size()) {
                Timber.e("Invalid organisationResponseEvent data or position out of bounds");
                return "";
            }

            Organization mOrganization = organisationResponseEvent.getResponse().getOrganizations().get(mSelectedItemPosition);
            if (mOrganization == null) {
                Timber.e("Organization at position %d is null", mSelectedItemPosition);
                return "";
            }
            String mSSOurl = mOrganization.getSsoUrl();
            if (mSSOurl == null || mSSOurl.isEmpty()) {
                Timber.e("SSO URL is missing for organization at position %d", mSelectedItemPosition);
                return "";
            }

            sSSOUrl = mSSOurl + "&state=" + createStateForDeeplink() + "&dl=" + context.getResources().getString(StringIds.appScheme) + "://sso/create-card";
            String[] parts = sSSOUrl.split("&state=");
            // Ensure the split operation has at least two parts
            if (parts.length >= 2) {
                String mStateBundleValue = parts[1];
                mStateBundleValue = mStateBundleValue.split("&dl=")[0];
                spinn.putString(context, "STATE_VALUE", mStateBundleValue);
            } else {
                Timber.e("Failed to extract state from SSO URL");
            }
        } catch (Exception e) {
            Timber.e(e, "Error in loginCreateCardSSO");
        }
        return sSSOUrl;
    }

    // Takes an organization directly and, unlike the loginCreateCardSSO variants, opens the URL
    // itself through handleSSOUrl instead of returning it.
    public static void loginCreateCardSSOWithSSOUrl(Context context, Organization organization, PreferenceStore spinn) {
        try {
            String ssoUrl = null;
            // Add null check for organization, cards list and ssoSettings
            if (organization != null && organization.getCards() != null && !organization.getCards().isEmpty()) {
                OrgCard orgCard = organization.getCards().get(0);
                if (orgCard != null && orgCard.getSsoSettings() != null) {
                    ssoUrl = orgCard.getSsoSettings().getSsoUrl().toString();
                }
            }

            // Prefer the ssoUrl from the card if available, else use the organization's ssoUrl
            if (ssoUrl == null && organization != null && organization.getSsoUrl() != null && !organization.getSsoUrl().isEmpty()) {
                ssoUrl = organization.getSsoUrl();
            }

            // Check if the final URL is null
            if (ssoUrl == null) {
                Timber.e("SSO URL is missing from both card and organization");
                return;
            }

            // Handle the ssoUrl logic
            handleSSOUrl(context, spinn, ssoUrl);

        } catch (Exception e) {
            Timber.e(e, "Error in loginCreateCardSSOWithSSOUrl");
        }
    }

    // Starts sign-in for a newly issued card: saves institute id, template id and API token under
    // the SSO_* keys, builds the sign-in URL with a fresh state, saves the state and opens the
    // URL. Nothing happens without an SSO URL; a null along the result chain is logged, leaving
    // any keys already written.
    public static void loginSSO(Context mContext, CardSuccessResult cardSuccess, PreferenceStore spinn) {
        try {
            if (cardSuccess.getResult().getSsoSettings().getSsoUrl() != null) {
                //Store SSO related Data in Shared Preference
                spinn.putString(mContext, "SSO_INSTITUTE_ID", cardSuccess.getResult().getInstituteId());
                spinn.putString(mContext, "SSO_TEMPLATE_ID", cardSuccess.getResult().getCard().getCardTemplateId());
                spinn.putString(mContext, "SSO_API_TOKEN", cardSuccess.getResult().getCard().getApiToken());
                // Everything after "&dl=" belongs to this string, including the app and sub-app
                // parameters, so the split below keeps only what lies between "&state=" and
                // "&dl=".
                String sSSOUrl = cardSuccess.getResult().getSsoSettings().getSsoUrl() + "&state=" + createStateForDeeplink() + "&dl=" + mContext.getResources().getString(StringIds.appScheme) + "://sso/sign-in&app=id123&sub-app=";
                // Index [1] relies on the "&state=" just appended; a failure here is caught by the
                // outer catch and the URL is not opened.
                String mStateBundleValue = sSSOUrl.split("&state=")[1];
                mStateBundleValue = mStateBundleValue.split("&dl=")[0];
                spinn.putString(mContext, "STATE_VALUE", mStateBundleValue);
                callBrowserOrAppByLink(mContext, sSSOUrl);
            }
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    // Same as loginSSO but takes the values directly; the URL still opens when the state cannot be
    // extracted, with STATE_VALUE left as it was.
    public static void loginSSOInvitation(Context context, String sSSOUrl, String mInstituteId, String mCardTemplateId, String mApiToken, PreferenceStore spinn) {
        try {
            if (sSSOUrl != null && !sSSOUrl.isEmpty()) {
                //Store SSO related Data in Shared Preference
                spinn.putString(context, "SSO_INSTITUTE_ID", mInstituteId);
                spinn.putString(context, "SSO_TEMPLATE_ID", mCardTemplateId);
                spinn.putString(context, "SSO_API_TOKEN", mApiToken);
                sSSOUrl = sSSOUrl + "&state=" + createStateForDeeplink() + "&dl=" + context.getResources().getString(StringIds.appScheme) + "://sso/sign-in&app=id123&sub-app=";
                String[] parts = sSSOUrl.split("&state=");
                if (parts.length >= 2) {
                    String mStateBundleValue = parts[1];
                    mStateBundleValue = mStateBundleValue.split("&dl=")[0];
                    spinn.putString(context, "STATE_VALUE", mStateBundleValue);
                } else {
                    Timber.e("Failed to extract state from SSO URL");
                }
                callBrowserOrAppByLink(context, sSSOUrl);
            } else {
                Timber.e("SSO URL is null or empty");
            }
        } catch (Exception e) {
            Timber.e(e, "Error in loginSSOInvitation");
        }
    }

    // Sign-in counterpart of the search-response create-card method: only the organization's URL
    // is used, only the state is stored, and the URL is returned for the caller to open.
    public static String loginSSOWithSSOUrl(Context context, int mSelectedItemPosition, OrganisationResponseEvent organisationResponseEvent, PreferenceStore spinn) {
        String sSSOUrl = "";
        try {
            // Check for null values in organisationResponseEvent and mSelectedItemPosition
            if (organisationResponseEvent == null || organisationResponseEvent.getResponse() == null ||
                    organisationResponseEvent.getResponse().getOrganizations() == null ||
                    mSelectedItemPosition < 0 || mSelectedItemPosition >= organisationResponseEvent.getResponse().getOrganizations().size()) {
                Timber.e("Invalid organisationResponseEvent data or position out of bounds");
                return "";
            }

            Organization mOrganization = organisationResponseEvent.getResponse().getOrganizations().get(mSelectedItemPosition);
            if (mOrganization == null) {
                Timber.e("Organization at position %d is null", mSelectedItemPosition);
                return "";
            }
            // Check for null values before accessing the SSO URL
            String mSSOurl = mOrganization.getSsoUrl();
            if (mSSOurl == null || mSSOurl.isEmpty()) {
                Timber.e("SSO URL is missing for organization at position %d", mSelectedItemPosition);
                return "";
            }

            sSSOUrl = mSSOurl + "&state=" + createStateForDeeplink() + "&dl=" + context.getResources().getString(StringIds.appScheme) + "://sso/sign-in&app=id123&sub-app=";
            String[] parts = sSSOUrl.split("&state=");
            // Ensure the split operation has at least two parts
            if (parts.length >= 2) {
                String mStateBundleValue = parts[1];
                mStateBundleValue = mStateBundleValue.split("&dl=")[0];
                spinn.putString(context, "STATE_VALUE", mStateBundleValue);
            } else {
                Timber.e("Failed to extract state from SSO URL");
            }
        } catch (Exception e) {
            Timber.e(e, "Error in loginSSOWithSSOUrl");
        }
        return sSSOUrl;
    }

    // Sign-in variant for an organization list: prefers the first card's SSO URL and, unlike the
    // create-card list variant, also falls back to the organization URL when that card URL is
    // empty. After extracting the state it also stores SSO_INSTITUTE_ID and SSO_TEMPLATE_ID, the
    // template from the first card.
    public static String loginSSOWithSSOUrl(Context context, int sSelectDataPosition, ArrayList<Organization> mOrganizationList, PreferenceStore spinn) {
        String sSSOUrl = "";
        try {
            if (mOrganizationList == null || sSelectDataPosition < 0 || sSelectDataPosition >= mOrganizationList.size()) {
                Timber.e("Invalid organizations list or position out of bounds");
                return "";
            }

            Organization mOrganization = mOrganizationList.get(sSelectDataPosition);
            if (mOrganization == null) {
                Timber.e("Organization at position %d is null", sSelectDataPosition);
                return "";
            }
            String mActivateSSOUrl = null;
            if (mOrganization.getCards() != null && !mOrganization.getCards().isEmpty()) {
                OrgCard mOrgCard = mOrganization.getCards().get(0);
                if (mOrgCard != null && mOrgCard.getSsoSettings() != null && mOrgCard.getSsoSettings().getSsoUrl() != null) {
                    mActivateSSOUrl = mOrgCard.getSsoSettings().getSsoUrl().toString();
                }
            }

            if (mActivateSSOUrl == null || mActivateSSOUrl.isEmpty()) {
                mActivateSSOUrl = mOrganization.getSsoUrl();
            }

            if (mActivateSSOUrl == null || mActivateSSOUrl.isEmpty()) {
                Timber.e("SSO URL is missing for organization at position %d", sSelectDataPosition);
                return "";
            }

            sSSOUrl = mActivateSSOUrl + "&state=" + createStateForDeeplink() + "&dl=" + context.getResources().getString(StringIds.appScheme) + "://sso/sign-in&app=id123&sub-app=";
            String[] parts = sSSOUrl.split("&state=");

            if (parts.length >= 2) {
                String mStateBundleValue = parts[1];
                mStateBundleValue = mStateBundleValue.split("&dl=")[0];
                spinn.putString(context, "STATE_VALUE", mStateBundleValue);
                spinn.putString(context, "SSO_INSTITUTE_ID", mOrganization.getInstituteId());
                spinn.putString(context, "SSO_TEMPLATE_ID", mOrganization.getCards().get(0).getCardTemplateId());
            } else {
                Timber.e("Failed to extract state from SSO URL");
            }

        } catch (Exception e) {
            Timber.e(e, "Error in loginSSOWithSSOUrl");
        }
        return sSSOUrl;
    }

    // Variant for one organization: at least one card is required, and "" comes back otherwise,
    // even when the organization has its own SSO URL.
    public static String loginSSOWithSSOUrl(Context context, int sSelectDataPosition, Organization mOrganization, PreferenceStore spinn) {
        String sSSOUrl = "";
        try {
            if (mOrganization == null || mOrganization.getCards() == null || mOrganization.getCards().isEmpty()) {
                Timber.e("Invalid organization or no cards available");
                return "";
            }

            String mActivateSSOUrl;
            if (mOrganization.getCards().get(0).getSsoSettings() != null) {
                mActivateSSOUrl = mOrganization.getCards().get(0).getSsoSettings().getSsoUrl().toString();
            } else {
                mActivateSSOUrl = null;
            }

            if (mActivateSSOUrl == null || mActivateSSOUrl.isEmpty()) {
                mActivateSSOUrl = mOrganization.getSsoUrl();
            }

            if (mActivateSSOUrl == null || mActivateSSOUrl.isEmpty()) {
                Timber.e("SSO URL is missing for organization");
                return "";
            }

            sSSOUrl = mActivateSSOUrl + "&state=" + createStateForDeeplink() + "&dl=" + context.getResources().getString(StringIds.appScheme) + "://sso/sign-in&app=id123&sub-app=";
            String[] parts = sSSOUrl.split("&state=");

            if (parts.length >= 2) {
                String mStateBundleValue = parts[1];
                mStateBundleValue = mStateBundleValue.split("&dl=")[0];
                spinn.putString(context, "STATE_VALUE", mStateBundleValue);
            } else {
                Timber.e("Failed to extract state from SSO URL");
            }

        } catch (Exception e) {
            Timber.e(e, "Error in loginSSOWithSSOUrl");
        }
        return sSSOUrl;
    }

    // Counts launches in COUNTER. On the call where the count becomes 1 it also records
    // LAST_LAUNCH as the current date text, and every call stores the current time in milliseconds
    // under LAST_LAUNCH_DATE_TIMESTAMP. Errors are swallowed.
    public static void mGetAppOpenedCount(PreferenceStore spinn, Context mContext) {
        try {
            int mCounter = spinn.getInt(mContext, "COUNTER");
            mCounter++;
            spinn.putInt(mContext, "COUNTER", mCounter);
            if (mCounter == 1) {
                DateFormats dateFormats = new DateFormats();
                String sCurrentDate = dateFormats.getCurrentDate();
                spinn.putString(mContext, "LAST_LAUNCH", sCurrentDate);
            }
            spinn.putLong(mContext, "LAST_LAUNCH_DATE_TIMESTAMP", new Date().getTime());
        } catch (Exception ignored) {
        }
    }

    // For a card that is not editable, outside dialog mode, tells the listener through
    // onCardNothingEditable(true) and builds the informational dialog, whose cancel callback
    // reports onShowForDialogBox(true). A null or editable card does nothing; context must be a
    // FragmentActivity.
    public static void nonEditablePopup(Context context, Card mCardInfo, boolean isEdit, boolean isDialogBox, INonEditablePoup inNonEditablePoup) {
        FragmentActivity fragmentActivity = (FragmentActivity) context;
        fragmentActivity.getSupportFragmentManager();
        if (mCardInfo != null && !mCardInfo.getCardEditable() && !isDialogBox) {
            inNonEditablePoup.onCardNothingEditable(true);
            new DialogBox(context, context.getResources().getString(StringIds.nonEditableTitle), context.getResources().getString(StringIds.nonEditableMessage), context.getResources().getString(android.R.string.ok), new IDialogBoxListener() {
                @Override
                public void getInputData(CharSequence charSequence) {

                }

                @Override
                public void onDialogOkPressed() {

                }

                @Override
                public void onDialogCancelPressed() {
                    inNonEditablePoup.onShowForDialogBox(true);

                }

                @Override
                public void getListSelectData(int position, String item, String id, Organization mSelectedItemKeyValuePair) {

                }
            });
        }
    }

    // Hides the keyboard before finishing, while the focused view still has a window token.
    public static void onBackPressed(Activity activity) {
        hideSoftKeyboard(activity);
        activity.finish();
    }

    // Request code 1 keeps this PendingIntent apart from the one openAppFromWidgetsIdCardWithLogin
    // makes for the same activity with code 0. Extras do not make PendingIntents distinct, so with
    // equal codes FLAG_UPDATE_CURRENT would replace one intent's extras with the other's.
    public static void openAppForCardView(Context context, RemoteViews remoteViews, int layoutId) {
        if (context == null || remoteViews == null) {
            Timber.d("Context or RemoteViews is null. Cannot set click pending intent.");
            return;
        }

        Intent intent = new Intent(context, DashboardNativeActivity.class);
        // A widget click has no activity to start from, so the activity needs a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("FROM_WIDGETS_PENDING_INTENT_CARD_VIEW", true);
        // FLAG_IMMUTABLE stops the receiver from changing the intent, and apps targeting Android
        // 12 or later must state mutability for every PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 1,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        remoteViews.setOnClickPendingIntent(layoutId, pendingIntent);
    }

    // Opens the splash screen; its request code 0 does not clash with the dashboard intents
    // because the target activity differs.
    public static void openAppFromWidgets(Context context, RemoteViews remoteViews, int layoutId) {
        if (context == null || remoteViews == null) {
            Timber.d("Context or RemoteViews is null. Cannot set click pending intent.");
            return;
        }

        Intent intent = new Intent(context, SplashScreen.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        remoteViews.setOnClickPendingIntent(layoutId, pendingIntent);
    }

    // Opens the dashboard with the FROM_WIDGETS extra, for a widget shown while a user is signed
    // in.
    public static void openAppFromWidgetsIdCardWithLogin(Context context, RemoteViews remoteViews, int layoutId) {
        if (context == null || remoteViews == null) {
            Timber.d("Context or RemoteViews is null. Cannot set click pending intent.");
            return;
        }

        Intent intent = new Intent(context, DashboardNativeActivity.class);
        intent.putExtra("FROM_WIDGETS_PENDING_INTENT", "FROM_WIDGETS");
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        remoteViews.setOnClickPendingIntent(layoutId, pendingIntent);
    }

    // Opens the welcome screen with the same FROM_WIDGETS extra, for a widget shown while no user
    // is signed in.
    public static void openAppFromWidgetsIdCardWithoutLogin(Context context, RemoteViews remoteViews, int layoutId) {
        if (context == null || remoteViews == null) {
            Timber.d("Context or RemoteViews is null. Cannot set click pending intent.");
            return;
        }

        Intent intent = new Intent(context, WelcomeAddIdCard.class);
        intent.putExtra("FROM_WIDGETS_PENDING_INTENT", "FROM_WIDGETS");
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        remoteViews.setOnClickPendingIntent(layoutId, pendingIntent);
    }

    // Opens the web mail page in whatever browser handles it; context must be an Activity.
    private static void openGmailBrowser(Context context) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.google.com/gmail/"));
        activity.startActivity(intent);
    }

    // Sets both the older app_package and app_uid extras and the EXTRA_APP_PACKAGE key, so the
    // app's own notification settings open on older and newer platform versions; context must be
    // an Activity.
    public static void openNotificationSettingScreen(Context context) {
        Activity activity = (Activity) context;
        Intent intent = new Intent();
        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        intent.putExtra("app_package", context.getPackageName());
        intent.putExtra("app_uid", context.getApplicationInfo().uid);
        intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
        activity.startActivity(intent);
    }

    // startActivity runs before finishAffinity, so the new screen is already starting when the old
    // ones close.
    public static void openWelcomeIdCardActivity(Activity activity, Class<?> targetClass) {
        if (activity == null || targetClass == null) {
            Timber.d("Activity or target class is null. Cannot proceed.");
            return;
        }

        try {
            Intent intent = new Intent(activity, targetClass);
            activity.startActivity(intent);
            activity.finishAffinity(); // Clear the stack
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    // Disables the view for 3 seconds to absorb repeated taps, then enables it again from a posted
    // task.
    public static void preventTwoClick(final View view) {
        view.setEnabled(false);
        view.postDelayed(() -> view.setEnabled(true), 3000);
    }

    // Logs a SHA-1 digest (the "SHA" algorithm name) of each signing certificate, Base64 without
    // line breaks, under the HASH_KEY tag.
    public static void printHashKey(Context context) {
        try {
            PackageInfo info;
            info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature sign : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(sign.toByteArray());
                String hashKey = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                Timber.tag("HASH_KEY").d("Hash Key: %s", hashKey);
            }
        } catch (Exception e) {
            Timber.tag("HASH_KEY").e(e, "printHashKey()");
        }
    }

    // Logs the content at error level under the given tag.
    public static void printLog(String mTag, String mContent) {
        Timber.tag(mTag).e(mContent);
    }

    // Divides by the font scale density, which includes the user's font size setting: 32 px with
    // scaledDensity 2 gives 16 sp. A null context returns the input.
    public static float pxToSp(float px, Context context) {
        if (context == null) {
            Timber.e("Context is null in pxToSp method");
            return px; // Return the pixel value as a fallback
        }
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return px / displayMetrics.scaledDensity;
    }

    // Handles pages asking for a new window, such as target=_blank links, by sending the touched
    // link to an external app instead.
    public static WebChromeClient redirectWebViewBlankTargetToBrowser() {
        return new WebChromeClient() {

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                String url = null;
                try {
                    // For a link hit getExtra holds the link URL; for other hit types it can be an
                    // image URL or null, and null skips the launch.
                    WebView.HitTestResult result = view.getHitTestResult();
                    if (result != null) url = result.getExtra();

                    Context context = view.getContext();

                    if (url != null && context != null) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                } catch (Exception e) {
                    Timber.d(e);
                }
                // Returning false tells the WebView no window was created, so the current page
                // stays as it is.
                return false;
            }
        };
    }

    // Signs out of one region and keeps the others: per-region keys are the name with the code
    // appended, so "AUTH_TOKEN" with "us" removes "AUTH_TOKENus". Unlike logOutSuccess it keeps
    // the database helper open, deletes only this region's rows and does not navigate.
    public static void regionLogOutSuccess(Activity activity, String mLogoutMessage, PreferenceStore spinn, String regionCode) {
        try {
            // Show a toast message indicating successful logout
            showToastMessage(mLogoutMessage, activity, true);
            // Delete the signature associated with the account
            SignatureHelper signature = new SignatureHelper();
            deleteSignature(activity, signature);
            // Reset current source identity provider
            UtilsNew.INSTANCE.setCurrentSourceIdp(null);

            // Remove sensitive data from SharedPreferences
            spinn.remove(activity, "DEVICE_TOKEN" + regionCode);
            spinn.remove(activity, "AUTH_TOKEN" + regionCode);
            spinn.remove(activity, "USER_TOKEN" + regionCode);
            spinn.remove(activity, "USER_PROFILE_PHOTO" + regionCode);

            // Delete cache
            deleteCache(activity);
            // Get an instance of the DatabaseHelperDashBoardInfo
            DatabaseHelperDashBoardInfo dbHandler = DatabaseHelperDashBoardInfo.getInstance(activity.getApplicationContext());
            try {
                // Delete stored signatures for cards related to the specific regionCode
                ArrayList<Card> cardArrayList = dbHandler.getCardInfoData(regionCode);
                // The card list is read before the card rows below are deleted, since the
                // signature file names come from card ids.
                if (!cardArrayList.isEmpty()) {
                    for (Card cards : cardArrayList) {
                        // Build the file path for the signature
                        String signaturePath = activity.getFilesDir().getPath() + File.separator + cards.getCardId() + ".png";
                        Uri mImageUrl = Uri.parse("file://" + signaturePath);

                        // If the signature file exists, delete it
                        if (mImageUrl.getPath() != null) {
                            File mSignatureFile = new File(mImageUrl.getPath());
                            if (mSignatureFile.exists()) {
                                if (!mSignatureFile.delete()) {
                                    Timber.d("Failed to delete signature file: %s", mSignatureFile.getAbsolutePath());
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Timber.d(e, "Error while deleting card signatures");
            }
            // The email is read before the user row is deleted, so it can be checked against the
            // emails of the users that remain.
            try {
                // Retrieve the user's email if available
                String userEmail = dbHandler.getUserEmail(regionCode);

                // Delete user-specific information from the database
                dbHandler.deleteRecordFromTable("iDeeDashboardUserInfo", regionCode);
                if (!dbHandler.getAllEmailList().contains(userEmail)) {
                    // If no other users exist with the same email, delete card invitation data
                    dbHandler.deleteRecordFromTable("iDeeDashboardLanleRiaInfo", regionCode);
                }

                // Delete card-related data
                dbHandler.deleteRecordFromTable("iDeeDashboardCardFieldsJsonInfo", regionCode);
                dbHandler.deleteRecordFromTable("iDeeDashboardCardInfo", regionCode);

                // Reset default region if the current region was deleted
                if (regionCode.equalsIgnoreCase(spinn.getString(activity, "DEFAULT_REGION"))) {
                    spinn.putString(activity, "DEFAULT_REGION", dbHandler.getFirstRegion());
                }

                // Reset session state
                SessionState.getInstance().setCompressed(true);

                // Restart any services
                startService(activity);

            } catch (Exception e) {
                Timber.d(e, "Error while handling database operations");
            }
        } catch (Exception e) {
            Timber.d(e, "Error during region logout process");
        }
    }

    // Pops synchronously one entry at a time until the back stack is empty; popBackStackImmediate
    // must not be called while the manager is executing transactions.
    public static void removeAllFragments(FragmentManager fragmentManager) {
        while (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
        }
    }

    // Builds a new bitmap; for 90 and 270 width and height swap, so 400×300 becomes 300×400. The
    // input bitmap is not recycled, and filtering smooths angles that are not right angles.
    public static Bitmap rotateImage(Bitmap mBitmap, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotatedBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(),
                matrix, true);
        return rotatedBitmap;
    }

    // Reads the EXIF orientation from the Uri's file path and returns a rotated decode for 90, 180
    // or 270; normal and any other value, mirrored ones included, give null, so callers keep their
    // own bitmap then. An unreadable file throws IOException to the caller.
    public static Bitmap rotateImageIfRequired(Uri mImageUrl) throws IOException {
        ExifInterface exifInterface = new ExifInterface(mImageUrl.getPath());
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(BitmapFactory.decodeFile(mImageUrl.getPath()), 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(BitmapFactory.decodeFile(mImageUrl.getPath()), 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(BitmapFactory.decodeFile(mImageUrl.getPath()), 270);
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                return null;
        }
    }

    // Loads the overlay script from assets into the WebView, then applies the card animation
    // settings to it.
    public static void runCardScriptInWebView(final Context context, final WebView mWebView) {
        addOverlayScriptToWebPage(context, mWebView);
        setWebviewAnimationConditionsForCard(context, mWebView);
    }

    // Writes the bitmap as JPEG at quality 90 to Image.jpg in the files directory, deleting any
    // earlier file first, so only the latest image is kept. Errors are logged and the caller is
    // not told.
    public static void saveImage(Context context, Bitmap finalBitmap) {
        try {
            File myDir = context.getFilesDir();
            myDir.mkdirs();

            int n = 10000;
            int ten = RANDOM.nextInt(n);
            String fname = "Image.jpg";
            File file = new File(myDir, fname);
            if (file.exists()) file.delete();
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
        } catch (Exception exception) {
            Timber.d(exception);
        }
    }

    // The hint is the visible hint text, a space, then the title scaled to size 0, so the title
    // takes no visible space but is still part of the hint's characters.
    public static void setContentDescriptionForHint(Context context, EditText txtView, String hint, String title) {
        SpannableString ss = new SpannableString("" + hint);
        int titleLength = hint.length();
        float value = 1;
        ss.setSpan(new RelativeSizeSpan(value), 0, titleLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        SpannableString ss1 = new SpannableString("" + title);
        ss1.setSpan(new RelativeSizeSpan(value * 0.0f), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        CharSequence myTxt = TextUtils.concat(ss, " ", ss1);
        txtView.setHint(myTxt);
    }

    // Skips navigation once the activity has saved its state, because commit would then throw
    // IllegalStateException; the deep link is dropped rather than queued. The back-stack entry
    // uses the card-issue fragment's tag.
    public static void setDeepLinkNavigationFragment(Fragment mFragment, FragmentActivity mActivity, Organization mOrganization, Bundle bundle) {

        try {
            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
            if (!fragmentManager.isStateSaved()) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                bundle.putParcelable("ORGANIZATION_MODEL", mOrganization);
                mFragment.setArguments(bundle);
                transaction.addToBackStack(CardIssueFragment.TAG);
                transaction.replace(ResourceIds.fragmentContainer, mFragment);
                transaction.commit();
            }
        } catch (Exception ignored) {
        }
    }

    // Opens a card screen with the card under CARD_MODEL and the create-or-update flag; the
    // back-stack entry is named id. A null bundle gives the fragment no arguments.
    public static void setFragment(Context context, Fragment fragment, String id, Bundle bundle, boolean isEditable, Card cardInfo) {
        FragmentActivity fragmentActivity = (FragmentActivity) context;
        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        //Pass data to another fragment
        if (bundle != null) {
            bundle.putParcelable("CARD_MODEL", cardInfo);
            bundle.putBoolean("CARD_CREATION_UPDATE", isEditable);
            fragment.setArguments(bundle);
        }
        transaction.addToBackStack(id);

        transaction.replace(ResourceIds.fragmentContainer, fragment);
        //Commit the transaction
        transaction.commit();
    }

    // Passes the selected organization under ORGANIZATION_MODEL; a null bundle gives the fragment
    // no arguments.
    public static void setFragment(Context context, Fragment fragment, String id, Bundle bundle, Organization mSelectSearchKeyValue) {
        FragmentActivity fragmentActivity = (FragmentActivity) context;
        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        //Pass data to another fragment
        if (bundle != null) {
            bundle.putParcelable("ORGANIZATION_MODEL", mSelectSearchKeyValue);
            fragment.setArguments(bundle);
        }
        transaction.addToBackStack(id);

        transaction.replace(ResourceIds.fragmentContainer, fragment);
        //Commit the transaction
        transaction.commit();
    }

    // Adds a back-stack entry with a null name, so it cannot be popped by name, unlike the other
    // setFragment overloads.
    public static void setFragment(Context context, Fragment mFragment, Bundle bundle, Notification mNotification, String name) {
        FragmentActivity fragmentActivity = (FragmentActivity) context;
        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (bundle != null) {
            // Set single object
            bundle.putParcelable("NOTIFICATION_MODEL", mNotification);
            mFragment.setArguments(bundle);
        }
        transaction.addToBackStack(null);
        transaction.replace(ResourceIds.fragmentContainer, mFragment);
        transaction.commit();
    }

    // Passes card name, position, organization, image path and source; IS_FIELD_VALUE is set to
    // true whenever a bundle is given.
    public static void setFragment(Context context, Fragment fragment, String id, Bundle bundle, String selectDataPosition, String cardName, Organization organization, String imagePath, String fromPic) {
        FragmentActivity fragmentActivity = (FragmentActivity) context;
        fragmentActivity.getWindow().getDecorView().announceForAccessibility(id);
        fragmentActivity.getWindow().getDecorView().sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        FragmentTransaction transaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
        if (bundle != null) {
            bundle.putString("CARD_NAME", cardName);
            bundle.putString("SELECT_DATA_POSITION", selectDataPosition);
            bundle.putParcelable("ORGANIZATION_MODEL", organization);
            bundle.putString("IMAGE_PATH", imagePath);
            bundle.putString("FROM_PIC", fromPic);
            bundle.putBoolean("IS_FIELD_VALUE", true);
            fragment.setArguments(bundle);
        }
        transaction.addToBackStack(id);
        transaction.replace(ResourceIds.fragmentContainer, fragment);
        transaction.commit();
    }

    // Passes the feedback and terms URLs; bundle must be non-null and context must be a
    // FragmentActivity.
    public static void setFragmentFeedBackTerms(Activity activity, Fragment mFragment, String id, Bundle bundle, String sFeedBackUrl, String sTermUrl) {
        activity.getWindow().getDecorView().announceForAccessibility(id);
        FragmentActivity fragmentActivity = (FragmentActivity) activity;
        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        //Pass data to another fragment
        bundle.putString("CARD_FEED_BACK_URL", sFeedBackUrl);
        bundle.putString("CARD_TERMS_URL", sTermUrl);
        mFragment.setArguments(bundle);
        transaction.addToBackStack(id);
        transaction.replace(ResourceIds.fragmentContainer, mFragment);
        //Commit the transaction
        transaction.commit();
    }

    // Marks the fragment with IS_DEEP_LINK; errors, such as a commit after state was saved, are
    // only logged.
    public static void setFragmentWithBoolean(Fragment mFragment, FragmentActivity mActivity, String id, Bundle bundle, boolean isDeepLink) {
        try {
            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (bundle != null) {
                // Set single object
                bundle.putBoolean("IS_DEEP_LINK", isDeepLink);
                mFragment.setArguments(bundle);
            }
            transaction.addToBackStack(id);
            transaction.replace(ResourceIds.fragmentContainer, mFragment);
            transaction.commit();
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    // Puts one string pair into the bundle when it is non-null, then replaces the container and
    // adds a back-stack entry named id.
    public static void setFragmentWithBundle(Fragment fragment, String id, Context context, Bundle bundle, String bundleKey, String bundleValue) {
        FragmentActivity fragmentActivity = (FragmentActivity) context;
        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (bundle != null) {
            // Set single object
            bundle.putString(bundleKey, bundleValue);
            fragment.setArguments(bundle);
        }
        transaction.addToBackStack(id);
        transaction.replace(ResourceIds.fragmentContainer, fragment);
        //Commit the transaction
        transaction.commit();
    }

    // All overloads store the position as text under SELECT_DATA_POSITION and the count argument
    // under API_TOKEN, so readers must parse the position back from a string. bundle must be
    // non-null; replace and addToBackStack may come in either order within one transaction.
    public static void setIssueCardResponseFragment(Fragment mFragment, FragmentActivity mFragmentActivity, String id, Bundle bundle, int selectDataPosition, Organization selectKeyValue, CardInfoCard mCardInfoCard, Card mCardInfo, String mNoOfIssuedCard, boolean mIsAddCardNewCard, boolean mIsDeepLink, boolean mIsFirstStep) {
        FragmentManager fragmentManager = mFragmentActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        //Pass data to another fragment
        bundle.putString("SELECT_DATA_POSITION", String.valueOf(selectDataPosition));
        bundle.putParcelable("ORGANIZATION_MODEL", selectKeyValue);
        bundle.putParcelable("CARD_INFO_CARD", mCardInfoCard);
        bundle.putParcelable("CARD", mCardInfo);
        bundle.putString("API_TOKEN", mNoOfIssuedCard);
        bundle.putBoolean("ADD_CARD", mIsAddCardNewCard);
        bundle.putBoolean("IS_DEEP_LINK", mIsDeepLink);
        bundle.putBoolean("IS_FIRST_STEP",mIsFirstStep);
        mFragment.setArguments(bundle);
        transaction.replace(ResourceIds.fragmentContainer, mFragment);
        transaction.addToBackStack(id);
        //Commit the transaction
        transaction.commit();
    }

    // Variant without an organization that also announces id for accessibility before building the
    // transaction.
    public static void setIssueCardResponseFragment(Fragment mFragment, FragmentActivity mFragmentActivity, String id, Bundle bundle, int selectDataPosition, CardInfoCard mCardInfoCard, Card mCardInfo, String mNoOfIssuedCard, boolean mIsAddCardNewCard, boolean mIsDeepLink) {
        mFragmentActivity.getWindow().getDecorView().announceForAccessibility(id);
        mFragmentActivity.getWindow().getDecorView().sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        FragmentTransaction transaction = mFragmentActivity.getSupportFragmentManager().beginTransaction();
        bundle.putString("SELECT_DATA_POSITION", String.valueOf(selectDataPosition));
        bundle.putParcelable("CARD_INFO_CARD", mCardInfoCard);
        bundle.putParcelable("CARD", mCardInfo);
        bundle.putString("API_TOKEN", mNoOfIssuedCard);
        bundle.putBoolean("ADD_CARD", mIsAddCardNewCard);
        bundle.putBoolean("IS_DEEP_LINK", mIsDeepLink);
        mFragment.setArguments(bundle);
        transaction.replace(ResourceIds.fragmentContainer, mFragment);
        transaction.addToBackStack(id);
        transaction.commit();
    }

    // Variant adding the card name and announcing id for accessibility; IS_DEEP_LINK is not set
    // here.
    public static void setIssueCardResponseFragment(Fragment mFragment, FragmentActivity mFragmentActivity, String id, Bundle bundle, int selectDataPosition, Organization selectKeyValue, CardInfoCard mCardInfoCard, Card mCardInfo, String mNoOfIssuedCard, boolean mIsAddCardNewCard, String mCardName) {
        mFragmentActivity.getWindow().getDecorView().announceForAccessibility(id);
        mFragmentActivity.getWindow().getDecorView().sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        FragmentTransaction transaction = mFragmentActivity.getSupportFragmentManager().beginTransaction();
        bundle.putString("SELECT_DATA_POSITION", String.valueOf(selectDataPosition));
        bundle.putParcelable("ORGANIZATION_MODEL", selectKeyValue);
        bundle.putString("CARD_NAME", mCardName);
        bundle.putParcelable("CARD_INFO_CARD", mCardInfoCard);
        bundle.putParcelable("CARD", mCardInfo);
        bundle.putString("API_TOKEN", mNoOfIssuedCard);
        bundle.putBoolean("ADD_CARD", mIsAddCardNewCard);
        mFragment.setArguments(bundle);
        transaction.replace(ResourceIds.fragmentContainer, mFragment);
        transaction.addToBackStack(id);
        transaction.commit();
    }

    // Variant with both the card name and IS_DEEP_LINK, without an accessibility announcement.
    public static void setIssueCardResponseFragment(Fragment mFragment, FragmentActivity mFragmentActivity, String id, Bundle bundle, int selectDataPosition, Organization selectKeyValue, CardInfoCard mCardInfoCard, Card mCardInfo, String mNoOfIssuedCard, boolean mIsAddCardNewCard, String mCardName, boolean mIsDeepLink) {
        FragmentTransaction transaction = mFragmentActivity.getSupportFragmentManager().beginTransaction();
        bundle.putString("SELECT_DATA_POSITION", String.valueOf(selectDataPosition));
        bundle.putParcelable("ORGANIZATION_MODEL", selectKeyValue);
        bundle.putString("CARD_NAME", mCardName);
        bundle.putParcelable("CARD_INFO_CARD", mCardInfoCard);
        bundle.putParcelable("CARD", mCardInfo);
        bundle.putString("API_TOKEN", mNoOfIssuedCard);
        bundle.putBoolean("ADD_CARD", mIsAddCardNewCard);
        bundle.putBoolean("IS_DEEP_LINK", mIsDeepLink);
        mFragment.setArguments(bundle);
        transaction.replace(ResourceIds.fragmentContainer, mFragment);
        transaction.addToBackStack(id);
        transaction.commit();
    }

    // Widest variant, adding IS_FIRST_STEP, ACCESS_CODE and CUSTOMER_REF to the keys the other
    // overloads set.
    public static void setIssueCardResponseFragment(Fragment mFragment, FragmentActivity mFragmentActivity, String id, Bundle bundle, int selectDataPosition, Organization selectKeyValue, CardInfoCard mCardInfoCard, Card mCardInfo, String mNoOfIssuedCard, boolean mIsAddCardNewCard, String mCardName, boolean mIsDeepLink, boolean mIsFirstStep, String mAccessCode, String mCustomerRef) {
        FragmentTransaction transaction = mFragmentActivity.getSupportFragmentManager().beginTransaction();
        bundle.putString("SELECT_DATA_POSITION", String.valueOf(selectDataPosition));
        bundle.putParcelable("ORGANIZATION_MODEL", selectKeyValue);
        bundle.putString("CARD_NAME", mCardName);
        bundle.putParcelable("CARD_INFO_CARD", mCardInfoCard);
        bundle.putParcelable("CARD", mCardInfo);
        bundle.putString("API_TOKEN", mNoOfIssuedCard);
        bundle.putBoolean("ADD_CARD", mIsAddCardNewCard);
        bundle.putBoolean("IS_DEEP_LINK", mIsDeepLink);
        bundle.putBoolean("IS_FIRST_STEP", mIsFirstStep);
        bundle.putString("ACCESS_CODE", mAccessCode);
        bundle.putString("CUSTOMER_REF", mCustomerRef);
        mFragment.setArguments(bundle);
        transaction.replace(ResourceIds.fragmentContainer, mFragment);
        transaction.addToBackStack(id);
        transaction.commit();
    }

    // Clears the three SSO_* keys written by loginSSO and loginSSOInvitation; STATE_VALUE is left
    // in place.
    public static void setNullSsoData(Context mContext, PreferenceStore spinn) {
        spinn.remove(mContext, "SSO_INSTITUTE_ID");
        spinn.remove(mContext, "SSO_API_TOKEN");
        spinn.remove(mContext, "SSO_TEMPLATE_ID");
    }

    // Chooses how to add links by the number of digits in the text: 11 digits fall in the 6–15
    // range and get phone links only; 1–4 digits get phone, email and web links; more than 15 use
    // the platform phone pattern; none or exactly 5 digits get email and web links only.
    public static void setPhoneLink(TextView s, int color) {
        if (s != null) {
            String input = s.getText().toString();

            // Removing every non-digit first means the length tests count digits only, so spaces,
            // dashes and letters do not count.
            String str = input.replaceAll("\\D", "");
            if (str.matches("[0-9]+") && str.length() <= 4) {
                Linkify.addLinks(s, Utils.PHONE_PATTERN, "tel:", Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter);
                // LinkMovementMethod makes the added URL spans respond to taps; without it the
                // links are styled but inactive.
                s.setMovementMethod(LinkMovementMethod.getInstance());
                s.setLinkTextColor(color);
                Linkify.addLinks(s, Patterns.EMAIL_ADDRESS, "mailto:");
                s.setLinkTextColor(color);
                Linkify.addLinks(s, Patterns.WEB_URL, "https://");
                s.setMovementMethod(LinkMovementMethod.getInstance());
                s.setLinkTextColor(color);
                Linkify.addLinks(s, Patterns.WEB_URL, "http://");
                s.setMovementMethod(LinkMovementMethod.getInstance());
                s.setLinkTextColor(color);
            } else if (str.matches("[0-9]+") && str.length() >= 6 && str.length() <= 15) {
                Linkify.addLinks(s, Utils.PHONE_PATTERN, "tel:", Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter);
                s.setMovementMethod(LinkMovementMethod.getInstance());
                s.setLinkTextColor(color);
            } else if (containsNumber(str) && str.length() > 15) {
                Linkify.addLinks(s, Patterns.PHONE, "tel:", Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter);
                s.setMovementMethod(LinkMovementMethod.getInstance());
                s.setLinkTextColor(color);
            } else {
                Linkify.addLinks(s, Patterns.EMAIL_ADDRESS, "mailto:");
                s.setLinkTextColor(color);
                Linkify.addLinks(s, Patterns.WEB_URL, "https://");
                s.setMovementMethod(LinkMovementMethod.getInstance());
                s.setLinkTextColor(color);
                Linkify.addLinks(s, Patterns.WEB_URL, "http://");
                s.setMovementMethod(LinkMovementMethod.getInstance());
                s.setLinkTextColor(color);
            }
        }
    }

    // Returns RESULT_OK with an empty intent and closes, so the caller's onActivityResult sees
    // success with no data.
    public static void setResultActivity(Activity activity) {
        Intent resultIntent = new Intent();
        activity.setResult(Activity.RESULT_OK, resultIntent);
        activity.finish();
    }

    // Returns RESULT_OK with the caller's intent as the result data and closes the activity.
    public static void setResultActivity(Activity activity, Intent mIntent) {
        activity.setResult(Activity.RESULT_OK, mIntent);
        activity.finish();
    }

    // Returns RESULT_OK with the string list under key, then closes the activity.
    public static void setResultFromActivity(Activity activity, String key, ArrayList<String> value) {
        Intent resultIntent = new Intent();
        resultIntent.putStringArrayListExtra(key, value);
        activity.setResult(Activity.RESULT_OK, resultIntent);
        activity.finish();
    }

    // Besides returning RESULT_OK with one extra, a call where the PIN was not verified clears
    // IS_PIN_NOT_SET and writes KEY_IS_LOCKED as "IS_LOCKED", the value callPassCodeActivity
    // checks. IS_NOT_REGISTERED is cleared on every call.
    public static void setResultFromActivityPutExtra(Activity activity, String key, String value, boolean isPinVerified) {
        PreferenceStore spinn = new PreferenceStore();
        Intent resultIntent = new Intent();
        resultIntent.putExtra(key, value);
        activity.setResult(Activity.RESULT_OK, resultIntent);
        // It will set in Pref
        if (!isPinVerified) {
            spinn.putBoolean(Id123Application.Companion.getInstance().getApplicationContext(), "IS_PIN_NOT_SET", false);
            spinn.putString(activity, "KEY_IS_LOCKED", "IS_LOCKED");
        }
        spinn.putBoolean(Id123Application.Companion.getInstance().getApplicationContext(), "IS_NOT_REGISTERED", false);
        activity.finish();
    }

    // For "phone" and "website" or "url" the shown text is value underlined, or phoneOrUrl when
    // value counts as empty by isNull, while a click always uses phoneOrUrl. Any other type goes
    // to setPhoneLink, which adds links by pattern.
    public static void setTextViewHyperLink(Context mContext, TextView txt, String value, String phoneOrUrl, String type, int linkColor) {
        String mText = value;
        txt.setText(mText);
        if (type.equals("phone")) {
            //If Label is Phone and not empty
            SpannableString content = new SpannableString(mText);
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            txt.setText(content);
            if (isNull(mText)) {
                //if value is null set phone or url as a dynamically
                content = new SpannableString(phoneOrUrl);
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                txt.setText(content);
            }
            txt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {

                        txt.setMovementMethod(LinkMovementMethod.getInstance());
                        // ACTION_DIAL only fills in the dialer, so no call permission is needed.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        String mUrlOrPhone = phoneOrUrl;
                        // Set the data for the intent as the phone number.
                        intent.setData(Uri.parse("tel:" + mUrlOrPhone));
                        mContext.startActivity(intent);
                    } catch (Exception e) {
                        Timber.d(e);
                    }
                }
            });
        } else if (type.equals("website") || type.equals("url")) {
            //If Label is website or URL and not empty
            SpannableString content = new SpannableString(mText);
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            txt.setText(content);
            //if value is null set phone or url as a dynamically
            if (isNull(mText)) {
                content = new SpannableString(phoneOrUrl);
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                txt.setText(content);
            }
            txt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        txt.setMovementMethod(LinkMovementMethod.getInstance());
                        String mUrlOrPhone = phoneOrUrl;
                        String mPrefix = "http://";
                        String mPrefixS = "https://";
                        if (!(mUrlOrPhone.startsWith(mPrefix) || mUrlOrPhone.startsWith(mPrefixS))) {
                            mUrlOrPhone = mPrefix + mUrlOrPhone;
                        }
                        Intent webIntent = new Intent(Intent.ACTION_VIEW);
                        String urlString = mUrlOrPhone;
                        webIntent.setData(Uri.parse(urlString));
                        mContext.startActivity(webIntent);
                    } catch (Exception e) {
                        Timber.d(e);
                    }
                }
            });
        } else {
            setPhoneLink(txt, linkColor);
        }
    }

    // Sets the app-wide night mode from preferences; non-Activity contexts change nothing, and
    // errors are logged.
    public static void setTheme(PreferenceStore spinn, Context context) {
        try {
            if (context instanceof Activity) {
                Activity mActivity = (Activity) context;
                // Below Android 9 (API 28) night mode is not offered: light mode is forced with a
                // white status bar and dark status icons.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    mActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    mActivity.getWindow().setStatusBarColor(Color.WHITE);
                } else {
                    // An explicit DARK_MODE choice applies only when DARK_MODE_SYSTEM_DEFAULT
                    // exists and is false; a missing key follows the system setting.
                    if (spinn.containsKey("DARK_MODE_SYSTEM_DEFAULT", context) && !spinn.getBoolean(context, "DARK_MODE_SYSTEM_DEFAULT")) {
                        if (spinn.getBoolean(context, "DARK_MODE")) {
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                        } else {
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                        }
                    } else {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    }
                }
            }
        } catch (Exception e) {
            Timber.e(e, "Error occurred while setting the app theme");
        }

    }

    public static void setWebviewAnimationConditionsForCard(final Context context, final WebView mWebView) {
    }

    public static void setWindowFlags(Activity activity) {
    }

    // Hex-encodes the SHA-256 of the UTF-8 bytes as 64 lowercase characters, padding bytes below
    // 0x10 with a leading zero so 0x0a is written "0a". A missing algorithm is rethrown unchecked.
    public static String sha256ConvertString(final String base) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] hash = digest.digest(base.getBytes(StandardCharsets.UTF_8));
            final StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                // Masking with 0xff gives the unsigned value of a negative byte: (byte)0xf0 is
                // −16, masked 240, written "f0".
                final String hex = Integer.toHexString(0xff & hash[i]);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    // Compares STATE_BUNDLE_VALUE from the launching intent's extras with the stored
    // STATE_BUNDLE_VALUE, ignoring case, and builds an alert only when they differ. Missing
    // extras, or a value that isNull treats as empty, skip the check.
    public static void showDialogBoxWhenSSOStateInvalid(Activity activity, PreferenceStore spinn) {
        if (activity.getIntent().getExtras() != null) {
            String mStateBundleValue = activity.getIntent().getExtras().getString("STATE_BUNDLE_VALUE");
            if (!isNull(mStateBundleValue)) {
                if (!spinn.getString(activity, "STATE_BUNDLE_VALUE").equalsIgnoreCase(mStateBundleValue)) {
                    //set dialog box
                    DialogBox dialogBox = new DialogBox(activity, activity.getResources().getString(StringIds.alertTitle), activity.getResources().getString(StringIds.ssoStateInvalidMessage), activity.getResources().getString(StringIds.okButton), new IDialogBoxListener() {
                        @Override
                        public void getInputData(CharSequence charSequence) {

                        }

                        @Override
                        public void onDialogOkPressed() {

                        }

                        @Override
                        public void onDialogCancelPressed() {

                        }

                        @Override
                        public void getListSelectData(int position, String item, String id, Organization mSelectedItemKeyValuePair) {

                        }
                    });
                }
            }
        }
    }

    // Shows a long snackbar on the activity's content view with black, centred 18sp text on an
    // error or success background. A null context returns silently; a context that is not an
    // Activity throws ClassCastException.
    public static void showMessage(String text, Context mContext, boolean isError) {
        if (mContext == null) return;
        Activity activity = (Activity) mContext;
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG);
        View snackBarView = snackbar.getView();
        TextView tv = (TextView) snackBarView.findViewById(com.google.android.material.R.id.snackbar_text);
        tv.setTextSize(18f);
        tv.setTextColor(Color.BLACK);
        if (isError) {
            snackBarView.setBackgroundResource(ColorIds.errorColor);
        } else {
            snackBarView.setBackgroundResource(ColorIds.successColor);
        }
        tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        snackbar.show();
    }

    // OK opens the system location settings; cancel does nothing. context must be an Activity.
    public static void showSettingsAlert(Context context) {
        Activity mActivity = (Activity) context;
        DialogBox mDialogBox = new DialogBox(mActivity, mActivity.getResources().getString(StringIds.alertTitle), mActivity.getResources().getString(StringIds.locationServicesMessage), context.getResources().getString(StringIds.openSettingsButton), context.getResources().getString(android.R.string.cancel), new IDialogBoxListener() {
            @Override
            public void getInputData(CharSequence charSequence) {

            }

            @Override
            public void onDialogOkPressed() {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                mActivity.startActivity(intent);
            }

            @Override
            public void onDialogCancelPressed() {

            }

            @Override
            public void getListSelectData(int position, String item, String id, Organization mSelectedItemKeyValuePair) {

            }
        });
    }

    // Colors come from the application context rather than the layout's, multi-line text is
    // allowed, and the message is announced for accessibility after show. Any failure is only
    // logged.
    public static void showSnackBar(final CoordinatorLayout mCLayout, String message, boolean isError) {
        try {
            final Snackbar mSnackBar = Snackbar.make(mCLayout, message, Snackbar.LENGTH_LONG);
            final View mSnackBarView = mSnackBar.getView();


            int color = Id123Application.Companion.getInstance().getApplicationContext().getResources().getColor(isError ? ColorIds.errorColor : ColorIds.successColor);
            mSnackBarView.setBackgroundColor(color);
            final TextView mTxtView = (TextView) mSnackBarView.findViewById(com.google.android.material.R.id.snackbar_text);
            mTxtView.setSingleLine(false);
            mTxtView.setTextSize(18f);
            int txtColor = Id123Application.Companion.getInstance().getApplicationContext().getResources().getColor(android.R.color.black);
            mTxtView.setTextColor(txtColor);
            mTxtView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            mSnackBar.show();
            mSnackBar.getView().announceForAccessibility(message);
        } catch (Exception e) {
            Timber.tag("SNACKBAR").d(e);
        }
    }

    // The toast looks the same for errors and successes.
    public static void showToastMessage(String text, Context context, boolean isError) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    // Removes spaces and puts the cursor at the end. Meant to run from a text watcher: setText
    // triggers the watcher again, and on that pass the text has no spaces, so the check below
    // stops the loop.
    public static void spaceKeyDisable(Editable mText, EditText mTxtEmail) {
        String editTextString = mText.toString();
        String noSpace = editTextString.replaceAll(" ", "");
        // Resetting the text only when it changed avoids needless cursor jumps and endless
        // re-entry.
        if (!mText.toString().equals(noSpace)) {
            mTxtEmail.setText(noSpace);
            mTxtEmail.setSelection(noSpace.length());
        }
    }

    // To call activity from fragment and passing data
    public static void startActivity(Activity mActivity, Class mClass, Bundle bundle, boolean isFinishing, String backActivity) {
        // Copies the bundle's entries into the intent's extras; a null bundle starts the activity
        // with none. The current activity stays open.
        Intent intent = new Intent(mActivity, mClass);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        mActivity.startActivity(intent);
    }

    // Announces after starting, so screen readers report the new screen; the string pair is added
    // only when bundle is non-null.
    public static void startActivity(Activity mActivity, Class mClass, Bundle bundle, String mKey, String mData, boolean isFinishing, String announcement) {
        Intent intent = new Intent(mActivity, mClass);
        if (bundle != null) {
            bundle.putString(mKey, mData);
            intent.putExtras(bundle);
        }
        mActivity.startActivity(intent);
        mActivity.getWindow().getDecorView().announceForAccessibility(announcement);
        mActivity.getWindow().getDecorView().sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
    }

    // Adds two string pairs, and only when bundle is non-null; the current activity stays open.
    public static void startActivity(Activity mActivity, Class mClass, Bundle bundle, String mKey, String mData, String mSecondKey, String mSecondData, boolean isFinishing) {
        Intent intent = new Intent(mActivity, mClass);
        if (bundle != null) {
            bundle.putString(mKey, mData);
            bundle.putString(mSecondKey, mSecondData);
            intent.putExtras(bundle);
        }
        mActivity.startActivity(intent);
    }


    // finishAffinity after the start closes this activity and those below it in the same task,
    // leaving the new one as the root; errors are logged.
    public static void startActivityFinish(Activity mActivity, Class mClass, Bundle bundle, boolean isFinishing) {
        try {
            Intent intent = new Intent(mActivity, mClass);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            mActivity.startActivity(intent);
            mActivity.finishAffinity();
        } catch (Exception e) {
            Timber.d(e);
        }

    }

    // Used after logout so the target becomes the only remaining screen; unlike
    // startActivityFinish, errors are not caught here.
    public static void startActivityFinishAfterLogout(Activity mActivity, Class mClass) {
        Intent intent = new Intent(mActivity, mClass);
        mActivity.startActivity(intent);
        mActivity.finishAffinity();
    }

    // Starts the activity for a result under requestCode, with the bundle's entries as extras when
    // it is non-null.
    public static void startActivityForResult(Activity mActivity, Class mClass, Bundle bundle, boolean isFinishing, int requestCode, String url) {
        Intent intent = new Intent(mActivity, mClass);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        mActivity.startActivityForResult(intent, requestCode);
    }

    // Adds one string pair when bundle is non-null and starts for a result under requestCode.
    public static void startActivityResult(Activity mActivity, Class mClass, Bundle bundle, String mKey, String mData, int requestCode, boolean isFinishing) {
        Intent intent = new Intent(mActivity, mClass);
        if (bundle != null) {
            bundle.putString(mKey, mData);
            intent.putExtras(bundle);
        }
        mActivity.startActivityForResult(intent, requestCode);
    }

    public static void startActivityResult(Activity mActivity, Class mClass, Bundle bundle, String mKey, String mData, String mSecondKey, String mSecondData, int requestCode, boolean isFinishing) {
        Intent intent = new Intent(mActivity, mClass);
        if (bundle != null) {
            bundle.putString(mKey, mData);
            bundle.putString(mSecondKey, mSecondData);
            intent.putExtras(bundle);
        }
        mActivity.startActivityForResult(intent, requestCode);
    }

    public static void startActivityResult(Activity mActivity, Class mClass, int requestCode, boolean isFinishing) {
        mActivity.startActivityForResult(new Intent(mActivity, mClass), requestCode);
    }

    public static void startActivityResultBoolean(Activity mActivity, Class mClass, Bundle bundle, String mKey, boolean mData, String mKeyVerifiedCard, boolean mVerifiedData, int requestCode, boolean isFinishing) {
        Intent intent = new Intent(mActivity, mClass);
        if (bundle != null) {
            bundle.putBoolean(mKey, mData);
            bundle.putBoolean(mKeyVerifiedCard, mVerifiedData);
            intent.putExtras(bundle);
        }
        mActivity.startActivityForResult(intent, requestCode);
    }

    // The Uri travels as the intent's data, with IS_FROM_CAMERA telling the receiver its source.
    public static void startActivityResultPassUri(Activity mActivity, Class mClass, Uri mData, int requestCode, boolean isFinishing, boolean mIsFromCamera) {
        Intent intent = new Intent(mActivity, mClass);
        intent.setData(mData);
        intent.putExtra("IS_FROM_CAMERA", mIsFromCamera);
        mActivity.startActivityForResult(intent, requestCode);
    }

    // From Android 8 (API 26) starting a service while the app is in the background throws
    // IllegalStateException, so the start is skipped then; older versions start it in every case.
    public static void startService(Activity activity) throws Exception {
        Intent intent = new Intent(activity, WidgetsService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!isAppIsInBackground(activity)) {
                activity.startService(intent);
            }
        } else {
            activity.startService(intent);
        }
    }

    public static void stopService(Activity activity) {
        activity.stopService(new Intent(activity, WidgetsService.class));
    }

    // Replaces the stored card JSON for mRegion: an empty list just deletes the region's rows, a
    // non-empty one is sorted, converted and written after the old rows are deleted.
    public static void storeCardWithFieldsData(final ArrayList<Card> cardInfoArrayList, DatabaseHelperDashBoardInfo dbHandler, String mRegion) {
        try {
            if (cardInfoArrayList.isEmpty()) {
                //Delete stored card & its fields data
                dbHandler.deleteRecordFromTable("iDeeDashboardCardFieldsJsonInfo", mRegion);
            }
            if (!cardInfoArrayList.isEmpty()) {
                try {
                    // Newest lastUpdated first; a pair with a missing timestamp compares equal. If
                    // the sort throws, it is logged and the list is stored in the order given.
                    Collections.sort(cardInfoArrayList, new Comparator<Card>() {
                        public int compare(Card o1, Card o2) {
                            if (o2.getLastUpdated() != null && o1.getLastUpdated() != null) {
                                return o2.getLastUpdated().compareTo(o1.getLastUpdated());
                            } else {
                                return 0;
                            }
                        }
                    });
                } catch (Exception ignored) {
                    Timber.d(ignored);
                }
                // The region's old rows are deleted before inserting, so rows from an earlier call
                // for mRegion do not remain beside the new ones.
                JsonArray jsonArr = convertArrayListIntoJsonArray(cardInfoArrayList);
                //Delete stored card & its fields data
                dbHandler.deleteRecordFromTable("iDeeDashboardCardFieldsJsonInfo", mRegion);
                //Insert card & its fields data
                dbHandler.insertCardJsonInfo(jsonArr, mRegion);
            }
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    // Writes SUCCESS_TUTORIAL during logout so it is set again after preferences were trimmed; a
    // non-Activity context writes nothing and logs a warning.
    private static void storeSharedPreferenceForTutorialInLogOut(Context context) {
        if (context instanceof Activity) {
            PreferenceStore spinn = new PreferenceStore();
            spinn.putString(context, "SUCCESS_TUTORIAL", "SUCCESS_TUTORIAL");
        } else {
            Timber.w("Context provided is not an Activity.");
        }
    }

    // Stores USER_TOKEN and DEVICE_TOKEN under the plain keys; a null along the response chain
    // throws to the caller.
    public static void storeTokensInSharedPreference(Context context, VerifySuccess verifySuccess, PreferenceStore spinn) {
        spinn.putString(context, "USER_TOKEN", verifySuccess.getResponse().getUserToken());
        spinn.putString(context, "DEVICE_TOKEN", verifySuccess.getResponse().getDeviceToken());
    }

    // Runs when the server reports this device unlinked. With more than one user row, only the
    // default region is signed out and the dashboard restarts for the remaining accounts;
    // otherwise a snackbar shows region as its text and the full local sign-out follows after a
    // delay. The region argument is also passed to regionLogOutSuccess as its message.
    @SuppressLint("StringFormatInvalid")
    public static void unLinkDeviceFromOtherDevice(Context mContext, PreferenceStore spinn, String logoutResponse, String region, CoordinatorLayout cLayout) {
        try {
            // Cast context to Activity type
            Activity activity = (Activity) mContext;
            // Get the database handler instance
            DatabaseHelperDashBoardInfo databaseHelperDashBoardInfo =
                    DatabaseHelperDashBoardInfo.getInstance(mContext.getApplicationContext());
            // Check if multiple user records exist
            if (databaseHelperDashBoardInfo.getRowCount("iDeeDashboardUserInfo") > 1) {
                // Perform region-specific logout logic
                Utils.regionLogOutSuccess(activity, region, spinn, spinn.getString(activity, "DEFAULT_REGION"));
                try {
                    // Clear the activity stack and navigate to the dashboard
                    activity.finishAffinity();
                    activity.startActivity(new Intent(activity, DashboardNativeActivity.class));
                } catch (Exception e) {
                    Timber.d(e, "Error navigating to DashboardNativeActivity");
                }
            } else {
                // Show a message indicating device logout
                Utils.showMessage(region, activity, true);
                // Delay logout to allow user to see message
                new Handler().postDelayed(() -> {
                    // The 1,500 ms delay keeps the snackbar visible before the screens close; new
                    // Handler() binds to the calling thread's looper, so the method must run on a
                    // looper thread such as the main one.
                    try {
                        // Remove success status and retain certain keys
                        spinn.remove(activity, "SUCCESS_DASHBOARD");
                        spinn.preserveKeys(activity);
                        AnalyticsTracker.trackEvent(AnalyticsTracker.LOGOUT_EVENT, "cause", "Device not found");
                        AnalyticsTracker.flush();
                        // Store shared preference for the tutorial
                        storeSharedPreferenceForTutorialInLogOut(mContext);
                        // Sign out from OneTapSignInManager
                        OneTapSignInManager.INSTANCE.signOut();
                        // Clear all relevant database tables
                        deleteAllDatabaseTables(mContext);
                        databaseHelperDashBoardInfo.close();
                        // Finish the affinity of the activity stack
                        activity.finishAffinity();
                        // Navigate to the welcome screen
                        startActivityFinish(activity, WelcomeAddIdCard.class, null, false);
                    } catch (Exception e) {
                        Timber.e(e, "Error during logout process");
                    }
                }, 1500); // Delay of 1.5 seconds
            }
        } catch (Exception e) {
            Timber.e(e, "Error in unLinkDeviceFromOtherDevice");
        }
    }

    // Same decision as the overload with a layout, but the last-account path shows a toast and
    // signs out at once, without a delay.
    @SuppressLint("StringFormatInvalid")
    public static void unLinkDeviceFromOtherDevice(Context mContext, PreferenceStore spinn, String logoutResponse, String region) {
        try {
            Activity activity = (Activity) mContext;
            DatabaseHelperDashBoardInfo databaseHelperDashBoardInfo =
                    DatabaseHelperDashBoardInfo.getInstance(mContext.getApplicationContext());
            // Check if multiple user records exist
            if (databaseHelperDashBoardInfo.getRowCount("iDeeDashboardUserInfo") > 1) {
                Utils.regionLogOutSuccess(activity, region, spinn, spinn.getString(activity, "DEFAULT_REGION"));
                try {
                    activity.finishAffinity();
                    activity.startActivity(new Intent(activity, DashboardNativeActivity.class));
                } catch (Exception e) {
                    Timber.e(e, "Error navigating to DashboardNativeActivity");
                }
            } else {
                showToastMessage(region, activity, true);
                spinn.remove(activity, "SUCCESS_DASHBOARD");
                spinn.preserveKeys(activity);
                AnalyticsTracker.trackEvent(AnalyticsTracker.LOGOUT_EVENT, "cause", "Device not found");
                AnalyticsTracker.flush();
                storeSharedPreferenceForTutorialInLogOut(mContext);
                OneTapSignInManager.INSTANCE.signOut();
                deleteAllDatabaseTables(mContext);
                databaseHelperDashBoardInfo.close();
                activity.finishAffinity();
                startActivityFinish(activity, WelcomeAddIdCard.class, null, false);
            }
        } catch (Exception e) {
            Timber.e(e, "Error in unLinkDeviceFromOtherDevice");
        }
    }

    public static String urlParams() {
        // Building the log text calls both helpers, so each runs twice per call, including the
        // preference write in urlThemeParam.
        Timber.d("urlParams: %s", urlThemeParam() + getUrlRegionParam());
        // The theme parameter always comes first and the region second, for example
        // "&theme=dark&region=US". Both begin with '&', so the base URL must already have a query.
        return urlThemeParam() + getUrlRegionParam();
    }

    // Returns "&theme=dark" or "&theme=light". With DARK_MODE_SYSTEM_DEFAULT on, the choice
    // follows the current configuration's night bits and also writes DARK_MODE, and an undefined
    // night mode falls through to light; otherwise the stored DARK_MODE decides.
    public static String urlThemeParam() {
        PreferenceStore spinn = new PreferenceStore();
        if (spinn.getBoolean(Id123Application.Companion.getInstance().getApplicationContext(), "DARK_MODE_SYSTEM_DEFAULT")) {
            Context context = Id123Application.Companion.getInstance().getApplicationContext();
            Objects.requireNonNull(context);
            switch (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                    spinn.putBoolean(Id123Application.Companion.getInstance().getApplicationContext(), "DARK_MODE", true);
                    return "&theme=light";
                case Configuration.UI_MODE_NIGHT_YES:
                    spinn.putBoolean(Id123Application.Companion.getInstance().getApplicationContext(), "DARK_MODE", false);
                    return "&theme=dark";
            }
        } else {
            if (spinn.getBoolean(Id123Application.Companion.getInstance().getApplicationContext(), "DARK_MODE")) {
                return "&theme=dark";
            } else {
                return "&theme=light";
            }
        }
        return "&theme=light";
    }

    // Reads until the end of the stream in 1 KB chunks and returns everything read; the stream is
    // left open for the caller to close.
    public static byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }
}
