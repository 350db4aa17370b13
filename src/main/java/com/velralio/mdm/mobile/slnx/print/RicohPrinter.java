/*
 * Pairs an SLNX queue id with its display name and turns them into Android print objects. The id
 * becomes the local id of the Android PrinterId, so the same id always yields an equal PrinterId
 * from the same service, which is how jobs and tracking requests are mapped back to a queue.
 */
package com.velralio.mdm.mobile.slnx.print;

import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintService;

import org.w3c.dom.Element;

/**
 * This is the wrapper for a Ricoh Printer
 */
public class RicohPrinter {
    private String name;
    private String id;

    public RicohPrinter(String id, String name){
        setId(id);
        setName(name);
    }

    public RicohPrinter(Element element){
        // Builds the printer from a queue element's id and name attributes.
        this(element.getAttribute("id"), element.getAttribute("name"));
    }

    public String getId(){
        return id;
    }

    private void setId(String id){
        this.id = id;
    }

    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    public PrinterId generatePrinterId(PrintService context) {
        return context.generatePrinterId(getId());
    }

    public PrinterInfo buildPrinterInfo(PrintService context) {
        // Builds a minimal PrinterInfo with no capabilities. The status argument 1 is
        // PrinterInfo.STATUS_IDLE, and capabilities are added later, when tracking starts.
        return new PrinterInfo.Builder(generatePrinterId(context), getName(), 1).build();
    }
}
