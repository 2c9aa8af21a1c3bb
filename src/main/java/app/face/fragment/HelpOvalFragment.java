/*
 * Shows a face-oval help screen that plays a spoken prompt first and the guide video after it,
 * keeping the understand button locked until one full playthrough unless recording video.
 * onCreateView picks raw resources by configuration and language, then wires listener classes that
 * work through the public fields here. The video only starts when AudioCompletionListener reports
 * the voice finished. startProgressTracking drives two seek bars from one Handler with two
 * self-reposting runnables, and onDestroyView removes them. The volume button mutes the media
 * stream and puts the saved level back on unmute or when the view is destroyed while muted.
 */
package app.face.fragment;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.activity.BaseEkycActivity;
import com.telviren.idg.sdk.utils.SDKEnum;
import com.telviren.idg.sdk.utils.SdkConfig;
import ekyc.BaseFragment;
import util.DeviceUtils;

public class HelpOvalFragment extends BaseFragment {

    public ImageView forceExitButton;
    public ImageView backButton;
    public LinearLayout understandLayout;
    public LinearLayout seekBarProgressLayout;
    public VideoView videoView;
    /**
     * Holds the voice prompt player; it stays null when setup fails and is null again after
     * releaseAudioPlayer.
     */
    public MediaPlayer audioPlayer;
    /**
     * Covers the video until the voice finishes; when a raw file is missing it takes the disabled
     * color instead.
     */
    public FrameLayout placeholder;
    public LinearLayout logoLayout;

    public TextView understandText;

    public SeekBar videoSeekBar, autoSeekBar;
    public ImageView pauseButton, volumeButton, resumeButton;

    /**
     * Bound to the looper of the thread that constructs the fragment; both runnables keep
     * reposting themselves on it.
     */
    public Handler uiHandler = new Handler();

    public int volumeState = 1; // odd = sound on, even = muted
    /**
     * Holds the stream level captured at muting, which is written back on unmute or in
     * onDestroyView.
     */
    public int savedVolume = 0;

    /**
     * Fetched only when the volume button is tapped; onDestroyView relies on it staying null to
     * skip the restore if the button was never used.
     */
    public AudioManager audioManager;
    public TextView warningText;

    /**
     * Notified when the unlocked understand button is tapped, before the voice and the video are
     * stopped.
     */
    public interface UnderstandCallback {
        void onUnderstood();
    }

    public UnderstandCallback callback;

