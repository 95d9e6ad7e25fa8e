/*
 * Shows an EnablePushNotificationFragment in the content frame, with a close icon as toolbar
 * navigation icon and an upper-cased title.
 */
package it.garsatix.radiodeejay.activities;

import android.os.Bundle;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.fragments.EnablePushNotificationFragment;

public class EnablePushNotificationActivity extends BaseNoDrawerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set after super.onCreate, which must run first since the toolbar is touched only
        // afterwards; it swaps the default navigation icon for a close icon.
        mToolBar.setNavigationIcon(R.drawable.close);

        EnablePushNotificationFragment fragment = EnablePushNotificationFragment.newInstance();

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();

        setDefaultToolbarTitle(getString(R.string.attiva_notifiche_title).toUpperCase());

    }
}
