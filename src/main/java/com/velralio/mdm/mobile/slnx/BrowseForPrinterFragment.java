/*
 * A printer search screen in which each change to the search text restarts a 500 ms Timer, and
 * when the timer fires the current text is sent to RestServices.getPrinterList with
 * printerListener. The listener parses the XML reply and turns each device element's attributes
 * into a Printer. It keeps only printers with usable addresses and shows an alert on a server
 * error code or an empty result; otherwise it installs a new PrinterAdapter over the list. Tapping
 * a row hands that printer's addresses and name to PrintReleaseActivity.startFragment and hides
 * the keyboard. The timer is cancelled in onDestroyView and the watcher is detached in onDestroy.
 */
package com.velralio.mdm.mobile.slnx;

import android.app.ActionBar;
import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.velralio.mdm.mobile.slnx.model.Printer;
import com.velralio.mdm.mobile.slnx.rest.RestServices;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class BrowseForPrinterFragment extends ListFragment{

    private EditText filterText=null;
    /**
     * Null until the first successful response; onListItemClick reads rows through it.
     */
    PrinterAdapter adapter = null;
    /**
     * Replaced on every keystroke, because a cancelled java.util.Timer cannot schedule new tasks.
     */
    private Timer timer = new Timer();

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment instance is kept across configuration changes, so the adapter and timer
        // survive rotation while the view is rebuilt.
        setRetainInstance(true);
        ActionBar actionBar;
        View view = inflater.inflate(R.layout.fragment_browse_printer_list, container, false);
        filterText=(EditText)view.findViewById(R.id.searchText);
        filterText.addTextChangedListener(filterTextWatcher);

        //Get title styling
        int sizeInDP = 20;
        int marginInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                sizeInDP, getResources().getDisplayMetrics());
        SpannableString s = new SpannableString(
                getResources().getString(R.string.print_using_search));
        s.setSpan(new TypefaceSpan("Title", marginInDp), 0, s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar = getActivity().getActionBar();
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(s);
        actionBar.setIcon(R.drawable.ic_home);

        return view;
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The row position indexes the same list the adapter displays, so adapter.getSource()
        // gives the tapped printer.
        Printer printer = adapter.getSource().get(position);
        Bundle args = new Bundle();
        args.putString( "printerDevAddress", printer.getDevAddress() );
        args.putString( "printerIpv4", printer.getIpv4Address() );
        args.putString( "printerIpv6", printer.getIpv6Address() );
        args.putString( "pinterModel", printer.getName() );
        PrintReleaseActivity.startFragment(getActivity(), 1, args);
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    final RequestListener<String> printerListener = new RequestListener<String>() {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            AlertUtility alert = new AlertUtility( getActivity(), R.string.error_title, R.string.error_connecting,
                    null, null, null, null, null);
        }

        @Override
        public void onRequestSuccess(String result) {
            ArrayList<Printer> deviceList = new ArrayList<Printer>();
            // ec is assigned inside the condition, so the else branch can show its code as the
            // alert message.
            Document doc = RestServices.createDocument(result);
            RestServices.ErrorCodes ec;
            if ((ec = RestServices.checkForError(doc)) == RestServices.ErrorCodes.SUCCESS) {
                // The XPath "//device" matches device elements at any depth in the reply.
                NodeList nl = RestServices.evaluateXMLList("//device", doc);
                for (int i = 0; i < nl.getLength(); i++) {
                    Printer d = new Printer();
                    NamedNodeMap attrList = nl.item(i).getAttributes();
                    // Each attribute is copied only when it is present and non-empty; otherwise
                    // that Printer field keeps its default.
                    if (attrList.getNamedItem("ip") != null &&
                            attrList.getNamedItem("ip").getNodeValue().length() > 0) {
                        d.setIpv4Address(attrList.getNamedItem("ip").getNodeValue());
                    }
                    if (attrList.getNamedItem("ipv6") != null &&
                            attrList.getNamedItem("ipv6").getNodeValue().length() > 0) {
                        d.setIpv6Address(attrList.getNamedItem("ipv6").getNodeValue());
                    }
                    if (attrList.getNamedItem("name") != null &&
                            attrList.getNamedItem("name").getNodeValue().length() > 0) {
                        d.setName(attrList.getNamedItem("name").getNodeValue());
                    }
                    if (attrList.getNamedItem("devAddress") != null &&
                            attrList.getNamedItem("devAddress").getNodeValue().length() > 0) {
                        d.setDevAddress(attrList.getNamedItem("devAddress").getNodeValue());
                    }

                    // A printer is kept if it has both a name and an IPv6 address, or if it has
                    // any IPv4 address whatever its name. A device with a name and only IPv6
                    // stays, and one with only a name is dropped.
                    if ((d.getName() != null && d.getName().length() > 0 &&
                            d.getIpv6Address() != null && d.getIpv6Address().length() > 0) ||
                            (d.getIpv4Address() != null && d.getIpv4Address().length() > 0))
                        deviceList.add(d);
                }
            }
            else {
                AlertUtility alert = new AlertUtility( getActivity(), R.string.error_title, ec.getCode(),
                        null, null, null, null, null);
                return;
            }

            // The empty list is still installed below, so old results are cleared along with the
            // alert.
            if (deviceList.isEmpty()) {
                AlertUtility alert = new AlertUtility( getActivity(), R.string.error_title,
                        R.string.error_device_not_found,null, null, null, null, null);
            }
            // Each response builds a fresh adapter, replacing the previous results instead of
            // merging with them.
            adapter = new PrinterAdapter(
                    BrowseForPrinterFragment.this.getActivity(), R.layout.printer_element, deviceList);
            setListAdapter(adapter);
        }
    };

    private final TextWatcher filterTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count){
            //Request the printer list for the search string after a short delay
            timer.cancel();
            timer = new Timer();
            timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            // This runs on the Timer's background thread, not the UI thread.
                            RestServices.getPrinterList(getActivity(), s.toString(), printerListener);
                        }
                    },
                    500
            );

        }

    };

    @Override
    public void onDestroyView() {
        // Cancelling here stops any pending search from firing once the view is gone.
        timer.cancel();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the watcher. Any scheduled request was cancelled in onDestroyView.
        filterText.removeTextChangedListener(filterTextWatcher);
    }

}
