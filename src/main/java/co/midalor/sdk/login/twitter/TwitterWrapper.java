package co.midalor.sdk.login.twitter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.midalor.sdk.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Signs in to Twitter with web OAuth 1.0a through twitter4j: a request token, the authorize page in a
 * dialog's WebView, the verifier from its redirect to the callback URL, then the access token. The
 * network steps run on their own thread; the listener is called on the main thread.
 */
public class TwitterWrapper {

    public static interface DialogListener {
        public void onComplete(Bundle values);

        public void onTwitterError(TwitterError e);

        public void onError(DialogError e);

        public void onCancel();
    }

    private final Context context;
    private final int iconResId;
    private final Twitter twitter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AccessToken accessToken;
    private Dialog twitterAccessDialog;

    public TwitterWrapper(Context ctx, int iconResId, String consumerKey, String consumerSecret) {
        this.context = ctx;
        this.iconResId = iconResId;
        // twitter4j's settings (twitter4j.* properties) are read here for each wrapper, not once per process.
        twitter = new TwitterFactory(new ConfigurationBuilder().build()).getInstance();
        twitter.setOAuthConsumer(consumerKey, consumerSecret);
    }

    public void setOAuthAccessToken(String token, String tokenSecret) {
        accessToken = new AccessToken(token, tokenSecret);
        twitter.setOAuthAccessToken(accessToken);
    }

    public Twitter getTwitter() {
        return twitter;
    }

    public Dialog getTwitterAccessDialog() {
        return twitterAccessDialog;
    }

    /**
     * With an access token already set this completes at once; otherwise the user signs in on the
     * authorize page and Twitter redirects to callbackUrl with the verifier (or "denied").
     */
    public void authorize(final Activity activity, final String callbackUrl, final DialogListener listener) {
        if (accessToken != null) {
            listener.onComplete(result());
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    final RequestToken requestToken = twitter.getOAuthRequestToken(callbackUrl);
                    handler.post(() -> showDialog(activity, requestToken, callbackUrl, listener));
                } catch (TwitterException e) {
                    handler.post(() -> listener.onTwitterError(new TwitterError("Unable to get a request token", e)));
                }
            }
        }.start();
    }

    private void showDialog(Activity activity, final RequestToken requestToken, final String callbackUrl, final DialogListener listener) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        dialog.setTitle(context.getString(R.string.twitter_sign_in));
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(callbackUrl)) {
                    return false;
                }
                dialog.dismiss();
                String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
                if (verifier == null) {
                    listener.onCancel();
                } else {
                    getAccessToken(requestToken, verifier, listener);
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                dialog.dismiss();
                listener.onError(new DialogError(description, errorCode, failingUrl));
            }
        });
        dialog.setOnCancelListener(d -> listener.onCancel());
        dialog.setContentView(webView);
        dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconResId);
        twitterAccessDialog = dialog;
        dialog.show();
        // From this wrapper's settings: the request token's own URL comes from twitter4j's process-wide ones.
        webView.loadUrl(twitter.getConfiguration().getOAuthAuthorizationURL() + "?oauth_token=" + requestToken.getToken());
    }

    private void getAccessToken(final RequestToken requestToken, final String verifier, final DialogListener listener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
                    handler.post(() -> listener.onComplete(result()));
                } catch (TwitterException e) {
                    handler.post(() -> listener.onTwitterError(new TwitterError("Unable to get an access token", e)));
                }
            }
        }.start();
    }

    private Bundle result() {
        Bundle values = new Bundle();
        values.putString("oauth_token", accessToken.getToken());
        values.putString("oauth_token_secret", accessToken.getTokenSecret());
        return values;
    }

    /**
     * Drops the access token and the sign-in page's cookies.
     */
    public void logout() {
        accessToken = null;
        twitter.setOAuthAccessToken(null);
        CookieManager.getInstance().removeAllCookies(null);
    }
}