    public static final int DEFAULT_STATE = 0;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_help_oval, container, false);
        videoView = view.findViewById(R.id.videoView);
        understandLayout = view.findViewById(R.id.btnUnderstand);
        // Stays locked until enableUnderstand runs, either at the first video completion or right
        // below in recording mode.
        understandLayout.setEnabled(false);
        placeholder = view.findViewById(R.id.placeholder);
        understandText = view.findViewById(R.id.text_oval_understand);

        seekBarProgressLayout = view.findViewById(R.id.llSeekBarProgress);
        seekBarProgressLayout.setVisibility(View.GONE);
        pauseButton = view.findViewById(R.id.imgPause);
        volumeButton= view.findViewById(R.id.imgVolume);

        resumeButton = view.findViewById(R.id.imgResume);
        videoSeekBar = view.findViewById(R.id.seekbar);
        autoSeekBar = view.findViewById(R.id.seekbarAuto);

        int color = getResources().getColor(R.color.colorEKYCTextContentMain);
        // LightingColorFilter multiplies by this color and then adds it, which tints both bars
        // with the main text color.
        LightingColorFilter filter = new LightingColorFilter(color, color);

        videoSeekBar.getProgressDrawable().setColorFilter(filter);
        videoSeekBar.getThumb().setColorFilter(filter);

        autoSeekBar.getProgressDrawable().setColorFilter(filter);
        autoSeekBar.setThumb(null); // Hide the thumb of the auto-progress SeekBar

        understandLayout.setOnClickListener(clickListener);
        pauseButton.setOnClickListener(clickListener);
        volumeButton.setOnClickListener(clickListener);
        resumeButton.setOnClickListener(clickListener);
        logoLayout = view.findViewById(R.id.llTradeMarkStop);
        warningText = view.findViewById(R.id.tvWarningNoVideo);
        warningText.bringToFront();
        forceExitButton = view.findViewById(R.id.btnForceExit);
        backButton = view.findViewById(R.id.btnBack);

        forceExitButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);

        // In recording mode the button unlocks at once instead of waiting for a full playthrough.
        if (SdkConfig.isRecordingVideo) {
            enableUnderstand();
        }

        understandLayout.bringToFront();

        // With no logo, INVISIBLE keeps its space; otherwise the size comes from dp integer
        // resources, and the configured logo loads only when it is non-empty.
        if (!getResources().getBoolean(R.bool.usedLogoEKYC)) {
            logoLayout.setVisibility(View.INVISIBLE);
        } else {
            logoLayout.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams paramsLogo = logoLayout.getLayoutParams();
            paramsLogo.width = DeviceUtils.dpToPx(requireContext().getResources().getInteger(R.integer.widthLogoBrandEKYC));
            paramsLogo.height = DeviceUtils.dpToPx(requireContext().getResources().getInteger(R.integer.heightLogoBranchEKYC));
            if (!DeviceUtils.isEmpty(SdkConfig.logo)) {
                DeviceUtils.loadLogo(logoLayout, getActivity(), SdkConfig.logo);
            }

        }

        // Header style FIRST shows force exit and SECOND shows back; any other value leaves both
        // buttons as the layout defines them.
        if (requireContext().getResources().getInteger(R.integer.solutionEKYCHeaderBar) == SDKEnum.SolutionHeaderBarEnum.FIRST.getValue()) {
            backButton.setVisibility(View.GONE);
            forceExitButton.setVisibility(View.VISIBLE);
        } else if (requireContext().getResources().getInteger(R.integer.solutionEKYCHeaderBar) == SDKEnum.SolutionHeaderBarEnum.SECOND.getValue()) {
            backButton.setVisibility(View.VISIBLE);
            forceExitButton.setVisibility(View.GONE);
        }
        // A configured video name wins; otherwise English gets the _en file and an empty,
        // Vietnamese or other code gets the base file.
        String path = SdkConfig.helpVideoFaceName;
        if (DeviceUtils.isEmpty(path)) {
            if (DeviceUtils.isEmpty(SdkConfig.languageCode) || SdkConfig.languageCode.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue())) {
                path = "guide_video_face_oval";
            } else if (!DeviceUtils.isEmpty(SdkConfig.languageCode) && SdkConfig.languageCode.equals(SDKEnum.LanguageEnum.ENGLISH.getValue())) {
                path = "guide_video_face_oval_en";
            } else {
                path = "guide_video_face_oval";
            }
        }

        // The voice name follows only the language code, so a custom video name still pairs with
        // voice_start_guide or voice_start_guide_en.
        String voicePath;
        if (DeviceUtils.isEmpty(SdkConfig.languageCode) || SdkConfig.languageCode.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue())) {
            voicePath = "voice_start_guide";
        } else if (!DeviceUtils.isEmpty(SdkConfig.languageCode) && SdkConfig.languageCode.equals(SDKEnum.LanguageEnum.ENGLISH.getValue())) {
            voicePath = "voice_start_guide_en";
        } else {
            voicePath = "voice_start_guide";
        }

        // Both files must exist; if either one is missing, nothing is played and the warning is
        // shown over the colored placeholder.
        if (isRawAvailable(path) && isRawAvailable(voicePath)) {
            try {
                Uri videoUri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/raw/" + path);
                videoView.setVideoURI(videoUri);
                videoView.setDrawingCacheEnabled(true);
                videoView.requestFocus();
                // The prepared listener starts seek bar tracking, completion unlocks the button
                // and loops the video, and a touch reveals the controls; the video itself isn't
                // started here.
                videoView.setOnPreparedListener(new HelpOvalPreparedListener(this));
                videoView.setOnCompletionListener(new HelpOvalCompletionListener(this));
                videoView.setOnTouchListener(new HelpOvalTouchListener(this));

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                Uri audioUri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/raw/" + voicePath);
                // If create returns null, the next call throws and is caught, and audioPlayer
                // stays null, so the check below attaches no completion listener.
                audioPlayer = MediaPlayer.create(getActivity(), audioUri);
                audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                audioPlayer.start(); // start the voice guide immediately
            } catch (Exception ex) {
            }

            if (audioPlayer != null) {
                audioPlayer.setOnCompletionListener(new AudioCompletionListener(this));
            }

            warningText.setVisibility(View.GONE);
        } else {
            placeholder.setBackgroundColor(getResources().getColor(R.color.colorDisableButtonSkipVideo));
            warningText.setVisibility(View.VISIBLE);
        }



        return view;
    }

    /**
     * Called from both prepared listeners. Both maxima are set to the duration in ms, e.g. 30000,
     * so each bar's progress is simply the playback position. Progress updates start after 100 ms
     * and the first hide tick follows after 4 s.
     */
    public static void startProgressTracking(HelpOvalFragment fragment) {
        // Initialize the seek bars' MAX and progress values
        fragment.videoSeekBar.setProgress(0);
        fragment.videoSeekBar.setMax(fragment.videoView.getDuration());

        fragment.autoSeekBar.setProgress(0);
        fragment.autoSeekBar.setMax(fragment.videoView.getDuration());

        // Start the progress update task
        fragment.uiHandler.postDelayed(fragment.progressRunnable, 100);

        // Start the hide task to make the seek bar disappear after a longer delay
        fragment.uiHandler.postDelayed(fragment.hideRunnable, 4000); // Delay for 4 seconds before hiding
    }

    /**
     * A single listener serves every button here, dispatching on the view id; it returns early
     * when the base fragment's isDoubleClick reports true.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isDoubleClick()) return;

            int id = v.getId();
            // The icons swap even when the video isn't playing, but pause is only called while it
            // plays.
            if (id == R.id.imgPause) {
                pauseButton.setVisibility(View.GONE);
                resumeButton.setVisibility(View.VISIBLE);

                if (videoView != null && videoView.isPlaying()) {
                    videoView.pause();

                }

            } else if (id == R.id.imgVolume) {
                // The toggle keys on volumeState parity: starting from 1, a first tap saves, say,
                // level 7 and mutes (state 2), and the next tap restores 7 (state 3).
                audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                if (volumeState % 2 == 0) {
                    volumeButton.setImageResource(R.drawable.ic_volume);

                    // Flag 0 sets the level without showing the system volume UI.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);

                } else {
                    // Read before muting. A stream already at 0 gets the fallback of 12, so
                    // unmuting stays audible.
                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); // Save the current volume
                    if (savedVolume == 0) {
                        savedVolume = 12;
                    }
                    volumeButton.setImageResource(R.drawable.ic_mute);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                }

                volumeState++;

            } else if (id == R.id.imgResume) {
                videoView.start();
                pauseButton.setVisibility(View.VISIBLE);
                resumeButton.setVisibility(View.GONE);

            } else if (id == R.id.btnForceExit || id == R.id.btnBack) {
                // Back and force exit both go to the host BaseEkycActivity's onBackPressed; any
                // other host gets nothing.
                if (getActivity() == null) return;
                if (getActivity() instanceof BaseEkycActivity) {
                    ((BaseEkycActivity) getActivity()).onBackPressed();
                    return;
                }

            } else if (id == R.id.btnUnderstand) {
                // Reached only after enableUnderstand has unlocked the layout; the callback runs
                // before the voice player is freed and the video is stopped.
                if (callback != null) {
                    callback.onUnderstood();
                }

                if (audioPlayer != null) {
                    releaseAudioPlayer();
                }

                if (videoView != null) {
                    videoView.stopPlayback();
                }

            }
        }
    };

    /**
     * Once started, it fires every 4 s: each tick hides the manual controls and shows the auto
     * bar, so a touch keeps the controls only until the next tick, which comes 0 to 4 s later.
     */
    public Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    seekBarProgressLayout.setVisibility(View.GONE); // Hide the SeekBar after the delay
                    autoSeekBar.setVisibility(View.VISIBLE); // Show the auto-progress SeekBar

                }
            });

            uiHandler.postDelayed(this, 4000); // Re-run after 4 seconds as a loop for continuous hiding
        }
    };

    /**
     * Copies the playback position in ms into both bars every 100 ms; with a max of 30000,
     * position 15000 puts them at the midpoint.
     */
    public Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            int currentPosition = videoView.getCurrentPosition();
            videoSeekBar.setProgress(currentPosition);
            autoSeekBar.setProgress(currentPosition);

            uiHandler.postDelayed(this, 100); // Update every 100 ms
        }
    };

    /**
     * getIdentifier returns 0 when the app package has no raw resource by that name, such as a
     * missing _en video.
     */
    public final boolean isRawAvailable(String resName) {
        int resId = getActivity().getResources().getIdentifier(resName, "raw", getActivity().getPackageName());
        return resId != 0;
    }

    /**
     * Stops, resets and releases the voice player, then nulls the field so repeat calls and the
     * null checks in the lifecycle methods do nothing.
     */
    public final void releaseAudioPlayer() {
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.reset();
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    /**
     * Enables the button and switches it to the got-it label and the ripple background; the shown
     * callers are video completion and recording-mode setup.
     */
    public final void enableUnderstand() {
        understandLayout.setEnabled(true);
        understandText.setText(getResources().getString(R.string.ekyc_got_it));
        understandLayout.setBackground(getResources().getDrawable(R.drawable.bg_ekyc_ripple_tab_main_btn));
    }

    /**
     * After the mute restore, the voice is freed, the video is stopped and dropped, and both
     * runnables are removed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Leaving while muted gives the media stream its level back.
        if (volumeState % 2 == 0 && audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        }
        if (audioPlayer != null) {
            releaseAudioPlayer();
        }
        if (videoView != null) {
            videoView.stopPlayback();
            videoView = null;
        }
        // Without this removal, progressRunnable would keep reposting and reading videoView after
        // it has been set to null.
        if (uiHandler != null) {
            uiHandler.removeCallbacks(progressRunnable);
            uiHandler.removeCallbacks(hideRunnable);
        }
    }

    /**
     * The voice prompt is paused, not released, so that onResume plays it on and its completion
     * still starts the video.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (audioPlayer != null) {
            audioPlayer.pause();
        }

        if (videoView != null) {
            videoView.suspend();
        }

    }

    /**
     * The voice restarts only while the player is still held, that is, before it completes or the
     * understand tap releases it; after that only the video resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (audioPlayer != null) {
            audioPlayer.start();
        }
        if (videoView != null) {
            videoView.resume();
        }

    }
}
