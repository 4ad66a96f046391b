/*
 * Shows one order document from the URL given in the "url" extra, which must pass the URL policy
 * before any network work starts. A single worker thread downloads it to a cache file. A PDF is
 * then paged through PdfRenderer, and a PNG, JPEG or WebP image is decoded once into a downsampled
 * bitmap. The download, page renders, saved copies and cleanup all queue on that one thread, so
 * they run in order and never at the same time. Results return through runOnUiThread and are
 * dropped once the activity is destroyed.
 */
package com.ixverix.shop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class DocumentActivity extends Activity {
    /**
     * Single thread, so the PdfRenderer, its descriptor and the cached file are only ever touched
     * by one task at a time, in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private PdfRenderer pdf;
    private ParcelFileDescriptor descriptor;
    private File cached;
    private TextView status;
    private ImageView image;
    private Bitmap bitmap;
    private LinearLayout controls;
    private Button save;
    /**
     * Overwritten with the response's content type in download. The branch after the download and
     * the save file's extension both read it.
     */
    private String mime = "application/pdf";
    private int page;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(MainActivity.BG); getWindow().setNavigationBarColor(MainActivity.BG);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setFitsSystemWindows(true); root.setBackgroundColor(MainActivity.BG); root.setPadding(14, 14, 14, 14); setContentView(root);
        Button back = new Button(this); back.setText("‹ Kembali · Dokumen pesanan"); back.setOnClickListener(view -> finish()); root.addView(back);
        status = new TextView(this); status.setTextColor(MainActivity.GOLD); status.setPadding(8, 12, 8, 12); status.setText("Memuatkan dokumen asal…"); root.addView(status);
        ScrollView scroll = new ScrollView(this); image = new ImageView(this); image.setAdjustViewBounds(true); scroll.addView(image); root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        controls = new LinearLayout(this); root.addView(controls);
        // Stays disabled until a PDF or image has loaded, so the save flow never starts without a
        // cached file.
        save = new Button(this); save.setText("Simpan salinan"); save.setEnabled(false);
        save.setOnClickListener(view -> {
            // The extension follows mime, and image/jpeg falls through to .jpg. Request code 802
            // is the one onActivityResult checks for.
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime)
                    .putExtra(Intent.EXTRA_TITLE, "AMR-dokumen-" + System.currentTimeMillis() + (mime.equals("application/pdf") ? ".pdf" : mime.equals("image/png") ? ".png" : mime.equals("image/webp") ? ".webp" : ".jpg"));
            try { startActivityForResult(intent, 802); } catch (Exception exception) { status.setText("Lokasi simpanan tidak tersedia."); }
        });
        root.addView(save);
        String url = getIntent().getStringExtra("url");
        // A rejected URL stops here, leaving save disabled and no page controls.
        if (!allowed(url)) { status.setText("Dokumen ini tidak tersedia dalam aplikasi."); return; }
        worker.execute(() -> {
            try {
                download(url);
                if (mime.equals("application/pdf")) {
                    // The renderer and descriptor stay open for later page renders and are closed
                    // only by the cleanup task queued in onDestroy.
                    descriptor = ParcelFileDescriptor.open(cached, ParcelFileDescriptor.MODE_READ_ONLY);
                    pdf = new PdfRenderer(descriptor);
                    runOnUiThread(() -> {
                        if (isDestroyed()) return;
                        Button previous = new Button(this), next = new Button(this); previous.setText("‹ Halaman"); next.setText("Halaman ›");
                        previous.setOnClickListener(view -> { if (page > 0) { page--; render(); } });
                        // page + 1 < count caps the index at count - 1: with 3 pages, next stops
                        // at index 2.
                        next.setOnClickListener(view -> { if (page + 1 < pdf.getPageCount()) { page++; render(); } });
                        controls.addView(previous, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); controls.addView(next, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                        save.setEnabled(true); render();
                    });
                    return;
                }
                // This first pass reads only the dimensions, so a sample size can be chosen before
                // any pixels are allocated.
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeFile(cached.getPath(), bounds);
                // Divides the longer side by 2000. A 5000×3000 photo gives 2 and decodes at about
                // half size, while anything under 4000 px gives 0 or 1, clamped to 1 (full size).
                bounds.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 2000); bounds.inJustDecodeBounds = false;
                Bitmap decoded = BitmapFactory.decodeFile(cached.getPath(), bounds);
                if (decoded == null) throw new IOException("Imej tidak boleh dibuka.");
                // If the activity is already gone, nothing will hold the decoded bitmap, so it is
                // recycled here.
                runOnUiThread(() -> { if (isDestroyed()) { decoded.recycle(); return; } replace(decoded); save.setEnabled(true); status.setText("Dokumen asal · Kedai Contoh"); });
            } catch (Exception exception) { runOnUiThread(() -> { if (!isDestroyed()) status.setText("Dokumen belum dapat dibuka. Kembali ke pesanan dan cuba semula."); }); }
        });
    }

    private boolean allowed(String value) { return UrlPolicy.document(value) || UrlPolicy.storefront(value); }
    // Follows up to six redirects by hand so every hop is checked against the URL policy.
    private void download(String first) throws Exception {
        String current = first;
        // Each pass re-checks the current URL, so a redirect that leaves the allowed hosts fails
        // before it is connected to.
        for (int i = 0; i < 6; i++) {
            if (!allowed(current)) throw new IOException("Domain dokumen tidak dibenarkan.");
            HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection(); connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(12000); connection.setReadTimeout(25000); connection.setRequestProperty("User-Agent", "ExampleShop/1.0.0");
            // Carries the same cookies the WebView holds for this URL, so the request shares that
            // session.
            String cookies = CookieManager.getInstance().getCookie(current); if (cookies != null) connection.setRequestProperty("Cookie", cookies);
            try {
                int code = connection.getResponseCode();
                // A relative Location is resolved against the current URL, and the loop then
                // validates the result.
                if (code >= 300 && code < 400) { String location = connection.getHeaderField("Location"); if (location == null) throw new IOException("Pautan dokumen tidak sah."); current = new URL(new URL(current), location).toString(); continue; }
                if (code != 200) throw new IOException("Dokumen tidak tersedia.");
                // Drops parameters such as a charset and lowercases the rest. A missing type
                // becomes the string "null" through String.valueOf and is rejected on the next
                // line.
                String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (!type.equals("application/pdf") && !type.equals("image/png") && !type.equals("image/jpeg") && !type.equals("image/webp")) throw new IOException("Format dokumen tidak disokong.");
                mime = type;
                cached = File.createTempFile("amr-shop-document-", ".bin", getCacheDir());
                // The running total is checked before each chunk is written, so a body over 20 MiB
                // aborts mid-stream.
                long total = 0; try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(cached)) { byte[] chunk = new byte[8192]; int count; while ((count = input.read(chunk)) != -1) { total += count; if (total > 20L * 1024 * 1024) throw new IOException("Had dokumen20MB."); output.write(chunk, 0, count); } }
                return;
            } finally { connection.disconnect(); }
        }
        throw new IOException("Terlalu banyak pengalihan dokumen.");
    }
    /**
     * The new bitmap is attached before the old one is recycled, so the ImageView never draws a
     * recycled bitmap.
     */
    private void replace(Bitmap next) { Bitmap old = bitmap; bitmap = next; image.setImageBitmap(next); if (old != null) old.recycle(); }
    private void render() {
        // Calling execute after shutdown would throw, so page clicks that arrive after onDestroy
        // are ignored.
        if (isDestroyed() || worker.isShutdown()) return;
        worker.execute(() -> {
            try (PdfRenderer.Page selected = pdf.openPage(page)) {
                // Fits the page in 1800×3000 px while keeping its aspect ratio. A 612×792 page
                // gives min(2.94, 3.79) = 2.94, a 1800×2329 bitmap. Math.max(1, …) avoids dividing
                // by zero.
                float scale = Math.min(1800f / Math.max(1, selected.getWidth()), 3000f / Math.max(1, selected.getHeight()));
                Bitmap rendered = Bitmap.createBitmap(Math.max(1, Math.round(selected.getWidth() * scale)), Math.max(1, Math.round(selected.getHeight() * scale)), Bitmap.Config.ARGB_8888);
                // The bitmap is filled white first so that transparent page areas show as white.
                rendered.eraseColor(Color.WHITE); selected.render(rendered, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                runOnUiThread(() -> { if (isDestroyed()) { rendered.recycle(); return; } replace(rendered); status.setText("Halaman " + (page + 1) + " / " + pdf.getPageCount()); });
            } catch (Exception exception) { runOnUiThread(() -> { if (!isDestroyed()) status.setText("Halaman tidak dapat dibuka."); }); }
        });
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != 802 || result != RESULT_OK || data == null || data.getData() == null || cached == null || worker.isShutdown()) return;
        Uri destination = data.getData();
        // Copies the cached bytes unchanged to the location the user picked. A null stream from
        // the resolver is turned into the failure message.
        worker.execute(() -> { try (InputStream input = new FileInputStream(cached); OutputStream output = getContentResolver().openOutputStream(destination)) { if (output == null) throw new IOException(); byte[] chunk = new byte[8192]; int count; while ((count = input.read(chunk)) != -1) output.write(chunk, 0, count); runOnUiThread(() -> { if (!isDestroyed()) status.setText("Salinan dokumen disimpan."); }); } catch (Exception exception) { runOnUiThread(() -> { if (!isDestroyed()) status.setText("Dokumen tidak dapat disimpan."); }); } });
    }
    /**
     * Cleanup is queued rather than run here, so it follows any pending render or save on the
     * worker. shutdown still lets queued tasks finish. The view drops the bitmap before it is
     * recycled.
     */
    @Override protected void onDestroy() { if (!worker.isShutdown()) { worker.execute(() -> { try { if (pdf != null) pdf.close(); if (descriptor != null) descriptor.close(); if (cached != null) cached.delete(); } catch (Exception ignored) { } }); worker.shutdown(); } image.setImageDrawable(null); if (bitmap != null) { bitmap.recycle(); bitmap = null; } super.onDestroy(); }
}
