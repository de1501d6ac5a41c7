/*
 * Shows a web page inside the app and lets that page ask for a WeChat share. The page is loaded
 * with the user's token, the server root and the cleaner id as query parameters, and the activity
 * itself is exposed to the page's JavaScript as "js2Android". A share request from the page first
 * stores its texts in fields, then opens a bottom dialog; the chosen target is shared through
 * ShareSDK. On success the server is told and the page's share_success() is run. Share errors go
 * through a Handler so they reach the user as a toast.
 */
package com.norvivio.cleanser;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.norvivio.cleanser.utils.ToastUtils;
import com.norvivio.cleanser.xutilsrequest.CleanerInfoRequest;
import com.norvivio.cleanser.xutilsrequest.OnResult;

import java.util.HashMap;
import java.util.Map;

public class WebViewActivity extends Activity {

    private WebView web;
    /**
     * Share fields are written by webWeixinShare and read later by share, so they always hold the
     * page's most recent request.
     */
    private String shareFilterId;
    private String shareImageUrl;
    private String shareMessage;
    private String shareTitle;
    private String shareUrl;
    private String cleanerId;
    /**
     * Created in onCreate on the main thread, so its messages are handled there; used to show
     * share errors as toasts.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        // May be null if the starting intent lacks it; it is still sent to the page and the server
        // as it is.
        cleanerId = this.getIntent().getStringExtra("cleanerId");
        String web_url = this.getIntent().getStringExtra("web_url");
        // Loads the page before the handler exists, so a share callback can only arrive after the
        // page has been shown and tapped.
        initWebView(web_url);
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                ToastUtils.showText(getApplication(), msg.obj.toString());
            }
        };
    }

    private void initWebView(final String web_url) {
        web = (WebView) findViewById(R.id.web);
        final View loadingView = findViewById(R.id.tv_loading);
        web.getSettings().setJavaScriptEnabled(true);
        // Every load fetches from the network, so the page always sees the current token and data.
        web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // only the page's own site stays here, with the bridge; other sites open outside
                if (Uri.parse(web_url).getHost().equals(Uri.parse(url).getHost()))
                    view.loadUrl(url);
                else
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                // Returning true means the WebView never loads the URL on its own; this site is
                // reloaded by hand and other sites are handed to another app.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after each finished page; the loading view stays hidden once the first one
                // is done.
                loadingView.setVisibility(View.GONE);
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        // Only methods marked @JavascriptInterface, here fxFinish and webWeixinShare, can be
        // called from the page.
        web.addJavascriptInterface(this, "js2Android");
        // The last character of url_root is dropped, so a root ending in "/" is passed without it;
        // the three values are appended unencoded after the page URL.
        web.loadUrl(web_url + "?bearer_token=" + MyApp.my_self.token + "&get_url=" + MyApp.url_root.substring(0, MyApp.url_root.length() - 1) + "&cleaner_id=" + cleanerId);

    }

    @JavascriptInterface
    public void fxFinish() {
        finish();
    }

    @JavascriptInterface
    public void webWeixinShare(String url, String title, String message, String img_url, String filter_id) {
        shareUrl = url;
        shareTitle = title;
        shareMessage = message;
        shareImageUrl = img_url;
        shareFilterId = filter_id;
        // called on the WebView's bridge thread; the dialog needs the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog();
            }
        });
    }

    private void showDialog() {
        // Builds a full-width dialog anchored to the bottom of the screen with two targets:
        // moments and friends.
        final Dialog dialog = new Dialog(this, R.style.Dialog_Fullscreen);
        final Window window = dialog.getWindow();
        window.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setContentView(R.layout.alertdialog);
        window.setGravity(Gravity.BOTTOM);
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

        // 设置宽度为屏幕的宽度
        lp.width = display.getWidth();
        // 设置对话框的大小
        dialog.getWindow().setAttributes(lp);
        dialog.setCanceledOnTouchOutside(true);

        // Each target closes the dialog before sharing, so a second tap cannot start another
        // share.
        window.findViewById(R.id.view_moment).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                share(WechatMoments.NAME);

            }
        });
        window.findViewById(R.id.view_friend).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                share(Wechat.NAME);
            }
        });

        dialog.show();
    }

    private void share(String platformName) {
        // Initialises ShareSDK on every share, before any platform is looked up.
        ShareSDK.initSDK(getApplication());

        Platform.ShareParams sp = new Platform.ShareParams();
        Platform platform = ShareSDK.getPlatform(platformName);
        // 设置分享标题
        sp.setTitle(shareTitle);
        // 设置文本
        sp.setText(shareMessage);
        sp.setImageUrl(shareImageUrl);
        sp.setUrl(shareUrl);
        // Shared as a web page card, so the stored URL, title, text and image form the link
        // preview.
        sp.setShareType(Platform.SHARE_WEBPAGE);

        platform.setPlatformActionListener(new PlatformActionListener() {

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                throwable.printStackTrace();
                System.out.println("************");
                Log.d("share", "error id:" + i);
                Message msg = new Message();
                // These three exception class names mean WeChat is missing or cannot post to
                // moments, and give the "WeChat app not installed" message; any other error gives
                // a generic "share failed".
                if (throwable.getClass().getSimpleName().equals("WechatClientNotExistException") || throwable.getClass().getSimpleName().equals("WechatTimelineNotSupportedException") || (throwable.getClass().getSimpleName().equals("WechatFavoriteNotSupportedException"))) {
                    msg.obj = "没有安装微信App";
                } else {
                    msg.obj = "分享失败";
                }
                handler.sendMessage(msg);
            }

            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {
                Toast.makeText(getApplication(), "分享成功", Toast.LENGTH_SHORT).show();
                // The success report sends the stored filter id along with the token and cleaner
                // id.
                CleanerInfoRequest.shareSuccess(MyApp.my_self.token, cleanerId, shareFilterId, new OnResult() {
                    @Override
                    public void onResult(int code, String msg, Map<String, Object> map) {
                        // Runs whatever code the server returns, so the page is told of the share
                        // even if the report was refused.
                        web.loadUrl("javascript:share_success()");
                    }
                });
            }

            @Override
            public void onCancel(Platform platform, int i) {

            }

        });
        // 执行分享
        platform.share(sp);
    }

}
