/*
 * Shows the page named by the "param_link" argument in a WebView. The linkTapped flag ties three
 * callbacks together. The touch listener sets it on each press, shouldOverrideUrlLoading reads it
 * to choose between an external ACTION_VIEW intent and loading in place, and onPageFinished clears
 * it.
 */
package com.solderex.ui.market;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solderex.R;
import com.solderex.base.BaseFragment;
import com.solderex.util.Logger;

public class WebPageFragment extends BaseFragment {

    private boolean linkTapped = false;

    @Override
    protected View createContentView() {
        // The fragment must be shown with arguments holding "param_link", as
        // MarketInfoDialogFragment supplies; getArguments is not null-checked.
        String link = getArguments().getString("param_link");
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View v = inflater.inflate(R.layout.webview, null);

        final WebView web = v.findViewById(R.id.webview);
        // Navigation started by a user touch is handed to an external viewer;
        // the initial page load and its redirects stay inside the WebView.
        web.setWebViewClient(new WebViewClient() {

            private void openUrl(Uri uri) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No installed app handles the link; the page stays as it is.
                    Logger.logException(e);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Clearing here means a touch only diverts navigation until the next page finishes
                // loading.
                linkTapped = false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (linkTapped) {
                    openUrl(request.getUrl());
                    return true;
                } else {
                    return false;
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                if (linkTapped) {
                    openUrl(Uri.parse(url));
                    return true;
                } else {
                    return false;
                }
            }
        });

        web.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    linkTapped = true;
                }
                // Returning false lets the WebView still handle the touch, so scrolling and link
                // taps keep working.
                return false;
            }
        });
        web.loadUrl(link);

        return v;
    }
}
