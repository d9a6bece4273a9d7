package de.lanbera.airid.howto.crypto.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Class for managing the dialogs of app. This class offers methods to show, hide and update
 * dialogs.
 */
public class DialogManager {

    /**
     * Activity
     */
    private final Context activity;

    /**
     * Dialog for waiting-scene and current status of waiting.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Alert dialog for alerting user.
     */
    private AlertDialog alertDialog;

    /**
     * Toast to show new status.
     */
    private Toast infoToast;

    /**
     * Constructor
     *
     * @param context Context of activity
     */
    public DialogManager(Context context) {
        this.activity = context;
        // An empty toast is made up front so updateInfoToast can always cancel a previous one
        // without a null check.
        infoToast = Toast.makeText(context, "", Toast.LENGTH_LONG);
    }

    /**
     * Display a progress dialog, closing any currently visible progress dialog.
     */
    public void showProgressDialog(int title, String message) {
        // Only one progress dialog is kept; an old one is dismissed so it is not left on screen
        // with no reference.
        hideProgressDialog();

        progressDialog = new ProgressDialog(activity);
        // Not cancelable, so the user cannot dismiss it while a card operation is running.
        progressDialog.setCancelable(false);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Update the message shown in the progress dialog.
     */
    public void updateProgressDialog(String update) {
        // Needs a visible progress dialog; after hideProgressDialog the field is null.
        progressDialog.setMessage(update);
    }

    /**
     * Hide the progress dialog in case it is visible.
     */
    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Cleared so later calls to hide are no-ops.
            progressDialog = null;
        }
    }

    /**
     * Display a toast with informational status messages, replacing the previous one.
     */
    public void updateInfoToast(int messageResId) {
        // The old toast is cancelled so quick messages replace each other instead of queueing.
        infoToast.cancel();
        infoToast = Toast.makeText(activity, messageResId, Toast.LENGTH_LONG);
        infoToast.show();
    }

    /**
     * Show alert dialog with positive and negative button.
     *
     * @param title        The Resource ID of the string resource to use as the title.
     * @param message      The Resource ID of the string resource to use as the message.
     * @param positiveText The Resource ID of the string resource to use as the text for the positive button.
     * @param positive     Executed after positive button was clicked
     * @param negativeText The Resource ID of the string resource to use as the text for the negative button.
     */
    public void showAlertDialog(int title, int message, int positiveText, final Runnable positive, int negativeText) {
        // Overload with a no-op negative action, so the negative and cancel paths never run a
        // null.
        showAlertDialog(title, message, positiveText, positive, negativeText, new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Show alert dialog with positive and negative button.
     *
     * @param title        The Resource ID of the string resource to use as the title.
     * @param message      The Resource ID of the string resource to use as the message.
     * @param positiveText The Resource ID of the string resource to use as the text for the positive button.
     * @param positive     Executed after positive button was clicked
     * @param negativeText The Resource ID of the string resource to use as the text for the negative button.
     * @param negative     Executed after negative button was clicked or the dialog was cancelled
     */
    public void showAlertDialog(int title, int message, int positiveText, final Runnable positive, int negativeText, final Runnable negative) {
        // Only one alert is shown at a time; a previous alert is dismissed first.
        hideAlertDialog();

        this.alertDialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setTitle(title)
                .setCancelable(false)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog is hidden before the callback runs, so a callback that opens
                        // a new alert is not closed by this one.
                        DialogManager.this.hideAlertDialog();
                        positive.run();
                    }
                })
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DialogManager.this.hideAlertDialog();
                        negative.run();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        DialogManager.this.hideAlertDialog();
                        negative.run();
                    }
                }).create();
        this.alertDialog.show();
    }

    /**
     * Hide the alert dialog in case it is visible.
     */
    private void hideAlertDialog() {
        if (this.alertDialog != null) {
            this.alertDialog.dismiss();
            this.alertDialog = null;
        }
    }

    /**
     * Hide any dialog in case it is visible.
     */
    public void hide() {
        // Closes both kinds of dialog, for example before the activity goes away.
        hideProgressDialog();
        hideAlertDialog();
    }

}
