/*
 * Stand-in for android.graphics.pdf.PdfRenderer, whose native part does not exist under
 * Robolectric: a shadow of PdfRenderer and PdfRenderer.Page that hands the document to Apache
 * PDFBox. It holds what DocumentActivity calls: open, page count, open a page and close; and for a
 * page, its width and height in points, render into a bitmap and close. Registered for every
 * Robolectric run in src/test/resources/robolectric.properties.
 */
package com.ixverix.shop.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer real;
    private PDDocument document;

    /** Reads the whole document from the descriptor, which stays open for its owner to close. */
    @Implementation protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }
    @Implementation protected int getPageCount() { return document.getNumberOfPages(); }
    @Implementation protected PdfRenderer.Page openPage(int index) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class, ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }
    @Implementation protected void close() throws IOException { document.close(); }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private PDDocument document;
        private int index;

        @Implementation protected void __constructor__(PdfRenderer renderer, int index) {
            this.document = ((ShadowPdfRenderer) Shadow.extract(renderer)).document; this.index = index;
        }
        private PDRectangle box() { return document.getPage(index).getCropBox(); }
        @Implementation protected int getWidth() { return Math.round(box().getWidth()); }
        @Implementation protected int getHeight() { return Math.round(box().getHeight()); }
        /** Draws the page over the bitmap's pixels, scaled to fill it, as PdfRenderer does with no transform. */
        @Implementation protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) throws IOException {
            int width = destination.getWidth(), height = destination.getHeight(); int[] pixels = new int[width * height];
            BufferedImage page = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            // PDFBox clears to the background first: a transparent one keeps what the bitmap holds.
            Graphics2D graphics = page.createGraphics(); graphics.setBackground(new Color(0, true));
            new PDFRenderer(document).renderPageToGraphics(index, graphics, width / box().getWidth(), height / box().getHeight()); graphics.dispose();
            destination.getPixels(pixels, 0, width, 0, 0, width, height); image.setRGB(0, 0, width, height, pixels, 0, width);
            graphics = image.createGraphics(); graphics.drawImage(page, 0, 0, null); graphics.dispose();
            destination.setPixels(image.getRGB(0, 0, width, height, pixels, 0, width), 0, width, 0, 0, width, height);
        }
        @Implementation protected void close() { }
    }
}
