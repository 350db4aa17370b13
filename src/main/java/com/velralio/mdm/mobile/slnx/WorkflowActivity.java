/*
 * On first creation, inflates the workflow layout and adds a GatherMetaDataFragment, given the
 * launching intent's extras, under the tag "PluginFragment".
 */
package com.velralio.mdm.mobile.slnx;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

public class WorkflowActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow);

        // When the activity is recreated, the fragment manager restores the earlier fragment, so
        // adding another would duplicate it.
        if (savedInstanceState != null) {
            // Already created, do nothing.
            return;
        }

        GatherMetaDataFragment frg = new GatherMetaDataFragment();
        frg.setArguments(getIntent().getExtras());

        getSupportFragmentManager().popBackStack();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.workflow_fragment_container, frg, "PluginFragment");
        fragmentTransaction.commit();
    }
}
