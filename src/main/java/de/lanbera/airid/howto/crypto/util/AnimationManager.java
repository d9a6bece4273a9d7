package de.lanbera.airid.howto.crypto.util;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import de.lanbera.airid.howto.crypto.R;

/**
 * Class which manages translation- and other animations of app.
 */
public class AnimationManager {

    /**
     * Activity
     */
    private Activity activity;

    /**
     * Button to fetch certificates from the smart card
     */
    private View fetchCertsButton;

    /**
     * AirID image
     */
    private View airIdImage;
    /**
     * Left gate image
     */
    private View gateLeft;
    /**
     * Right gate image
     */
    private View gateRight;

    /**
     * Constructor
     *
     * @param activity activity of app
     */
    public AnimationManager(Activity activity) {
        this.activity = activity;
        // Views are looked up at once, so the activity's layout must already be set when this is
        // built.
        initViews();
    }

    /**
     * Opens the gates and shows the fetch certificates button after animation finishes
     */
    public synchronized void startOpeningAnimation() {

        //moves out of screen on x axis
        Animation animLeft = new TranslateAnimation(0, ((-gateLeft.getWidth() - airIdImage.getWidth() / 2) * 2), 0, 0);
        animLeft.setDuration(2000);
        // Fill-after keeps the views at the end position; without it they snap back when the
        // animation ends.
        animLeft.setFillAfter(true);

        Animation animRight = new TranslateAnimation(0, gateLeft.getWidth() * 2, 0, 0);
        animRight.setFillAfter(true);
        animRight.setDuration(2000);

        // The image and left gate share one Animation object, so they move together and the
        // listener fires on its end.
        airIdImage.startAnimation(animLeft);
        gateLeft.startAnimation(animLeft);
        gateRight.startAnimation(animRight);

        //on animation end listener
        animLeft.setAnimationListener(new Animation.AnimationListener() {

            /**
             * On animation start, nothing happens here
             *
             * @param animation animation
             */
            @Override
            public void onAnimationStart(Animation animation) {
            }

            /**
             * On animation end, the fetch certificates button is shown and enabled
             *
             * @param animation animation
             */
            @Override
            public void onAnimationEnd(Animation animation) {
                // The button only becomes usable once the gates are fully open.
                fetchCertsButton.setVisibility(View.VISIBLE);
                fetchCertsButton.setEnabled(true);
            }

            /**
             * On animation repeat, nothing happens here
             *
             * @param animation animation
             */
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Hides the fetch certificates button and closes the gates.
     */
    public synchronized void startClosingAnimation() {
        // The button is hidden and disabled first, so it cannot be pressed while the gates close.
        fetchCertsButton.setVisibility(View.INVISIBLE);
        fetchCertsButton.setEnabled(false);
        //animation to close gates
        Animation animLeft = new TranslateAnimation(((-gateLeft.getWidth() - airIdImage.getWidth() / 2) * 2), 0, 0, 0);
        animLeft.setDuration(2000);
        animLeft.setFillAfter(true);

        // Uses the right gate width while opening used the left one; both match only when the
        // gates are the same width.
        Animation animRight = new TranslateAnimation(gateRight.getWidth() * 2, 0, 0, 0);
        animRight.setDuration(2000);
        animRight.setFillAfter(true);
        airIdImage.startAnimation(animLeft);
        gateLeft.startAnimation(animLeft);
        gateRight.startAnimation(animRight);
    }

    /**
     * Initializes the views from xml layout
     */
    private void initViews() {
        fetchCertsButton = activity.findViewById(R.id.certificateButton);
        airIdImage = activity.findViewById(R.id.air_id_image);
        gateLeft = activity.findViewById(R.id.gate_left);
        gateRight = activity.findViewById(R.id.gate_right);
    }
}
