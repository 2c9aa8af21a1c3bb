/*
 * Builds the screens' alert dialogs. Four public helpers pick strings and call show, which builds
 * a two-button dialog; showRetryCaptureDialog builds a one-button dialog. Each checks the activity
 * first, builds the dialog on the UI thread and hands it to showTracked, which records it in the
 * static field.
 */
package com.telviren.idg.sdk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.telviren.idg.sdk.R;

/**
 * The screens' yes/no dialogs. Each is shown on the activity's UI thread, cannot be dismissed
 * without a choice, and is kept in currentDialog while it shows, so capture code can pause while
 * a dialog is up.
 */
public class EkycDialogHelper {

    /**
     * Callbacks for the two buttons of a choice dialog; each runs on the UI thread from the button
     * click, and the dialog closes after the click.
     */
    public interface ChoiceListener {
        void onYes();

        void onNo();
    }

    public interface RetryListener {
        void onRetry();
    }

    /**
     * In this class it is written only by showTracked and the dismiss listener, both on the UI
     * thread; it holds one dialog, so when two are up only the later one is tracked.
     */
    public static AlertDialog currentDialog;

    public static void showConfirmDialog(Activity activity, String title, String message, ChoiceListener listener) {
        show(activity, title, message, activity.getString(R.string.ekyc_dialog_yes),
                activity.getString(R.string.ekyc_dialog_no), listener);
    }

    /**
     * Passes a null title, so the dialog shows only the message and the buttons.
     */
    public static void showConfirmExitDialog(Activity activity, ChoiceListener listener) {
        show(activity, null, activity.getString(R.string.ekyc_confirm_exit),
                activity.getString(R.string.ekyc_dialog_yes), activity.getString(R.string.ekyc_dialog_no), listener);
    }

    /** Consent to collecting personal data; the message says what will be collected. */
    public static void showDecreeThirteenDialog(Activity activity, String message, ChoiceListener listener) {
        show(activity, activity.getString(R.string.ekyc_decree_title), message,
                activity.getString(R.string.ekyc_dialog_agree), activity.getString(R.string.ekyc_dialog_decline), listener);
    }

    public static void showResetProcessDialog(Activity activity, ChoiceListener listener) {
        show(activity, null, activity.getString(R.string.ekyc_reset_process),
                activity.getString(R.string.ekyc_dialog_yes), activity.getString(R.string.ekyc_dialog_no), listener);
    }

    /** The captured card was rejected; the one button starts a new capture. */
    public static void showRetryCaptureDialog(final Activity activity, final RetryListener listener) {
        // For a missing or finishing activity nothing is shown, and the listener is never called.
        if (activity == null || activity.isFinishing()) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.ekyc_retry_capture))
                        .setCancelable(false)
                        .setPositiveButton(activity.getString(R.string.ekyc_dialog_retry), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                if (listener != null) listener.onRetry();
                            }
                        })
                        .create();
                showTracked(dialog);
            }
        });
    }

    private static void show(final Activity activity, final String title, final String message,
                             final String yes, final String no, final ChoiceListener listener) {
        if (activity == null || activity.isFinishing()) return;
        // runOnUiThread runs the block at once when the call is already on the UI thread and posts
        // it otherwise, so callers may call from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Not cancelable, so back presses and outside taps do not close it; only a button
                // does, and the button reaches the listener when one is given.
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                // A null listener is allowed; the click then only closes the
                                // dialog.
                                if (listener != null) listener.onYes();
                            }
                        })
                        .setNegativeButton(no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                if (listener != null) listener.onNo();
                            }
                        })
                        .create();
                showTracked(dialog);
            }
        });
    }

    private static void showTracked(final AlertDialog dialog) {
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Compares identity, so dismissing an older dialog leaves a newer one recorded.
                if (currentDialog == dialog) currentDialog = null;
            }
        });
        // Recorded before show, so currentDialog is already set when the dialog becomes visible.
        currentDialog = dialog;
        dialog.show();
    }
}
