/*
 * Two PDF conversion entry points: a listener-driven job, or a direct call.
 */
package com.velralio.mobilesdk;

import java.util.ArrayList;

interface ToPDFConverter {

    DocumentConverter.ConvertJob convertToPDF(DocumentConverter.DCListener listener);

    ArrayList<String> convertToPDF();
}
