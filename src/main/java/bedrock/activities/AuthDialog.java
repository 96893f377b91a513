/*
 * Shows a sign-in web page inside a dialog fragment and hands the resulting token and account back
 * to the hosting activity. onCreate reads the deviceId argument and builds a loading spinner.
 * onCreateView inflates the layout and turns off password and form-data saving in the WebView.
 * onViewCreated loads the base URL plus the auth path plus the device id, then installs the
 * client. The client shows the spinner when an auth page starts and hides it when any page
 * finishes. When a started URL matches the success address, it parses the query into token and
 * account, dismisses the dialog and calls the host's onFinishAuthDialog.
 */
package main.java.bedrock.activities;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import main.java.bedrock.R;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class AuthDialog extends DialogFragment {
  /**
   * The hosting activity must implement this. Token or account is null when the success URL has no
   * auth_token or account parameter.
   */
  public interface AuthDialogListener {
    public void onFinishAuthDialog(String token, String account);
  }

  protected static final String TAG = "AuthDialog";

  private String mDeviceId;
  private WebView webView;
  private ProgressDialog mSpinner;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The fragment needs an arguments Bundle holding deviceId, because the Bundle is read without
    // a null check.
    mDeviceId = getArguments().getString("deviceId");
    mSpinner = new ProgressDialog(getActivity());
    mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
    mSpinner.setMessage("Loading...");
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {}

  @Override
  public void onViewCreated(View view, Bundle bundle) {
    super.onViewCreated(view, bundle);
    // The three parts are joined with no separator, so any slashes must come from the resource
    // strings themselves.
    String url =
        getResources().getString(R.string.auth_base_url)
            + getResources().getString(R.string.auth_url)
            + mDeviceId;
    webView.loadUrl(url);
    webView.setWebViewClient(new MyWebViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.auth_dialog, container, false);
    webView = (WebView) view.findViewById(R.id.web_oauth);

    // Disable saving form data
    WebSettings webSettings = webView.getSettings();
    webSettings.setSavePassword(false);
    webSettings.setSaveFormData(false);
    getDialog().setTitle(getResources().getString(R.string.auth_dialog_title));
    return view;
  }

  private void onSuccess(String url) {
    Map<String, String> params;

    try {
      params = splitQueryParams(url);
    } catch (URISyntaxException e) {
      Log.e(TAG, "Unable to parse success url");
      return;
    }
    String token = params.get("auth_token");
    String account = params.get("account");
    Log.d(TAG, "Token received: " + (token != null));
    Log.d(TAG, "Account: " + account);
    // The listener is taken before dismissing, so the callback still has the activity while the
    // fragment is being removed.
    AuthDialogListener activity = (AuthDialogListener) getActivity();
    dismissAllowingStateLoss();
    activity.onFinishAuthDialog(token, account);
  }

  private boolean isSuccessUrl(String url) {
    String successUrl = getResources().getString(R.string.auth_success_url);
    if (!url.contains(successUrl)) {
      return false;
    }
    try {
      URI expected = new URI(getResources().getString(R.string.auth_base_url)).resolve(successUrl);
      URI actual = new URI(url);
      return sameText(expected.getScheme(), actual.getScheme())
          && sameText(expected.getHost(), actual.getHost())
          && expected.getPort() == actual.getPort();
    } catch (URISyntaxException e) {
      return false;
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  private static boolean sameText(String a, String b) {
    // Case-insensitive, and two nulls count as equal, so HTTPS matches https.
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }

  public Map<String, String> splitQueryParams(String url) throws URISyntaxException {
    // Values are decoded as UTF-8. If a name repeats, the later value overwrites the earlier one
    // in the map.
    List<NameValuePair> params = URLEncodedUtils.parse(new URI(url), "UTF-8");

    Map<String, String> map = new HashMap<String, String>();
    for (NameValuePair i : params) {
      map.put(i.getName(), i.getValue());
    }

    return map;
  }

  private class MyWebViewClient extends WebViewClient {
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // Page callbacks can arrive after the fragment is detached, when resources are unavailable,
      // so they are ignored then.
      if (!isAdded()) {
        return;
      }

      if (url.contains(
          getResources().getString(R.string.auth_base_url)
              + getResources().getString(R.string.auth_url))) {
        mSpinner.show();
      }

      if (isSuccessUrl(url)) {
        onSuccess(url);
      }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      try {
        // This runs for every finished page, including pages that never showed the spinner.
        mSpinner.dismiss();
      } catch (Exception e) {
      }
    }
  }
}
