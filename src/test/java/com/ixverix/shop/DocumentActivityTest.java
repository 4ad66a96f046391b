/*
 * Tests DocumentActivity under Robolectric. Before any test runs, a DocumentServer stub is set up
 * once to serve a generated three-page PDF. Each test then opens the viewer on a docs.shop.example
 * URL and reads the viewer's root LinearLayout by child position: 0 is the back button, 1 the
 * status text, 2 the scrolled image, 3 the row of page buttons and 4 the save button. Downloading
 * and rendering finish off the main thread, so every check of a later state goes through await,
 * which idles the main looper until the status text matches.
 */
package com.ixverix.shop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixverix.shop.stubs.DocumentServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentActivityTest {
    private static DocumentServer server;
    /**
     * Replaced by every open(), so the view helpers always read the latest viewer.
     */
    private DocumentActivity activity;

    /** Serves a three-page PDF, each page with a black square in its top-left corner. */
    @BeforeClass public static void serve() throws Exception {
        server = new DocumentServer();
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            for (int i = 0; i < 3; i++) {
                // Pages are 200 by 300 points, and PDF coordinates start at the bottom-left.
                PDPage page = new PDPage(new PDRectangle(200, 300)); document.addPage(page);
                // The rectangle spans y 200 to 300, so it fills the top 100 points of the left
                // half. That is why pixel (10,10) of the render is black and the bottom-right
                // corner is white.
                try (PDPageContentStream content = new PDPageContentStream(document, page)) { content.addRect(0, 200, 100, 100); content.fill(); }
            }
            document.save(output); server.serve("/d/order.pdf", "application/pdf", output.toByteArray());
        }
    }
    @AfterClass public static void stop() { server.close(); }

    private static byte[] png() {
        // A 40 by 30 solid red bitmap. The image test checks the rendered width of 40 and compares
        // the saved bytes against this PNG.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888); bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream output = new ByteArrayOutputStream(); bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); return output.toByteArray();
    }
    /** Starts the viewer as MainActivity does, with the url extra. */
    private void open(String url) {
        // setup() runs the activity through create, start and resume, so any download has already
        // begun when this returns.
        activity = Robolectric.buildActivity(DocumentActivity.class, new Intent().putExtra("url", url).putExtra("mime", "application/pdf")).setup().get();
    }
    /**
     * The first child of android.R.id.content is the view the activity set as its content.
     */
    private LinearLayout root() { return (LinearLayout) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }
    private String status() { return ((TextView) root().getChildAt(1)).getText().toString(); }
    private ImageView image() { return (ImageView) ((ScrollView) root().getChildAt(2)).getChildAt(0); }
    private Button pageButton(int index) { return (Button) ((LinearLayout) root().getChildAt(3)).getChildAt(index); }
    private Button save() { return (Button) root().getChildAt(4); }
    /** Runs the main looper until the status reads expected, while the worker thread downloads and renders. */
    private void await(String expected) throws InterruptedException {
        // Uses a 30-second wall-clock limit because the worker runs in real time. Each round idles
        // the main looper so that results the worker posted reach the UI, then sleeps 10 ms.
        for (long end = System.currentTimeMillis() + 30_000; !status().equals(expected) && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        // Repeated after the loop so that a timeout fails with the last status shown.
        assertEquals(expected, status());
    }

    @Test public void pdfOpensOnPageOneWithCookiesSentAndPagesWithinBounds() throws Exception {
        // Set for the docs host before opening, so the viewer's request can carry it and
        // server.cookie() can report it.
        CookieManager.getInstance().setCookie("https://docs.shop.example", "session=abc");
        open("https://docs.shop.example/d/order.pdf");
        await("Halaman 1 / 3");
        assertEquals("session=abc", server.cookie());
        Bitmap page = ((BitmapDrawable) image().getDrawable()).getBitmap();
        assertEquals(Color.BLACK, page.getPixel(10, 10)); assertEquals(Color.WHITE, page.getPixel(page.getWidth() - 10, page.getHeight() - 10));
        assertTrue(save().isEnabled());
        // Button 0 goes back a page. On page 1 the status does not change, so one idle replaces
        // await.
        pageButton(0).performClick(); shadowOf(Looper.getMainLooper()).idle(); assertEquals("Halaman 1 / 3", status());
        pageButton(1).performClick(); await("Halaman 2 / 3");
        pageButton(1).performClick(); await("Halaman 3 / 3");
        // Next on the last page leaves the status at page 3.
        pageButton(1).performClick(); shadowOf(Looper.getMainLooper()).idle(); assertEquals("Halaman 3 / 3", status());
        pageButton(0).performClick(); await("Halaman 2 / 3");
    }

    @Test public void imageShowsWithItsCaptionAndSavesTheExactBytes() throws Exception {
        // The content type carries a parameter. The picker type asserted below is the bare
        // image/png.
        byte[] png = png(); server.serve("/customer-payment-proof/receipt.png", "image/png; charset=binary", png);
        open("https://docs.shop.example/customer-payment-proof/receipt.png");
        await("Dokumen asal · Kedai Contoh");
        assertEquals(40, ((BitmapDrawable) image().getDrawable()).getBitmap().getWidth());
        save().performClick();
        // Save starts an ACTION_CREATE_DOCUMENT picker for a result. Feeding back a file Uri lets
        // the test read what was written.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction()); assertEquals("image/png", picker.getType());
        File copy = File.createTempFile("copy", ".png");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(copy)));
        await("Salinan dokumen disimpan.");
        assertArrayEquals(png, Files.readAllBytes(copy.toPath()));
    }

    @Test public void redirectsAreFollowedOnlyWithinThePolicy() throws Exception {
        // A same-host relative redirect is followed to the PDF.
        server.redirect("/d/moved", "/d/order.pdf");
        open("https://docs.shop.example/d/moved");
        await("Halaman 1 / 3");
        // A redirect to another host ends in the failure message and no image.
        server.redirect("/d/away", "https://elsewhere.example/d/order.pdf");
        open("https://docs.shop.example/d/away");
        await("Dokumen belum dapat dibuka. Kembali ke pesanan dan cuba semula.");
        assertNull(image().getDrawable());
    }

    @Test public void refusedDocumentsEndInTheirMessage() throws Exception {
        open("https://elsewhere.example/d/order.pdf");
        // An off-host URL is refused before any download starts, so the status is checked without
        // await.
        assertEquals("Dokumen ini tidak tersedia dalam aplikasi.", status());
        server.serve("/d/note.txt", "text/plain", new byte[] {1});
        open("https://docs.shop.example/d/note.txt");
        await("Dokumen belum dapat dibuka. Kembali ke pesanan dan cuba semula.");
        // One byte past 20 MiB is refused, and save stays disabled after the failure.
        server.serve("/d/huge.pdf", "application/pdf", new byte[20 * 1024 * 1024 + 1]);
        open("https://docs.shop.example/d/huge.pdf");
        await("Dokumen belum dapat dibuka. Kembali ke pesanan dan cuba semula.");
        assertFalse(save().isEnabled());
    }

    @Test public void backButtonClosesTheViewer() {
        // The refused URL keeps a download from running while the back button is tested.
        open("https://elsewhere.example/d/order.pdf");
        ((Button) root().getChildAt(0)).performClick();
        assertTrue(activity.isFinishing());
    }
}
