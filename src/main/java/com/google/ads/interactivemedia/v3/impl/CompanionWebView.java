/*
 * Shows an HTML or IFrame companion in a web view and rejects any other companion type when it is
 * built. Multiple-window support lets a page's request for a new window reach onCreateWindow. That
 * method returns a helper web view whose navigation is intercepted: the URL goes to the event
 * dispatcher to be opened, and each registered click listener is told of the click.
 */
package com.google.ads.interactivemedia.v3.impl;

import android.content.Context;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebView.WebViewTransport;

import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;
import com.google.ads.interactivemedia.v3.impl.data.CompanionData;

import java.util.List;

/**
 * A {@code WebView} to launch HTML companions and IFrames.
 */
public class CompanionWebView extends WebView {
  public CompanionWebView(final Context context,
      final EventDispatcher eventDispatcher, final CompanionData companionInfo,
      final List<CompanionAdSlot.ClickListener> clickListeners) {
    super(context);
    // Without this setting the web view does not call onCreateWindow.
    getSettings().setSupportMultipleWindows(true);
    setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onCreateWindow(WebView view, boolean isDialog,
          boolean isUserGesture, Message resultMsg) {
        WebViewTransport transport = (WebViewTransport) resultMsg.obj;
        transport.setWebView(new WebView(context));
        transport.getWebView().setWebViewClient(new WebViewClient() {
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url) {
            eventDispatcher.openUrl(url);
            for (CompanionAdSlot.ClickListener listener : clickListeners) {
              listener.onCompanionAdClick();
            }
            // Returning true stops the helper web view from loading the URL itself.
            return true;
          }
        });
        // Sending the message hands the helper web view back to the page that asked for the
        // window.
        resultMsg.sendToTarget();
        return true;
      }
    });

    if (companionInfo.type() == CompanionData.Type.Html) {
      loadData(companionInfo.src(), "text/html", null);
    } else if (companionInfo.type() == CompanionData.Type.IFrame) {
      loadUrl(companionInfo.src());
    } else {
      throw new IllegalArgumentException("Companion type " + companionInfo.type() + " is not valid for a CompanionWebView");
    }
  }
}
