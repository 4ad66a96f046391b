/*
 * Drives MainActivity under Robolectric. launch() builds the activity and takes the first WebView
 * in its view tree, and the tests then call the WebViewClient and WebChromeClient the activity
 * installed on that view. Controls are found by content description or button text, so the tests
 * do not depend on layout positions. Results are read from shadow state: the last loaded URL, the
 * last evaluated script, started intents, toasts and dialogs. Many actions first evaluate a script
 * and only load a URL after answer("false") reports the page could not route in place, so most
 * navigation checks pair a click with an answer.
 */
package com.ixverix.shop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric starts MainActivity from the manifest; its WebView stands in for the web engine, so
 * each test plays the page through the clients the app set and answers evaluateJavascript.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The text colour the selected tab label takes. Assertions compare it against each label's
     * current colour.
     */
    private static final int GOLD = 0xFFEAC66A;
    /**
     * Reassigned by every launch(), like the fields below, so helpers always act on the newest
     * activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    /**
     * Filled by window(), so a test can fetch the popup WebView the app placed in it.
     */
    private WebView.WebViewTransport transport;

    private void launch(Intent intent, Bundle saved) {
        controller = Robolectric.buildActivity(MainActivity.class, intent);
        // setup(saved) passes the Bundle into the restore path, which is how the saved-history
        // case is rebuilt.
        activity = (saved == null ? controller.setup() : controller.setup(saved)).get();
        // The first match in the depth-first search is the main WebView, since popups live in
        // their own dialog windows.
        web = find(decor(), WebView.class).get(0);
    }
    private void launch() { launch(null, null); }
    private View decor() { return activity.getWindow().getDecorView(); }
    /**
     * Pre-order depth-first search: a view is added before its descendants, so index 0 is the
     * outermost match.
     */
    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        return found;
    }
    private View described(String label) {
        // String.valueOf turns a missing description into "null", so views without one never
        // match. findFirst().get() throws when no view matches, failing the test.
        return find(decor(), View.class).stream().filter(v -> label.equals(String.valueOf(v.getContentDescription()))).findFirst().get();
    }
    private static Button button(View root, String text) {
        return find(root, Button.class).stream().filter(b -> text.equals(b.getText().toString())).findFirst().get();
    }
    /**
     * Each tab is a LinearLayout with its icon container at index 0 and its label at 1.
     */
    private TextView label(String tab) { return (TextView) ((LinearLayout) described(tab)).getChildAt(1); }
    /**
     * The cart badge is the second child of the FrameLayout that holds the Troli icon.
     */
    private TextView badge() { return (TextView) ((FrameLayout) ((LinearLayout) described("Troli")).getChildAt(0)).getChildAt(1); }
    /**
     * The error panel is found as the parent of its retry button.
     */
    private View errorPanel() { return (View) button(decor(), "Cuba semula").getParent(); }
    private WebViewClient client() { return shadowOf(web).getWebViewClient(); }
    private WebChromeClient chrome() { return shadowOf(web).getWebChromeClient(); }
    private String script() { return shadowOf(web).getLastEvaluatedJavascript(); }
    /** Answers the last evaluateJavascript as the page would. */
    private void answer(String value) { shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(value); }
    /**
     * evaluateJavascript hands back JSON-encoded results, so a page returning a JSON string
     * arrives quoted. For example, state("/cart", 2) yields the text {"path":"/cart","cart":2}
     * wrapped in quotes with its inner quotes escaped.
     */
    private static String state(String path, int cart) { return JSONObject.quote("{\"path\":\"" + path + "\",\"cart\":" + cart + "}"); }
    private String loaded() { return shadowOf(web).getLastLoadedUrl(); }
    private Intent started() { return shadowOf(activity).getNextStartedActivity(); }
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    /**
     * A GET request with no headers that is never a redirect. Only the URL, the gesture flag and
     * the main-frame flag vary.
     */
    private static WebResourceRequest request(String url, boolean gesture, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
    /** A link the page follows: true when the app keeps it out of the WebView. */
    private boolean follow(String url, boolean gesture) { return client().shouldOverrideUrlLoading(web, request(url, gesture, true)); }
    private void menu(int item) {
        // The menu opens an AlertDialog list. Items are picked by index, and idle() runs whatever
        // the click posted.
        described("Menu aplikasi").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item); idle();
    }
    /** A back press, then the main looper runs what it queued (a dismissed popup's listener), as between key events. */
    private void back() { activity.onBackPressed(); idle(); }
    private boolean window(boolean gesture) {
        // A fresh transport per call, so transport.getWebView() reports only this popup.
        transport = web.new WebViewTransport();
        // The message targets a main-looper handler and carries the transport as its object, ready
        // for the app to fill and send. The return value says whether the app accepted the popup.
        return chrome().onCreateWindow(web, false, gesture, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
    }
    private static WebChromeClient.FileChooserParams chooser(int mode, String... types) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            // Returning null means the app must build its own picker intent from the mode and
            // accept types.
            @Override public Intent createIntent() { return null; }
        };
    }

    @Test public void launchBuildsTheFrameAndOpensTheLinkElseTheSavedPageElseTheShopHome() {
        launch();
        ImageView logo = find(decor(), ImageView.class).get(0);
        assertEquals(R.drawable.amr_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        for (String label : new String[] {"Kembali", "Cari produk", "Notifikasi pesanan", "Menu aplikasi", "Utama", "Kedai", "Troli", "Pesanan", "Akaun"})
            assertEquals(View.VISIBLE, described(label).getVisibility());
        assertEquals(1, find(decor(), ProgressBar.class).size());
        assertEquals(View.GONE, errorPanel().getVisibility());
        // With no intent and no saved page, the shop home loads.
        assertEquals(UrlPolicy.HOME, loaded());

        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/product/7")), null);
        assertEquals("https://shop.example/product/7", loaded());
        activity.getSharedPreferences("shop", Activity.MODE_PRIVATE).edit().putString("last_page", "https://shop.example/cart").commit();
        // The off-host link is ignored in favour of the last_page stored a line earlier.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/")), null);
        assertEquals("https://shop.example/cart", loaded());

        shadowOf(web).pushEntryToHistory("https://shop.example/cart"); shadowOf(web).pushEntryToHistory("https://shop.example/account");
        // Two history entries saved through the controller. Restoring them reopens the newest
        // entry with back still possible.
        Bundle saved = new Bundle(); controller.saveInstanceState(saved);
        launch(null, saved);
        assertEquals("https://shop.example/account", loaded()); assertTrue(web.canGoBack());
    }

    @Test public void tabsRouteInThePageWhenItHasMainElseLoad() {
        launch();
        described("Troli").performClick();
        // A tab click first evaluates a script that tries an in-page pushState to the tab's path.
        assertTrue(script().contains("history.pushState(null,''," + JSONObject.quote("/cart") + ")"));
        // Answering true means the page routed itself. The cart count is then re-queried and no
        // URL is loaded.
        answer("true");
        assertTrue(script().contains("cart-count"));
        assertEquals(UrlPolicy.HOME, loaded());
        String[] tabs = {"Utama", "Kedai", "Troli", "Pesanan", "Akaun"}, paths = {"/", "/shop", "/cart", "/account/orders", "/account"};
        for (int i = 0; i < tabs.length; i++) {
            // Answering false makes the app load ORIGIN plus the tab's path, in the same order as
            // the paths array.
            described(tabs[i]).performClick(); answer("false");
            assertEquals(UrlPolicy.ORIGIN + paths[i], loaded());
        }
    }

    @Test public void pageStatePicksTheTabAndTheCartBadge() {
        // Idling lets the state poll evaluate its first query, which answer() then replies to.
        launch(); idle();
        // A checkout path still selects the cart tab.
        answer(state("/checkout", 3));
        assertEquals(GOLD, label("Troli").getCurrentTextColor()); assertEquals("3", badge().getText().toString());
        assertEquals(View.VISIBLE, badge().getVisibility());
        // A finished page load issues a fresh state query for the next answer.
        client().onPageFinished(web, UrlPolicy.HOME);
        answer(state("/account/orders/12", 150));
        assertEquals(GOLD, label("Pesanan").getCurrentTextColor()); assertFalse(GOLD == label("Troli").getCurrentTextColor());
        // 150 items are capped to the text 99+.
        assertEquals("99+", badge().getText().toString());
        web.evaluateJavascript("marker", null); // replaced only if the poll asks again 1200 ms later
        // Advancing the clock 1200 ms fires the next poll, which replaces the marker with a
        // cart-count query.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_200));
        assertTrue(script().contains("cart-count")); answer(state("/account", 0));
        // A zero count hides the badge rather than showing 0.
        assertEquals(GOLD, label("Akaun").getCurrentTextColor()); assertEquals(View.GONE, badge().getVisibility());
    }

    @Test public void toolbarGoesHomeToNotificationsSearchesAndGoesBack() {
        launch();
        // The logo, the first ImageView, routes to the root path.
        find(decor(), ImageView.class).get(0).performClick(); answer("false");
        assertEquals(UrlPolicy.ORIGIN + "/", loaded());
        described("Notifikasi pesanan").performClick(); answer("false");
        assertEquals(UrlPolicy.ORIGIN + "/account/notifications", loaded());
        // Search text is trimmed and spaces are percent-encoded. An empty query still routes to
        // /shop?q=.
        String[][] searches = {{" baju kurung ", "/shop?q=baju%20kurung"}, {"", "/shop?q="}};
        for (String[] search : searches) {
            described("Cari produk").performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            find(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(search[0]);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(); answer("false");
            assertEquals(UrlPolicy.ORIGIN + search[1], loaded());
        }
        described("Kembali").performClick();
        // With no page history, the first back press only warns.
        assertEquals("Tekan kembali sekali lagi untuk keluar.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void menuRoutesTogglesLanguageReloadsAndShares() {
        launch();
        // Menu indices used below: 0 categories, 1 wishlist, 2 contact, 6 privacy section, 3
        // language toggle, 4 reload, 5 share, 7 about.
        menu(0); answer("false"); assertEquals(UrlPolicy.ORIGIN + "/categories", loaded());
        menu(1); answer("false"); assertEquals(UrlPolicy.ORIGIN + "/wishlist", loaded());
        menu(2); answer("false"); assertEquals(UrlPolicy.ORIGIN + "/contact", loaded());
        menu(6); answer("false"); assertEquals(UrlPolicy.ORIGIN + "/support#privacy-policy", loaded());
        menu(3); assertEquals("document.getElementById('lang-toggle')?.click()", script());
        errorPanel().setVisibility(View.VISIBLE);
        // The panel is shown by hand first, so the check proves reload hides it.
        menu(4); assertEquals(1, shadowOf(web).getReloadInvocations()); assertEquals(View.GONE, errorPanel().getVisibility());
        web.loadUrl("https://www.shop.example/product/5?ref=ad");
        menu(5);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text is normalised by UrlPolicy.share: the www prefix and the query are
        // dropped.
        assertEquals("https://shop.example/product/5", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        menu(7);
        // Item 7 carries the app name and version, and clicking it starts no activity.
        assertEquals("Kedai Contoh 1.0.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[7].toString());
        assertNull(started());
    }

    @Test public void linksStayOrLeaveByPolicyGestureAndGatewayFlow() {
        launch();
        // false means the WebView loads the link itself, as it does for storefront pages and shop
        // documents.
        assertFalse(follow("https://shop.example/cart", false));
        assertFalse(follow("https://docs.shop.example/d/1.pdf", false));
        // A www link is taken over and reloaded on the bare host, keeping its query.
        assertTrue(follow("https://www.shop.example/cart?x=1", false)); assertEquals("https://shop.example/cart?x=1", loaded());
        // This host is refused with a toast even with a gesture.
        assertTrue(follow("https://portal.shop.example/admin", true));
        assertEquals("Pautan ini tidak tersedia dalam aplikasi pelanggan.", ShadowToast.getTextOfLatestToast()); assertNull(started());
        // External links and tel: links leave the app only on a user gesture.
        assertTrue(follow("https://elsewhere.example/", false)); assertNull(started());
        assertTrue(follow("https://elsewhere.example/", true)); assertEquals("https://elsewhere.example/", started().getDataString());
        assertTrue(follow("tel:+60123456", false)); assertNull(started());
        assertTrue(follow("tel:+60123456", true)); assertEquals("tel:+60123456", started().getDataString());
        // A custom scheme is refused outside a payment flow, even with a gesture.
        assertTrue(follow("maybank2u://pay", true)); assertNull(started());

        client().onPageStarted(web, "https://toyyibpay.com/bill", null);
        assertTrue(follow("intent://pay#Intent;scheme=maybank2u;S.browser_fallback_url=https%3A%2F%2Fm2u.example%2F;end", false));
        Intent bank = started();
        assertEquals("maybank2u://pay", bank.getDataString()); assertEquals(Intent.ACTION_VIEW, bank.getAction());
        assertTrue(follow("maybank2u://pay", false)); assertEquals("maybank2u://pay", started().getDataString());
        // During the flow, a page start on a non-internal host is handed to an outside app.
        client().onPageStarted(web, "https://bank.example/login", null);
        assertEquals("https://bank.example/login", started().getDataString());
        // Returning to the shop ends the flow, so the next bank page is no longer handed off.
        client().onPageStarted(web, UrlPolicy.HOME, null);
        client().onPageStarted(web, "https://bank.example/login", null);
        assertNull(started());
    }

    @Test public void storefrontPagesGetTheAppStyle() {
        launch();
        client().onPageCommitVisible(web, UrlPolicy.HOME);
        String style = script();
        assertTrue(style.contains("classList.add('amr-android')")); assertTrue(style.contains("html.amr-android"));
        client().onPageCommitVisible(web, "https://toyyibpay.com/bill");
        // Reference equality shows no new script ran on the gateway page.
        assertTrue(style == script());
    }

    @Test public void failedLoadsShowTheErrorPanelAndRetryReloadsTheLastGoodPage() {
        launch();
        client().onPageStarted(web, "https://shop.example/cart", null);
        // A failed sub-resource does not show the error panel. Only a main-frame failure does.
        client().onReceivedError(web, request("https://shop.example/logo.png", false, false), null);
        assertEquals(View.GONE, errorPanel().getVisibility());
        client().onReceivedError(web, request("https://shop.example/orders", false, true), null);
        assertEquals(View.VISIBLE, errorPanel().getVisibility());
        button(decor(), "Cuba semula").performClick();
        // Retry reloads the last started page, the cart, not the URL that failed.
        assertEquals(View.GONE, errorPanel().getVisibility()); assertEquals("https://shop.example/cart", loaded());
        client().onReceivedHttpError(web, request(UrlPolicy.HOME, false, true), new WebResourceResponse("text/html", "utf-8", 400, "Bad Request", null, null));
        assertEquals(View.VISIBLE, errorPanel().getVisibility());
        client().onPageStarted(web, UrlPolicy.HOME, null);
        assertEquals(View.GONE, errorPanel().getVisibility());
        SslErrorHandler handler = new SslErrorHandler();
        // An SSL error is cancelled, never proceeded, and shows the panel.
        client().onReceivedSslError(web, handler, null);
        assertTrue(shadowOf(handler).wasCancelCalled()); assertEquals(View.VISIBLE, errorPanel().getVisibility());
    }

    @Test public void progressBarFollowsLoading() {
        launch();
        ProgressBar bar = find(decor(), ProgressBar.class).get(0);
        client().onPageStarted(web, UrlPolicy.HOME, null);
        chrome().onProgressChanged(web, 40);
        assertEquals(40, bar.getProgress()); assertEquals(View.VISIBLE, bar.getVisibility());
        chrome().onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());
        client().onPageStarted(web, UrlPolicy.HOME, null); assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar hides on 100 percent progress or on page finish, and a new page start shows it
        // again.
        client().onPageFinished(web, UrlPolicy.HOME); assertEquals(View.GONE, bar.getVisibility());
    }

    @Test public void fileChooserHandsPickedContentBackToThePage() {
        launch();
        List<Uri[]> answers = new ArrayList<>(); ValueCallback<Uri[]> page = answers::add;
        Uri photo = Uri.parse("content://media/photo/1"), scan = Uri.parse("content://docs/scan.pdf");
        assertTrue(chrome().onShowFileChooser(web, page, chooser(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*")));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A single image type opens ACTION_OPEN_DOCUMENT with that type.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction()); assertEquals("image/*", picker.getType());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] {photo}, answers.get(0));

        chrome().onShowFileChooser(web, page, chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/png", "application/pdf", "text/plain"));
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("*/*", picker.getType()); assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertArrayEquals(new String[] {"image/png", "application/pdf"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        ClipData clip = new ClipData("files", new String[] {"*/*"}, new ClipData.Item(photo));
        clip.addItem(new ClipData.Item(Uri.parse("file:///sdcard/secret.pdf"))); clip.addItem(new ClipData.Item(scan));
        Intent picked = new Intent(); picked.setClipData(clip);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[] {photo, scan}, answers.get(1));

        chrome().onShowFileChooser(web, page, chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // No accept types falls back to images and PDFs. Cancelling hands the page null.
        assertArrayEquals(new String[] {"image/*", "application/pdf"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));

        // checkActivities(true) makes the start fail when nothing resolves the intent. The page
        // then gets null and a toast is shown.
        shadowOf(activity.getApplication()).checkActivities(true);
        chrome().onShowFileChooser(web, page, chooser(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*"));
        assertNull(answers.get(3)); assertEquals("Pemilih fail tidak tersedia.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void popupsOpenWithAGestureCloseAndPrintOnlyDocuments() {
        launch();
        // Without a gesture the popup is refused.
        assertFalse(window(false));
        assertTrue(window(true));
        Dialog dialog = ShadowDialog.getLatestDialog(); WebView popup = transport.getWebView();
        assertTrue(dialog.isShowing());
        popup.loadUrl("https://shop.example/cart");
        button(dialog.getWindow().getDecorView(), "Cetak / Simpan PDF").performClick();
        // Printing is refused with a toast unless the popup shows a shop document.
        assertEquals("Pilihan ini tersedia untuk dokumen pesanan.", ShadowToast.getTextOfLatestToast());
        popup.loadUrl("https://docs.shop.example/d/9.pdf");
        button(dialog.getWindow().getDecorView(), "Cetak / Simpan PDF").performClick();
        // The toast count stays 1, so the document page printed without a second toast.
        assertEquals(1, ShadowToast.shownToastCount());
        button(dialog.getWindow().getDecorView(), "‹ Kembali").performClick(); idle();
        // Closing dismisses the dialog and destroys the popup WebView.
        assertFalse(dialog.isShowing()); assertTrue(shadowOf(popup).wasDestroyCalled());

        client().onPageStarted(web, "https://toyyibpay.com/bill", null);
        // During the payment flow a popup opens without a gesture. A document download from it
        // opens the viewer and closes the dialog.
        assertTrue(window(false));
        dialog = ShadowDialog.getLatestDialog();
        shadowOf(transport.getWebView()).getDownloadListener().onDownloadStart("https://docs.shop.example/d/9.pdf", "", "", "application/pdf", 1);
        assertEquals(DocumentActivity.class.getName(), started().getComponent().getClassName()); assertFalse(dialog.isShowing());
    }

    @Test public void downloadsOfShopDocumentsOpenTheViewer() {
        launch();
        DownloadListener listener = shadowOf(web).getDownloadListener();
        listener.onDownloadStart("https://docs.shop.example/d/invoice.pdf", "", "attachment", "application/pdf", 100);
        Intent viewer = started();
        assertEquals(DocumentActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer receives the document URL as its url extra.
        assertEquals("https://docs.shop.example/d/invoice.pdf", viewer.getStringExtra("url"));
        listener.onDownloadStart("https://elsewhere.example/app.apk", "", "attachment", "application/octet-stream", 100);
        // Other downloads start nothing and show a toast.
        assertNull(started()); assertEquals("Fail ini tidak tersedia daripada Kedai Contoh.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void backWalksThePopupThenThePageThenLeavesOnASecondPressWithinTwoSeconds() throws InterruptedException {
        launch();
        window(true);
        Dialog dialog = ShadowDialog.getLatestDialog(); WebView popup = transport.getWebView();
        // Three history entries let the popup go back twice before a further back press closes it.
        shadowOf(popup).pushEntryToHistory("https://shop.example/a"); shadowOf(popup).pushEntryToHistory("https://shop.example/b");
        shadowOf(popup).pushEntryToHistory("https://shop.example/c");
        // While the popup shows, the system hands the back key to the dialog's window.
        idle(); dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)); idle();
        assertEquals(1, shadowOf(popup).getGoBackInvocations()); assertTrue(dialog.isShowing());
        back();
        assertEquals(2, shadowOf(popup).getGoBackInvocations()); assertTrue(dialog.isShowing());
        back();
        assertFalse(dialog.isShowing());
        shadowOf(web).pushEntryToHistory(UrlPolicy.HOME); shadowOf(web).pushEntryToHistory("https://shop.example/cart");
        back();
        // Once the popup is gone, back walks the main page's history.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        back();
        // With no history left, the first press only warns.
        assertEquals(1, ShadowToast.shownToastCount());
        Thread.sleep(2_100); // the app times presses with System.currentTimeMillis, which Robolectric leaves real
        back();
        // After more than two seconds the press counts as a first press again and warns.
        assertEquals(2, ShadowToast.shownToastCount()); assertFalse(shadowOf(activity).isTaskMovedToBack());
        back();
        // A second press within two seconds moves the task to the back.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test public void aStorefrontLinkInANewIntentLoads() {
        launch();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/product/9")));
        // The off-host link leaves the last load at the home page.
        assertEquals(UrlPolicy.HOME, loaded());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/product/9")));
        assertEquals("https://shop.example/product/9", loaded());
    }

    @Test public void pauseStoresThePageAndStopsThePollUntilResume() {
        launch(); idle();
        web.loadUrl("https://www.shop.example/product/5?ref=ad#top");
        controller.pause();
        // Pause stores the page in its UrlPolicy.resume form, on the bare host with query and
        // fragment dropped.
        assertEquals("https://shop.example/product/5", activity.getSharedPreferences("shop", Activity.MODE_PRIVATE).getString("last_page", null));
        web.evaluateJavascript("marker", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The poll stays stopped while paused, so five seconds later the marker is still the last
        // script.
        assertEquals("marker", script());
        controller.resume(); idle();
        assertTrue(script().contains("cart-count"));
        // A fresh launch reopens the page stored at pause.
        launch();
        assertEquals("https://shop.example/product/5", loaded());
    }
}
