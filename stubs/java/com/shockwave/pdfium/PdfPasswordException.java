// Stand-in for com.shockwave.pdfium (PdfiumAndroid), handing the work to Apache PDFBox.
package com.shockwave.pdfium;

import java.io.IOException;

public class PdfPasswordException extends IOException {
    public PdfPasswordException(Throwable cause) {
        super(cause);
    }
}
