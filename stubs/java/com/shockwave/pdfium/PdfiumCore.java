// Stand-in for com.shockwave.pdfium (PdfiumAndroid), handing the work to Apache PDFBox.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class PdfiumCore {
    private static final float POINTS_PER_INCH = 72f;
    private int mDpi = 72;

    public PdfiumCore(Context context) {
    }

    public void setDpi(int dpi) {
        mDpi = dpi;
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        return newDocument(fd, null);
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        byte[] data = readAll(fd);
        try {
            return new PdfDocument(password == null ? PDDocument.load(data) : PDDocument.load(data, password));
        } catch (InvalidPasswordException e) {
            throw new PdfPasswordException(e);
        }
    }

    /** Reads from the start each time; the descriptor stays open, owned by the caller. */
    private static byte[] readAll(ParcelFileDescriptor fd) throws IOException {
        FileChannel channel = new FileInputStream(fd.getFileDescriptor()).getChannel();
        channel.position(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer buf = ByteBuffer.allocate(8192);
        while (channel.read(buf) > 0) {
            out.write(buf.array(), 0, buf.position());
            buf.clear();
        }
        return out.toByteArray();
    }

    public int getPageCount(PdfDocument doc) {
        return doc.document.getNumberOfPages();
    }

    /**
     * An empty body in this stub, whereas in PdfiumAndroid openPage loads the page and the size
     * and render calls need it first; a missing openPage call therefore goes unnoticed here.
     */
    public void openPage(PdfDocument doc, int pageIndex) {
    }

    /** Width in pixels at the set dpi. */
    public int getPageWidth(PdfDocument doc, int pageIndex) {
        return (int) (box(doc, pageIndex).getWidth() * mDpi / POINTS_PER_INCH);
    }

    public int getPageHeight(PdfDocument doc, int pageIndex) {
        return (int) (box(doc, pageIndex).getHeight() * mDpi / POINTS_PER_INCH);
    }

    private static PDRectangle box(PdfDocument doc, int pageIndex) {
        return doc.document.getPage(pageIndex).getCropBox();
    }

    /** Draws the page scaled to sizeX x sizeY at (startX, startY); PDFBox clears the page to the white background. */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex,
                                 int startX, int startY, int sizeX, int sizeY) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setBackground(Color.WHITE);
            PDRectangle box = box(doc, pageIndex);
            g.translate(startX, startY);
            g.scale(sizeX / box.getWidth(), sizeY / box.getHeight());
            new PDFRenderer(doc.document).renderPageToGraphics(pageIndex, g);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            g.dispose();
        }
        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    public Permissions getDocumentPermissions(PdfDocument doc) {
        return new Permissions(doc.document.getCurrentAccessPermission().canPrint());
    }

    public void closeDocument(PdfDocument doc) {
        try {
            doc.document.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }

    public static class Permissions {
        private final boolean mAllowPrint;

        Permissions(boolean allowPrint) {
            mAllowPrint = allowPrint;
        }

        public boolean allowPrint() {
            return mAllowPrint;
        }
    }
}
