/*
 * Shows the storefront website in a full-screen WebView, framed by a native toolbar, a thin
 * progress bar, an error panel and a five-tab bottom bar, and keeps those native parts matched to
 * the page. Navigation requests pass from the WebViewClient into route. Route keeps internal URLs
 * in the view and sends everything else to another app, shows a toast, or drops it, guided by a
 * per-view tag that marks payment-gateway flows. A self-rescheduling poll and the page-finish
 * callback both call syncState, which reads the page path and cart count through JavaScript to
 * highlight a tab and set the badge. Popup windows open in a Dialog holding a second WebView built
 * by the same configure method, and the popup fields are shared by back, go and the chrome
 * callbacks.
 */
package com.ixverix.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.print.PrintManager;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity {
    /**
     * Opaque ARGB colours: the 0xFF high byte sets full alpha.
     */
    static final int BG = 0xFF03141D, CYAN = 0xFF29DCF2, GOLD = 0xFFEAC66A, MUTED = 0xFFABC2CA;
    private LinearLayout root, bottom;
    private LinearLayout errorPanel;
    private WebView web;
    private WebView popupWeb;
    private Dialog popup;
    private ProgressBar progress;
    private TextView cartBadge;
    /**
     * Both lists are filled by navigation in tab order, so index i in icons and labels is the same
     * tab, and selected relies on that pairing.
     */
    private final List<IconView> icons = new ArrayList<>();
    private final List<TextView> labels = new ArrayList<>();
    /**
     * Bound to the main looper, so the poll and every view update it triggers run on the UI
     * thread.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Pending file-chooser callback from the page. Every path that replaces or clears it first
     * passes a value, null when cancelled, so the page is never left waiting.
     */
    private ValueCallback<Uri[]> upload;
    /**
     * Gates the poll so that it stops rescheduling itself once the activity is paused.
     */
    private boolean resumed;
    /**
     * Time of the last back press at the root of history, used for the two-second double-press
     * exit.
     */
    private long exitAt;
    /**
     * CSS text read from the asset. It stays empty if the asset cannot be read, and the injected
     * style element is then empty.
     */
    private String appStyle = "";
    /**
     * URL of the last storefront page that started loading in the main view. The retry button
     * reloads it, and the initial value applies before any page has loaded.
     */
    private String lastGood = UrlPolicy.HOME;
    /**
     * Indexed by tab position: routes[i] is the target of bottom-bar item i.
     */
    private final String[] routes = {"/", "/shop", "/cart", "/account/orders", "/account"};
    /**
     * Reschedules itself every 1200 ms only while resumed and not destroyed. onResume removes any
     * queued copy before posting, so only one chain runs.
     */
    private final Runnable poll = new Runnable() { public void run() {
        if (resumed && !isDestroyed()) { syncState(); timer.postDelayed(this, 1_200); }
    } };

    /**
     * Converts density-independent units to pixels, for example dp(8) at density 2.75 gives
     * round(22.0) = 22.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); return view;
    }
    /**
     * A stroke of 0 means no border, which is how the cart badge gets a plain gold fill.
     */
    private GradientDrawable panel(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(fill); drawable.setCornerRadius(dp(8));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * The view tree is built top to bottom: toolbar, progress bar, weighted frame, then bottom
     * bar, and the addView order is the on-screen order. appStyle must be read before configure,
     * because styleScript embeds it when the document-start script is registered.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG); root.setFitsSystemWindows(true);
        setContentView(root);
        // The asset is copied in 4 KB chunks. Any failure leaves appStyle empty instead of
        // stopping startup.
        try (InputStream input = getAssets().open("app-mode.css")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] data = new byte[4096]; int length;
            while ((length = input.read(data)) != -1) output.write(data, 0, length); appStyle = output.toString("UTF-8");
        } catch (Exception ignored) {}
        toolbar();
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(100);
        progress.setProgressTintList(ColorStateList.valueOf(CYAN));
        root.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(2)));
        FrameLayout frame = new FrameLayout(this);
        // Height 0 with weight 1 lets the frame take all space left over after the fixed-height
        // bars.
        root.addView(frame, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        web = new WebView(this); configure(web, false); frame.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Added after the WebView so that, when visible, the panel draws on top of the page.
        errorPanel = errorPanel(); frame.addView(errorPanel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        errorPanel.setVisibility(View.GONE);
        navigation();
        // Hide the bottom navigation while the soft keyboard takes up the screen.
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect rect = new Rect(); root.getWindowVisibleDisplayFrame(rect);
            // A gap larger than 160dp below the visible frame is treated as the keyboard. For
            // example, a 2400 px root with a visible bottom of 1500 at density 3 gives 900 > 480,
            // so the bar is hidden.
            boolean keyboard = root.getRootView().getHeight() - rect.bottom > dp(160);
            bottom.setVisibility(keyboard ? View.GONE : View.VISIBLE);
        });
        // restoreState returns null when nothing was restored, and a fresh load happens then. The
        // launching intent's URL is used only if storefront accepts it; otherwise the saved
        // last_page is used, defaulting to the shop page.
        if (saved == null || web.restoreState(saved) == null) {
            String open = getIntent().getDataString();
            if (!UrlPolicy.storefront(open)) open = getSharedPreferences("shop", MODE_PRIVATE).getString("last_page", UrlPolicy.HOME);
            web.loadUrl(open);
        }
    }

    /**
     * The name block has weight 1 and absorbs spare width, while the icon buttons and logo keep
     * fixed sizes.
     */
    private void toolbar() {
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(3), 0, dp(3), 0); bar.setBackgroundColor(BG);
        root.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(54)));
        bar.addView(action("back", "Kembali", this::back), new LinearLayout.LayoutParams(dp(32), dp(44)));
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.amr_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER); logo.setContentDescription("Kedai Contoh");
        logo.setOnClickListener(v -> go("/"));
        bar.addView(logo, new LinearLayout.LayoutParams(dp(65), dp(36)));
        LinearLayout names = new LinearLayout(this); names.setOrientation(LinearLayout.VERTICAL); names.setPadding(dp(5), 0, 0, 0);
        TextView name = text("KEDAI CONTOH", 12, GOLD); name.setTypeface(null, Typeface.BOLD); names.addView(name);
        names.addView(text("Belibelah · Sarawak", 10, MUTED)); bar.addView(names, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        bar.addView(action("search", "Cari produk", this::search), new LinearLayout.LayoutParams(dp(38), dp(44)));
        bar.addView(action("bell", "Notifikasi pesanan", () -> go("/account/notifications")), new LinearLayout.LayoutParams(dp(38), dp(44)));
        bar.addView(action("menu", "Menu aplikasi", this::menu), new LinearLayout.LayoutParams(dp(32), dp(44)));
    }
    /**
     * Every toolbar button is a gold IconView with an accessibility label, and a click simply runs
     * the given action.
     */
    private View action(String id, String label, Runnable runnable) {
        IconView icon = new IconView(this, id); icon.tint(GOLD); icon.setPadding(dp(8), dp(8), dp(8), dp(8));
        icon.setContentDescription(label); icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        icon.setBackgroundResource(android.R.drawable.list_selector_background); icon.setOnClickListener(v -> runnable.run());
        return icon;
    }
    /**
     * Five equal-weight items are built, and item 2 also gets the cart badge. selected(1)
     * highlights the shop tab until the first syncState sets the real tab.
     */
    private void navigation() {
        bottom = new LinearLayout(this); bottom.setGravity(Gravity.CENTER); bottom.setPadding(dp(3), dp(4), dp(3), dp(3));
        bottom.setBackground(panel(0xFF061D28, 0xFF315B65));
        root.addView(bottom, new LinearLayout.LayoutParams(MATCH_PARENT, dp(66)));
        String[] names = {"Utama", "Kedai", "Troli", "Pesanan", "Akaun"}; String[] ids = {"home", "shop", "cart", "orders", "account"};
        for (int i = 0; i < 5; i++) {
            LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL); item.setGravity(Gravity.CENTER);
            item.setContentDescription(names[i]); item.setBackgroundResource(android.R.drawable.list_selector_background);
            // A final copy of i is needed for the lambda to capture the item's index.
            final int route = i; item.setOnClickListener(v -> go(routes[route]));
            FrameLayout iconBox = new FrameLayout(this); IconView icon = new IconView(this, ids[i]); icons.add(icon);
            iconBox.addView(icon, new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
            if (i == 2) {
                cartBadge = text("", 9, BG); cartBadge.setGravity(Gravity.CENTER); cartBadge.setTypeface(null, Typeface.BOLD);
                cartBadge.setBackground(panel(GOLD, 0)); cartBadge.setVisibility(View.GONE);
                // Pins the badge to the top-right of the 48x29dp icon box so it overlaps the icon.
                iconBox.addView(cartBadge, new FrameLayout.LayoutParams(dp(22), dp(16), Gravity.TOP | Gravity.RIGHT));
            }
            item.addView(iconBox, new LinearLayout.LayoutParams(dp(48), dp(29)));
            TextView label = text(names[i], 10, MUTED); labels.add(label); item.addView(label);
            bottom.addView(item, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        }
        selected(1);
    }
    private LinearLayout errorPanel() {
        LinearLayout layout = new LinearLayout(this); layout.setGravity(Gravity.CENTER); layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(30), dp(20), dp(30), dp(20)); layout.setBackgroundColor(BG);
        TextView title = text("Sambungan belum tersedia", 21, GOLD); title.setGravity(Gravity.CENTER); layout.addView(title);
        TextView body = text("Semak internet anda dan cuba semula. Troli yang disimpan pada peranti ini dikekalkan.", 14, MUTED);
        body.setGravity(Gravity.CENTER); body.setPadding(0, dp(15), 0, dp(20)); layout.addView(body);
        Button retry = new Button(this); retry.setText("Cuba semula");
        // Retries lastGood rather than the URL that failed.
        retry.setOnClickListener(v -> { layout.setVisibility(View.GONE); web.loadUrl(lastGood); });
        layout.addView(retry); return layout;
    }

    /**
     * Returns a self-invoking script that adds a class to the html element and inserts one style
     * element with a fixed id. The id check means repeated injection at document start, commit and
     * finish adds it only once. If no root element exists yet, a MutationObserver retries on each
     * DOM change and disconnects after the first success. JSONObject.quote turns the CSS into a
     * quoted, escaped JavaScript string.
     */
    private String styleScript() {
        return "(function(){function a(){if(!document.documentElement)return false;"
                + "document.documentElement.classList.add('amr-android');"
                + "if(!document.getElementById('amr-native-style')){var s=document.createElement('style');s.id='amr-native-style';s.textContent="
                + JSONObject.quote(appStyle) + ";(document.head||document.documentElement).appendChild(s);}return true;}"
                + "if(!a()){var o=new MutationObserver(function(){if(a())o.disconnect();});"
                + "o.observe(document,{childList:true,subtree:true});}})();";
    }

    /**
     * Used for both the main view and popup views. With popupView true, the callbacks leave the
     * progress bar, error panel, lastGood and syncState alone.
     */
    private void configure(WebView view, boolean popupView) {
        view.setBackgroundColor(BG);
        WebSettings settings = view.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true); settings.setSupportMultipleWindows(true);
        // Appends an app marker to the default user agent string.
        settings.setJavaScriptCanOpenWindowsAutomatically(false); settings.setUserAgentString(settings.getUserAgentString() + " AMRShop/1.0.0");
        CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(view, true);
        // The document-start script is registered only where the feature exists and only for the
        // two storefront origins. Without it, styling relies on the commit and finish injections.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(view, styleScript(), new HashSet<>(Arrays.asList(
                    UrlPolicy.ORIGIN, "https://www.shop.example")));
        }
        view.setWebViewClient(new WebViewClient() {
            // Returning true cancels the load in this view and leaves the decision to route.
            @Override public boolean shouldOverrideUrlLoading(WebView wv, WebResourceRequest request) {
                return route(wv, request.getUrl().toString(), request.hasGesture());
            }
            @Override public void onPageStarted(WebView wv, String url, Bitmap icon) {
                // loadUrl calls do not pass through shouldOverrideUrlLoading, so any non-internal
                // URL is stopped here and routed as if there were no gesture. about:blank is
                // allowed because new popup windows start there.
                if (!UrlPolicy.internal(url) && !url.equals("about:blank")) { wv.stopLoading(); route(wv, url, false); return; }
                if (!popupView) { errorPanel.setVisibility(View.GONE); progress.setVisibility(View.VISIBLE); }
                // The tag marks whether the view is currently inside a payment gateway flow.
                if (UrlPolicy.gateway(url)) wv.setTag(Boolean.TRUE);
                // Runs after the gateway check, so a URL that passes both tests ends with the tag
                // cleared.
                if (UrlPolicy.storefront(url)) { wv.setTag(Boolean.FALSE); if (!popupView) lastGood = url; }
            }
            // Injecting at commit and again at finish covers pages where the document-start script
            // is not available.
            @Override public void onPageCommitVisible(WebView wv, String url) {
                if (UrlPolicy.storefront(url)) wv.evaluateJavascript(styleScript(), null);
            }
            @Override public void onPageFinished(WebView wv, String url) {
                if (UrlPolicy.storefront(url)) wv.evaluateJavascript(styleScript(), null);
                // Writes cookies to persistent storage after every page, so a session survives the
                // process being killed.
                CookieManager.getInstance().flush();
                if (!popupView) { progress.setVisibility(View.GONE); syncState(); }
            }
            @Override public void onReceivedError(WebView wv, WebResourceRequest request, WebResourceError error) {
                // Errors on subresources are ignored, and only a failed main-frame load shows the
                // panel.
                if (request.isForMainFrame() && !popupView) { errorPanel.setVisibility(View.VISIBLE); progress.setVisibility(View.GONE); }
            }
            @Override public void onReceivedHttpError(WebView wv, WebResourceRequest request, WebResourceResponse response) {
                // Only status codes of 400 or above count, so redirects and other 3xx responses do
                // not show the panel.
                if (request.isForMainFrame() && !popupView && response.getStatusCode() >= 400) { errorPanel.setVisibility(View.VISIBLE); progress.setVisibility(View.GONE); }
            }
            @Override public void onReceivedSslError(WebView wv, SslErrorHandler handler, SslError error) {
                // Every certificate error cancels the load. Only the main view shows the panel, so
                // a popup simply stays blank.
                handler.cancel(); if (!popupView) errorPanel.setVisibility(View.VISIBLE);
            }
        });
        view.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView wv, int value) {
                // Hides the bar on reaching 100 as well as in onPageFinished, whichever comes
                // first.
                if (!popupView) { progress.setProgress(value); if (value == 100) progress.setVisibility(View.GONE); }
            }
            @Override public boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Answers the previous pending chooser with null before replacing it.
                if (upload != null) upload.onReceiveValue(null);
                upload = callback;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
                List<String> mime = new ArrayList<>();
                // Only images and PDFs may be picked.
                for (String item : params.getAcceptTypes()) if (item.startsWith("image/") || item.equals("application/pdf")) mime.add(item);
                if (mime.size() == 1) intent.setType(mime.get(0)); else intent.setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, mime.isEmpty()
                        ? new String[]{"image/*", "application/pdf"} : mime.toArray(new String[0]));
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                // Request code 801 is matched in onActivityResult. If no picker exists, the
                // callback is answered at once.
                try { startActivityForResult(intent, 801); } catch (ActivityNotFoundException exception) {
                    upload.onReceiveValue(null); upload = null; toast("Pemilih fail tidak tersedia.");
                }
                return true;
            }
            @Override public boolean onCreateWindow(WebView parent, boolean dialog, boolean gesture, Message message) {
                // A window opened without a gesture is allowed only when the parent is in a
                // gateway flow. Returning false refuses the window.
                if (!gesture && !Boolean.TRUE.equals(parent.getTag())) return false;
                openPopup();
                // Hands the freshly created popupWeb to the engine, and sendToTarget completes the
                // window creation.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) message.obj;
                transport.setWebView(popupWeb); message.sendToTarget();
                return true;
            }
            // Only the current popup view may close the dialog.
            @Override public void onCloseWindow(WebView wv) { if (wv == popupWeb && popup != null) popup.dismiss(); }
        });
        view.setDownloadListener((url, unusedUserAgent, disposition, mime, length) -> {
            // Accepted downloads are handed to DocumentActivity with the url and mime extras. A
            // popup that started the download is closed afterwards.
            if (!UrlPolicy.document(url) && !UrlPolicy.storefront(url)) { toast("Fail ini tidak tersedia daripada Kedai Contoh."); return; }
            startActivity(new Intent(this, DocumentActivity.class).putExtra("url", url).putExtra("mime", mime));
            if (popupView && popup != null) popup.dismiss();
        });
    }

    /**
     * Any existing popup is dismissed first. Its dismiss listener may run after the new fields are
     * set, so it clears them only while they still refer to its own dialog.
     */
    private void openPopup() {
        if (popup != null) popup.dismiss();
        // Back in the popup takes the same path as back in the activity, popup history first.
        Dialog dialog = new Dialog(this) { @Override public void onBackPressed() { back(); } }; WebView view = new WebView(this);
        popup = dialog; popupWeb = view;
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); layout.setBackgroundColor(BG);
        LinearLayout bar = new LinearLayout(this);
        Button close = new Button(this); close.setText("‹ Kembali"); bar.addView(close, new LinearLayout.LayoutParams(0, dp(48), 1));
        Button print = new Button(this); print.setText("Cetak / Simpan PDF");
        print.setOnClickListener(v -> {
            // Printing is offered only for URLs that UrlPolicy.document accepts.
            if (UrlPolicy.document(view.getUrl())) {
                PrintManager manager = (PrintManager) getSystemService(PRINT_SERVICE);
                if (manager != null) manager.print("KC Dokumen", view.createPrintDocumentAdapter("KC-dokumen"), null);
            } else toast("Pilihan ini tersedia untuk dokumen pesanan.");
        });
        bar.addView(print, new LinearLayout.LayoutParams(0, dp(48), 1)); layout.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        configure(view, true); layout.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        dialog.setContentView(layout); close.setOnClickListener(v -> dialog.dismiss());
        // Every dismiss path destroys the WebView, which is why popupWeb is nulled and never
        // reused.
        dialog.setOnDismissListener(di -> { view.stopLoading(); view.destroy(); if (popup == dialog) { popupWeb = null; popup = null; } });
        // The size is set after show so that the dialog window fills the screen.
        dialog.show(); dialog.getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
    }

    /**
     * Returns true when the calling view must not load the URL itself. A storefront URL on the www
     * host is reloaded on the bare host with its path and query kept, for example a /cart link on
     * www becomes /cart on the bare host.
     */
    private boolean route(WebView owner, String url, boolean userGesture) {
        if (UrlPolicy.internal(url)) {
            if (UrlPolicy.storefront(url) && Uri.parse(url).getHost().equalsIgnoreCase("www.shop.example")) {
                owner.loadUrl(Uri.parse(url).buildUpon().authority("shop.example").build().toString()); return true;
            }
            return false;
        }
        Uri uri = Uri.parse(url); String scheme = uri.getScheme();
        // True only while the view's tag marks a gateway flow, as set in onPageStarted.
        boolean gateway = Boolean.TRUE.equals(owner.getTag());
        if ("https".equalsIgnoreCase(scheme)) {
            if (uri.getHost() != null && uri.getHost().equalsIgnoreCase("portal.shop.example")) {
                toast("Pautan ini tidak tersedia dalam aplikasi pelanggan."); return true;
            }
            // Other https links open in an external browser only with a gesture or during a
            // gateway flow. Otherwise they are silently dropped, but still kept out of the
            // WebView.
            if (userGesture || gateway) external(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
            return true;
        }
        // Phone, mail and SMS links need a user gesture. Without one they fall through and are
        // blocked.
        if (userGesture && ("tel".equals(scheme) || "mailto".equals(scheme) || "sms".equals(scheme))) {
            external(new Intent(Intent.ACTION_VIEW, uri)); return true;
        }
        // intent: URIs are parsed only during a gateway flow, and any parse failure ends in a
        // toast.
        if (gateway && "intent".equals(scheme)) {
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                String fallback = intent.getStringExtra("browser_fallback_url");
                // Strip explicit targets so the intent can only open a browsable VIEW handler.
                intent.setComponent(null); intent.setSelector(null); intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE); intent.setFlags(0);
                // An intent without data yields an empty scheme, which matches nothing in the
                // list, so nothing is launched and no toast is shown.
                Uri data = intent.getData(); String bankScheme = data == null ? "" : data.getScheme();
                if (Arrays.asList("https", "maybank2u", "mae", "cimbclicks", "cimbocto", "rhb", "tngd", "duitnow", "bimb", "pbe", "hlb", "ocbc", "uob").contains(bankScheme)) {
                    try { startActivity(intent); } catch (ActivityNotFoundException exception) {
                        // The fallback is used only when UrlPolicy.https returns non-null for it.
                        if (UrlPolicy.https(fallback) != null) external(new Intent(Intent.ACTION_VIEW, Uri.parse(fallback)));
                        else toast("Aplikasi bank tidak tersedia.");
                    }
                }
            } catch (Exception exception) { toast("Pautan bayaran tidak dapat dibuka."); }
            return true;
        }
        // A bare URL using one of the same custom schemes opens directly, but only during a
        // gateway flow.
        if (gateway && Arrays.asList("maybank2u", "mae", "cimbclicks", "cimbocto", "rhb", "tngd", "duitnow", "bimb", "pbe", "hlb", "ocbc", "uob").contains(scheme)) {
            external(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
        }
        // Anything not handled above is blocked without notice.
        return true;
    }

    /**
     * Starts an activity for the intent and turns a missing handler into a toast instead of a
     * crash.
     */
    private void external(Intent intent) {
        try { startActivity(intent); }
        catch (ActivityNotFoundException ignored) { toast("Tiada aplikasi tersedia untuk pautan ini."); }
    }
    private void toast(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }
    /**
     * Closes any popup and hides the error panel first, so the requested route is what the user
     * sees.
     */
    private void go(String route) {
        if (popup != null) popup.dismiss(); errorPanel.setVisibility(View.GONE);
        String url = UrlPolicy.ORIGIN + route;
        // Navigate within the single-page storefront when possible, otherwise load the page.
        if (UrlPolicy.storefront(web.getUrl())) web.evaluateJavascript("(function(){if(document.getElementById('main')&&typeof history.pushState==='function'){history.pushState(null,'',"
                + JSONObject.quote(route) + ");window.dispatchEvent(new PopStateEvent('popstate'));window.scrollTo(0,0);return true;}return false;})()",
                result -> { if (!"true".equals(result)) web.loadUrl(url); else syncState(); });
        else web.loadUrl(url);
    }
    /**
     * An index outside 0 to 4 would grey every tab, and index 0 is the home tab.
     */
    private void selected(int index) {
        for (int i = 0; i < icons.size(); i++) {
            icons.get(i).tint(i == index ? GOLD : MUTED);
            labels.get(i).setTextColor(i == index ? GOLD : MUTED);
        }
    }
    /**
     * evaluateJavascript returns the script's string as a JSON string literal, so JSONTokener
     * first unwraps it and JSONObject then parses the inner text. For example, path /checkout with
     * cart 3 selects tab 2 and shows "3". The /account/orders prefix is tested before /account, so
     * order history lands on tab 3. A count of 150 shows "99+", and a parse failure leaves the
     * previous state.
     */
    private void syncState() {
        if (web == null || !UrlPolicy.storefront(web.getUrl())) return;
        web.evaluateJavascript("(function(){var e=document.getElementById('cart-count');return JSON.stringify({path:location.pathname,cart:e?parseInt(e.textContent,10)||0:0});})()",
                result -> {
            try {
                JSONObject object = new JSONObject(String.valueOf(new JSONTokener(result).nextValue()));
                String path = object.optString("path"); int active = 0;
                if (path.startsWith("/shop") || path.startsWith("/product") || path.startsWith("/categories")) active = 1;
                else if (path.startsWith("/cart") || path.startsWith("/checkout") || path.startsWith("/payment")) active = 2;
                else if (path.startsWith("/account/orders") || path.startsWith("/orders") || path.startsWith("/tracking")) active = 3;
                else if (path.startsWith("/account") || path.startsWith("/login") || path.startsWith("/register")) active = 4;
                selected(active); int quantity = Math.max(0, object.optInt("cart"));
                cartBadge.setText(quantity > 99 ? "99+" : String.valueOf(quantity));
                cartBadge.setVisibility(quantity > 0 ? View.VISIBLE : View.GONE);
            } catch (Exception ignored) {}
        });
    }
    /**
     * The trimmed query is URI-encoded, for example "baju kurung" becomes /shop?q=baju%20kurung.
     */
    private void search() {
        EditText field = new EditText(this); field.setSingleLine(true); field.setHint("Cari produk…");
        new AlertDialog.Builder(this).setTitle("Cari di Kedai Contoh").setView(field)
                .setPositiveButton("Cari", (dialog, which) -> go("/shop?q=" + Uri.encode(field.getText().toString().trim())))
                .setNegativeButton("Batal", null).show();
    }
    /**
     * Item index maps to the switch cases. Index 7, the version line, has no case and only closes
     * the dialog.
     */
    private void menu() {
        String[] labels = {"Kategori produk", "Wishlist", "Chat & bantuan pelanggan", "Bahasa BM / English", "Muat semula", "Kongsi kedai / produk", "Privasi & polisi", "Kedai Contoh 1.0.0"};
        new AlertDialog.Builder(this).setTitle("Kedai Contoh").setItems(labels, (dialog, which) -> {
            switch (which) {
                case 0: go("/categories"); break;
                case 1: go("/wishlist"); break;
                case 2: go("/contact"); break;
                // Clicks the page's lang-toggle element if one exists; optional chaining makes a
                // missing element a no-op.
                case 3: web.evaluateJavascript("document.getElementById('lang-toggle')?.click()", null); break;
                case 4: errorPanel.setVisibility(View.GONE); web.reload(); break;
                // The shared text is whatever UrlPolicy.share derives from the current URL.
                case 5: external(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, UrlPolicy.share(web.getUrl())), "Kongsi Kedai Contoh")); break;
                case 6: go("/support#privacy-policy"); break;
            }
        }).show();
    }
    /**
     * Back is checked in this order: popup history, then closing the popup, then main history,
     * then exit. A second press within 2000 ms moves the task to the background instead of
     * finishing it; for example, presses at t and t+1500 exit.
     */
    private void back() {
        if (popup != null) { if (popupWeb != null && popupWeb.canGoBack()) popupWeb.goBack(); else popup.dismiss(); }
        else if (web.canGoBack()) web.goBack();
        else if (System.currentTimeMillis() - exitAt < 2_000) moveTaskToBack(true);
        else { exitAt = System.currentTimeMillis(); toast("Tekan kembali sekali lagi untuk keluar."); }
    }
    @Override public void onBackPressed() { back(); }
    /**
     * The intent is always stored, but only a storefront data URL is loaded.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent); setIntent(intent); String target = intent.getDataString();
        if (UrlPolicy.storefront(target)) {
            if (popup != null) popup.dismiss(); errorPanel.setVisibility(View.GONE); web.loadUrl(target);
        }
    }
    /**
     * A multiple selection arrives as ClipData and a single one as getData. Only content-scheme
     * URIs are kept, and an empty result is reported as null, which the page treats as cancelled.
     */
    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code == 801 && upload != null) {
            List<Uri> uris = new ArrayList<>();
            if (result == RESULT_OK && data != null) {
                if (data.getClipData() != null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        Uri value = data.getClipData().getItemAt(i).getUri();
                        if ("content".equals(value.getScheme())) uris.add(value);
                    }
                } else if (data.getData() != null && "content".equals(data.getData().getScheme()))
                    uris.add(data.getData());
            }
            upload.onReceiveValue(uris.isEmpty() ? null : uris.toArray(new Uri[0])); upload = null;
        }
    }
    /**
     * Removing the callback before posting keeps repeated resumes from starting a second poll
     * chain.
     */
    @Override protected void onResume() {
        super.onResume(); resumed = true; if (web != null) web.onResume();
        timer.removeCallbacks(poll); timer.post(poll);
    }
    @Override protected void onPause() {
        // resumed is cleared before the callback is removed, so a poll already running does not
        // post itself again.
        resumed = false; timer.removeCallbacks(poll); CookieManager.getInstance().flush();
        // The page saved here is what onCreate falls back to when no valid launch URL is given.
        if (web != null) { getSharedPreferences("shop", MODE_PRIVATE).edit().putString("last_page", UrlPolicy.resume(web.getUrl())).apply(); web.onPause(); }
        super.onPause();
    }
    /**
     * The WebView history saved here is restored in onCreate through restoreState.
     */
    @Override protected void onSaveInstanceState(Bundle state) { web.saveState(state); super.onSaveInstanceState(state); }
    @Override protected void onDestroy() {
        // Any pending chooser is answered and the popup dismissed, which destroys its WebView,
        // before the main view is destroyed.
        timer.removeCallbacksAndMessages(null); if (upload != null) { upload.onReceiveValue(null); upload = null; }
        if (popup != null) popup.dismiss(); if (web != null) { web.stopLoading(); web.destroy(); }
        super.onDestroy();
    }
}
