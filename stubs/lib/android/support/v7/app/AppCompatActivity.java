// Stand-in for the Android support library's AppCompatActivity (not served by any registry here):
// a FragmentActivity from support-v4 r7, which supplies getSupportFragmentManager.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * No action-bar support here, unlike the support library's class.
 */
public class AppCompatActivity extends FragmentActivity {
}
