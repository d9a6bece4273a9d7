/*
 * Base activity for the app's screens. It counts started activities in a static counter shared by
 * every subclass, and stops and unregisters the shared device connector once none is started. It
 * also wires up the forget-AirID button and its confirmation dialog, shows help popups over a
 * dimmed content view, and launches mail or store intents. On touch, it hides the soft keyboard
 * when the user taps outside a focused text field.
 */
package de.lanbera.airid.howto.crypto;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import de.lanbera.airid.howto.crypto.util.DialogManager;
import de.lanbera.airiddriverandroid.utility.DeviceConnector;

public class BaseActivity extends Activity {
    protected static boolean configureWithIntent = false;
    protected static boolean configureWithSharedPreferences = false;
    protected static boolean appInForeground = false;

    /**
     * Number of started activities of this class and its subclasses; onStart adds one and onStop
     * removes one, so it reaches zero only when all are stopped.
     */
    private static int counter = 0;
    private static DeviceConnector connector = null;

    protected TextView forgetAirIdButtonState;
    protected TextView forgetAirIdButtonLabel;
    protected View forgetAirIdButton;

    protected DialogManager dialogManager;

    /**
     * Replaces the shared connector; the old one has its name cleared and is stopped first, so
     * passing null just shuts the current one down.
     */
    public static void setConnector(DeviceConnector deviceConnector) {
        if (connector != null) {
            connector.setName(null);
            connector.stop();
        }
        connector = deviceConnector;
    }


    @Override
    protected void onStart() {
        super.onStart();
        counter++;

        // A new manager is made on every start, and onStop relies on this having run.
        dialogManager = new DialogManager(this);
    }


    @Override
    protected void onStop() {
        super.onStop();
        dialogManager.hide();

        // The guard keeps the counter from going negative if stops outnumber starts.
        if (counter > 0)
            counter--;

        // Zero means no activity of this app is started, e.g. one activity moving to the
        // background, so the connection is paused until a connector is used again.
        if (counter == 0) {
            appInForeground = false;
            if (connector != null) {
                // Pause the connection manager
                connector.stop();
                connector.unregisterAll();
            }
        }
    }


