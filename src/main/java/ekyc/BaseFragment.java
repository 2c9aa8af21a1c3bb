/*
 * Base fragment holding helpers that the SDK screens share. Two pairs of helpers keep state
 * between calls. raiseBrightness records the system level that restoreBrightness later applies to
 * the window, and stopBackgroundThread ends the HandlerThread that startBackgroundThread created.
 * The rest act on the host activity at call time: they log a click, guard against fast repeat
 * taps, show a toast or a dialog that ends the process, and return the host as a BaseEkycActivity.
 */
package ekyc;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.activity.BaseEkycActivity;
import com.telviren.idg.sdk.utils.SDKEnum;
import com.telviren.idg.sdk.utils.SdkConfig;

public class BaseFragment extends Fragment {

    public long lastClickTime = 0;

    /**
     * It is static, so one value is shared by every fragment instance, not kept per screen.
     */
    public static int uiState = SDKEnum.UIFragmentEnum.INIT.getValue();

    /**
     * Holds the system brightness captured by raiseBrightness, with 0 meaning none was read.
     */
    public int savedBrightness = 0;

    public HandlerThread handlerThread;
    public Handler handler;
    public Toast toast;

    /**
     * Call this after raiseBrightness. Before that, savedBrightness is still 0, which only clears
     * the override.
     */
    public void restoreBrightness() {
        if (this.getActivity() == null) return;
        WindowManager.LayoutParams layoutParams = this.getActivity().getWindow().getAttributes();
        // Sets a fixed window value from the saved level, for example 128 gives about 0.502. A
        // failed lookup (0) removes the window override, so the screen follows the system again.
        layoutParams.screenBrightness = savedBrightness > 0 ? savedBrightness / 255f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        this.getActivity().getWindow().setAttributes(layoutParams);
    }


    /**
     * Each call creates a new thread and overwrites both fields. stopBackgroundThread stops only
     * the thread held at that time, so calls must be paired.
     */
    public void startBackgroundThread() {
        handlerThread = new HandlerThread("OkHttpBackgroundFragment");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public void stopBackgroundThread() {
        if (handlerThread != null) {
            // quitSafely lets messages that are already due still run, then join blocks the caller
            // until the looper exits. If the wait is interrupted, the fields stay set.
            handlerThread.quitSafely();
            try {
                handlerThread.join();
                handlerThread = null;
                handler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void logClickEvent(View button) {

        if (this.getActivity() == null) return;

        // Each line joins the step id, wall-clock millis, the ON_CLICK value and the view's id
        // entry name with '_', ending in a newline. getResourceEntryName throws for a view that
        // has no id.
        String logLine = SdkConfig.currentStepId
                + "_" + System.currentTimeMillis()
                + "_" + SDKEnum.ValueIdEnum.ON_CLICK.getValue()
                + "_" + this.getActivity().getResources().getResourceEntryName(button.getId())
                + "\n";

        SdkConfig.logBuffer.append(logLine);
    }

    public void raiseBrightness() {
        if (this.getActivity() == null) return;

        try {
            // Reads the system setting on its usual 0-255 scale. A missing setting leaves 0, which
            // restoreBrightness treats as nothing to restore.
            savedBrightness = this.getActivity() != null ? Settings.System.getInt(
                    this.getActivity().getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS) : 0;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            savedBrightness = 0;
        }

        WindowManager.LayoutParams layoutParams = this.getActivity().getWindow().getAttributes();
        // Overrides only this window, at 80% brightness; the system setting itself is unchanged.
        layoutParams.screenBrightness = 0.8f;
        this.getActivity().getWindow().setAttributes(layoutParams);
    }

    public void showFatalDialog(String message) {
        if (this.getActivity() == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        View viewInflated = getLayoutInflater().inflate(R.layout.custom_dialog_show_toast, null);

        builder.setView(viewInflated);

        TextView tvMessage = viewInflated.findViewById(R.id.text_message);
        Button btnYes = viewInflated.findViewById(R.id.btnYes);
        final AlertDialog dialog = builder.create();
        // Only outside touches are blocked. The dialog stays cancelable, so the back key can still
        // close it without exiting.
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvMessage.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT));
        } else {
            tvMessage.setText(Html.fromHtml(message));
        }
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Ends the whole process, not just the activity.
                System.exit(0);
            }
        });
    }

    /**
     * Returns true when less than 1000 ms have passed since the last accepted click. Only accepted
     * clicks update lastClickTime, so taps at 0, 600 and 1200 ms give false, true, false.
     */
    public boolean isDoubleClick() {
        try {
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                Log.d("IDG_BaseActivity", "double click");
                return true;
            }
            lastClickTime = SystemClock.elapsedRealtime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public BaseEkycActivity getBaseActivity() {
        if (getActivity() instanceof BaseEkycActivity) {
            return (BaseEkycActivity) getActivity();
        }
        return null;
    }

    /**
     * Cancelling the previous toast first means rapid calls replace the message instead of
     * queueing behind it.
     */
    public void showToast(String message) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
        toast.show();
    }

}
