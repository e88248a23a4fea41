/*
 * Hosts the main screen: a toolbar with a drawer action and a slide-out menu of four entries drawn
 * by the inner adapter. onCreate clears bSTARTBTLE and starts LaunchActivity on top, so whether
 * Bluetooth starts is decided by the splash screen before this screen resumes. toggleMenu slides
 * the layout between x 0 and a negative offset. Item clicks first move the menu and then act on
 * the clicked position. toggleBTEnabled lets MainActivityFragment recolour the logo when the
 * connection changes.
 */
package de.drarerix.spa;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private FrameLayout mainSlideLayout;
    private ListView mainMenuListView;
    private MainMenuAdapter mainMenuAdapter;
    /**
     * True while the layout is slid left and the list is enabled; only toggleMenu reads and writes
     * it.
     */
    private Boolean isSliderOpened = false;
    private ImageView logoImage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Init ToolBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.mainToolbar);
        setSupportActionBar(toolbar);

        // Prepare Menu ListView
        mainMenuListView = (ListView) findViewById(R.id.mainMenuListView);
        mainMenuAdapter = new MainMenuAdapter(this);
        mainMenuListView.setAdapter(mainMenuAdapter);
        mainMenuListView.setOnItemClickListener(this);

        // Prepare Slider
        mainSlideLayout = (FrameLayout) findViewById(R.id.mainSlideLayout);

        // Prepare Logo
        logoImage = (ImageView) findViewById(R.id.logoImage);
        logoImage.getDrawable().setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_IN);

        // The flag is cleared before LaunchActivity decides. MainActivityFragment.onResume starts
        // Bluetooth only when the flag is true, so Bluetooth waits for the splash screen to set
        // it.
        SPCredentials.setBoolForKey(this, SPCredentialKey.bSTARTBTLE, false);
        startActivity(new Intent(this, LaunchActivity.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean bReturn = true;

        switch (item.getItemId()) {
            case R.id.action_drawer:
                // A false argument makes toggleMenu switch in both directions.
                toggleMenu(false);
                break;

            default:
                bReturn = super.onOptionsItemSelected(item);
                break;
        }

        return bReturn;
    }

    /**
     * With isPublicCall true the method acts only while the menu is open, so the fragment's button
     * can close it but never open it; with false it always toggles. The x test picks the
     * direction: at x 0 the layout slides to -(width - 300), for example -780 for a width of 1080,
     * which leaves 300 px on screen. At any other x, including mid-animation, it slides back to 0.
     */
    public void toggleMenu(Boolean isPublicCall) {
        if (isSliderOpened == true || isPublicCall == false) {
            isSliderOpened = false;
            mainMenuListView.setEnabled(false);
            Integer newXValue = 0;
            if (mainSlideLayout.getX() == 0) {
                newXValue = -(mainSlideLayout.getWidth() - 300);
                isSliderOpened = true;
                mainMenuListView.setEnabled(true);
            }

            // Redraws the rows so the demo row colour follows the current demo state each time the
            // menu moves.
            mainMenuAdapter.updateMenuList();

            ObjectAnimator slide = ObjectAnimator.ofFloat(mainSlideLayout,
                    "translationX",
                    newXValue);
            slide.setDuration(200);
            slide.start();
        }
    }

    // #pragma mark - ListView Handler
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Called with false, so this toggles; an open menu slides shut before the entry acts.
        toggleMenu(false);
        // Positions match getItem: 0 removes the stored serial and opens TypeActivity, 1 switches
        // demo mode on or off, 2 opens a web page, and 3 offers a mail app through a chooser with
        // recipient and subject filled in.
        switch (position) {
            case 0:
                SPCredentials.removeKey(getApplicationContext(), SPCredentialKey.sSERIAL);
                startActivity(new Intent(getApplicationContext(), TypeActivity.class));
                break;
            case 1:
                if (SPBluetooth.INSTANCE(getApplicationContext()).isInDemoMode == true) {
                    SPBluetooth.INSTANCE(getApplicationContext()).stopDemoMode();
                } else {
                    SPBluetooth.INSTANCE(getApplicationContext()).startDemoMode();
                }
                break;
            case 2:
                Intent shopIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/index.php?route=product/shop"));
                startActivity(shopIntent);
                break;
            case 3:
                Intent mailIntent = new Intent(Intent.ACTION_SEND);
                String[] recipients = {"info@shop.example"};
                mailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
                mailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.messagesubject));
                mailIntent.setType("text/html");
                startActivity(Intent.createChooser(mailIntent, getString(R.string.menucontact)));
                break;
            default:
                break;
        }
    }

    // #pragma mark - private class MainMenuAdapter
    private class MainMenuAdapter extends BaseAdapter {

        private Context context;

        public MainMenuAdapter(Context context) {
            this.context = context;
        }

        public void updateMenuList() {
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public String getItem(int position) {
            // A position outside 0 to 3 returns null, and getView then leaves the row text as the
            // layout has it.
            String sString = null;
            switch (position) {
                case 0:
                    sString = getString(R.string.menucloseconnection);
                    break;
                case 1:
                    sString = getString(R.string.menudemo);
                    break;
                case 2:
                    sString = getString(R.string.menushop);
                    break;
                case 3:
                    sString = getString(R.string.menucontact);
                    break;
            }
            return sString;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so onItemClick relies on the position alone.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call, and convertView is not reused.
            View cell = LayoutInflater.from(context).inflate(R.layout.row_main, null);

            TextView rowMainTextView = (TextView) cell.findViewById(R.id.rowMainTextView);

            String contentString = getItem(position);
            if (contentString != null) {
                rowMainTextView.setText(contentString);
            }

            // Row 1 is white while demo mode is on and accent-coloured otherwise, which marks the
            // active state.
            if (position == 1 && SPBluetooth.INSTANCE(getApplicationContext()).isInDemoMode == true) {
                cell.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
            } else {
                cell.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
            }

            return cell;
        }
    }

    /**
     * Called by MainActivityFragment when the connection changes: accent tint when online, and the
     * same white as in onCreate when offline.
     */
    public void toggleBTEnabled(Boolean isOnline) {
        if (isOnline == true) {
            logoImage.getDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        } else {
            logoImage.getDrawable().setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_IN);
        }
    }
}