    /**
     * Must run after setContentView, since it looks up the button views in the current layout. A
     * null name keeps the layout's default state text. In shared-preferences mode the label is
     * hidden, the background removed and no click listener set, so the button cannot start a
     * forget request.
     */
    protected void prepareForgetAirIDButton(String airidName, boolean airIdSet) {

        forgetAirIdButtonLabel = findViewById(R.id.forget_air_id_button_text);
        forgetAirIdButtonState = findViewById(R.id.state_view);
        forgetAirIdButton = findViewById(R.id.forget_air_id_button_frame);

        if (airidName != null)
            forgetAirIdButtonState.setText(airidName);
        if (airIdSet)
            forgetAirIdButtonLabel.setText(R.string.forget_airid);

        if (configureWithSharedPreferences) {
            forgetAirIdButtonLabel.setVisibility(View.GONE);
            forgetAirIdButton.setBackground(null);
        } else {
            forgetAirIdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showForgetAirIdDialog();
                }
            });
        }
    }

    /**
     * Only valid after prepareForgetAirIDButton has assigned the state view.
     */
    protected void setButtonState(String state) {
        forgetAirIdButtonState.setText(state);
    }

    protected void showForgetAirIdDialog() {
        dialogManager.showAlertDialog(R.string.forget_airid, R.string.forget_airid_request, R.string.button_yes, new Runnable() {
            @Override
            public void run() {
                // On "yes", CLEAR_TOP returns to an existing MainActivity and drops the activities
                // above it, and the string extra "forget" tells it to forget the AirID.
                Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mainIntent.putExtra("forget", "true");
                startActivity(mainIntent);
            }
        }, R.string.button_no);
    }

    /**
     * Public with a View parameter so a layout can bind it as a click handler; passing no adapter
     * shows the single edge page.
     */
    public void onApiType(View v) {
        showInfo(null, 0);
    }

    protected void showInfo(PagerAdapter headingAdapter, int pagePosition) {
        View infoView;

        // With an adapter, a paging help dialog opens at pagePosition with a 1-based counter, e.g.
        // position 0 of 3 pages shows "1 / 3" and moving to page 2 shows "3 / 3".
        if (headingAdapter != null) {
            infoView = View.inflate(this, R.layout.dialog_help, null);
            ViewPager viewPager = infoView.findViewById(R.id.viewpager);
            viewPager.setAdapter(headingAdapter);
            final TextView pageCounter = infoView.findViewById(R.id.page_counter);
            final int total = viewPager.getAdapter().getCount();
            viewPager.setCurrentItem(pagePosition);
            pageCounter.setText((pagePosition + 1) + " / " + total);
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {
                }
                @Override
                public void onPageSelected(int i) {
                    pageCounter.setText((i + 1) + " / " + total);
                }
                @Override
                public void onPageScrollStateChanged(int i) {
                }
            });
        } else {
            infoView = View.inflate(this, R.layout.edge_page, null);
        }

        // Measuring with zero (unspecified) specs gives the content's natural size, which becomes
        // the popup's fixed width and height.
        infoView.measure(0, 0);
        PopupWindow popupContent = new PopupWindow(infoView, infoView.getMeasuredWidth(), infoView.getMeasuredHeight(), true);

        // A non-null background is what lets outside touches dismiss the popup.
        popupContent.setBackgroundDrawable(new ColorDrawable());
        popupContent.setOutsideTouchable(true);
        popupContent.setBackgroundDrawable(new ColorDrawable());
        popupContent.setFocusable(true);
        popupContent.showAtLocation(infoView, Gravity.CENTER, 0, 0);

        greyOutMainView();

        popupContent.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Dismissing clears everything on the content overlay, which removes the dim layer
                // added by greyOutMainView.
                findViewById(android.R.id.content).getOverlay().clear();
            }
        });
    }

    public void sendMail(View v) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setType("text/html");

        // The subject is appended to the mailto URI; setData also clears the type set above, so
        // the handler is matched by the mailto scheme.
        emailIntent.setData(Uri.parse("mailto:support@vendor.example"
                + "?subject="
                + getString(R.string.mail_subject)));

        // Without a mail app able to handle the intent, the user only gets a toast instead of a
        // crash.
        if (emailIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(emailIntent);
        } else {
            Toast.makeText(this, "Please configure mail client...", Toast.LENGTH_LONG).show();
        }
    }

    public void showStoreApps(View v) {
        // The store app URI is tried first; with no store app installed, the same developer page
        // opens over https.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=Sample+Vendor")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Vendor")));
        }
    }

    private void greyOutMainView() {
        // Alpha 128 of 255 is about half-transparent black, sized to the content view's measured
        // bounds so it covers the whole screen content.
        Drawable dim = new ColorDrawable(Color.argb(128, 0, 0, 0));
        View container = findViewById(android.R.id.content);
        dim.setBounds(0,0,container.getMeasuredWidth(),container.getMeasuredHeight());
        container.getOverlay().add(dim);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Focus is read before dispatch so the check only runs when a text field was focused as
        // the touch began.
        View view = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent( ev );
        if (view instanceof EditText) {
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Converts the raw screen point into the focused view's parent coordinates, e.g. a
            // view at screen x 100 with left 20 turns rawX 50 into 50 + 20 - 100 = -30, which is
            // left of 20 and so outside.
            float x = ev.getRawX() + w.getLeft() - scrcoords[0];
            float y = ev.getRawY() + w.getTop() - scrcoords[1];

            // Only a finger lift outside the field hides the keyboard, so taps inside it and drags
            // that are still in progress keep it open.
            if (ev.getAction() == MotionEvent.ACTION_UP
                    && (x < w.getLeft() || x >= w.getRight()
                    || y < w.getTop() || y > w.getBottom()) ) {
                InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                keyboard.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
            }
        }
        return ret;
    }
}
