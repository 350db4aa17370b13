package com.velralio.mdm.mobile.slnx;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Container for the print fragments
 */
public class PrintReleaseActivity extends BaseActivity {

  public final static String EXTRA_ARGS = "extraArgs";
  public final static String WHICH_FRAGMENT = "whichFragment";
  public static final String PRINTER_DEV_ADDRESS = "printerDevAddress";
  public static final String PRINTER_IPV4_ADDRESS = "printerIpv4";
  public static final String PRINTER_IPV6_ADDRESS = "printerIpv6";
  public static final String PRINTER_MODEL = "pinterModel";

  public static final int BROWSE_FRAGMENT = 0;
  public static final int LIST_FRAGMENT = 1;
  private static final String TAG = "SLNX:PrintRActivity";

  /**
   * This is called when the activity is being created
   * @param savedInstanceState Saved state bundle
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_print_release);

    // On recreation the fragment manager restores the fragment it already had, and adding another
    // here would stack a second copy.
    if(savedInstanceState != null){
      return;
    }

    // Start the fragment
    Intent i = getIntent();
    // With no WHICH_FRAGMENT extra the browse screen opens, and with no EXTRA_ARGS the fragment
    // gets null args.
    goToFragment(i.getIntExtra(WHICH_FRAGMENT, BROWSE_FRAGMENT),
        i.getBundleExtra(EXTRA_ARGS));
  }

  /**
   * Starts or moves to the given fragment
   * @param parent Parent activity
   * @param fragment ID representing which fragment to open
   * @param args Arguments for the fragment
   */
  public static void startFragment(Activity parent, int fragment, Bundle args){
    // From any other activity the request goes through intent extras and onCreate opens the
    // fragment. Inside this activity the fragment is swapped in place.
    if(!(parent instanceof PrintReleaseActivity)) {
      Intent intent = new Intent(parent, PrintReleaseActivity.class);
      intent.putExtra(EXTRA_ARGS, args);
      intent.putExtra(WHICH_FRAGMENT, fragment);
      parent.startActivity(intent);
    }else{
      ((PrintReleaseActivity)parent).goToFragment(fragment, args);
    }
  }

  /**
   * Hides the soft keyboard when the home icon in the action bar is pressed.
   *
   * @param item The action bar item
   * @return The result of the default handling
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if(item.getItemId() == android.R.id.home) {
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      View view = getCurrentFocus();
      // hideSoftInputFromWindow needs a view to take a window token from, so a new View is used
      // when nothing has focus.
      if (view == null) {
        view = new View(this);
      }
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Helper method to go to a given fragment
   * @param fragment Type of fragment to go to
   * @param args Arguments for that fragment
   */
  private void goToFragment(int fragment, Bundle args){
    FragmentManager fragmentManager = getFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    Fragment printFragment;
    // Any ID other than LIST_FRAGMENT opens the browse screen.
    switch(fragment){
      case LIST_FRAGMENT:
        printFragment = new PrintListFragment();
        if(args != null){
          printFragment.setArguments(args);
        } else {
          // The list fragment is still shown without arguments, and the missing args are only
          // logged.
          Log.e(TAG, "Args cannot be null when going to the PrintListFragment");
        }
        // The list is pushed on the back stack only when this activity was started without args,
        // so Back returns to the browse screen. When the activity was started with args, the list
        // is the first screen and Back leaves the activity. The back stack entry is named after
        // the fragment ID, "1".
        if(getIntent().getBundleExtra(EXTRA_ARGS) == null){
          transaction.addToBackStack(String.valueOf(fragment));
        }
        break;
      case BROWSE_FRAGMENT:
      default:
        printFragment = new BrowseForPrinterFragment();
        break;
    }
    transaction.replace(R.id.print_release_fragment_container, printFragment);
    transaction.commit();
  }
}
