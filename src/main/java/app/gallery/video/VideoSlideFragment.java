/*
 * Shows one encrypted video as a pager slide. When the fragment is both started and visible to the
 * user, a background task decrypts the item into a temporary file, and the VideoView prepares it
 * from there. Play, seek and fade-in/fade-out controls then drive playback. The started and
 * visibleToUser flags come from onStart/onStop and setUserVisibleHint, so loading begins on
 * whichever of the two arrives second. Stopping or hiding the slide cancels the task and halts
 * playback, and hiding also deletes the temporary file. While playing, a self-reposting runnable
 * keeps the position text and seek bar in step.
 */
package app.gallery.video;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import app.secure.FileDecryptor;

import model.CloudStatus;
import model.MediaItem;

import app.ui.adapters.AlbumPagerAdapter;

import app.vault.AppUtils;

import androidx.documentfile.provider.DocumentFile;

import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evnemex.EvneMexApp;
import com.evnemex.exceptions.PrivateCloudException;
import com.evnemex.photoguard.R;

import java.io.File;
import java.io.IOException;

public class VideoSlideFragment extends Fragment {

  MediaItem mediaItem;
  /**
   * Latest decryption task; null until the first load starts.
   */
  DecryptVideoTask loadTask;
  /**
   * When true, the play button is clicked programmatically once the video is prepared and the
   * placeholder has been removed.
   */
  boolean autoPlay;
  /**
   * Decryption target; every instance of this fragment resolves it to the same tmp_vid.mp4 path in
   * the app's files directory, so all slides share one file.
   */
  private File tmpFile;
  /**
   * Position-update runnable built in onCreateView and kept so that onPause and setUserVisibleHint
   * can remove it from the seek bar's queue.
   */
  private Runnable ticker;

  //Views
  ImageView playButton;
  VideoView player;
  FrameLayout placeholder;
  ProgressBar progressBar;
  RelativeLayout videoViewLayout;
  TextView currentDurationText;
  TextView totalDurationText;
  SeekBar seekBar;
  RelativeLayout seekbarLayout;

  /**
   * Set in onStart only when an encryption key exists and cleared in onStop; paired with
   * visibleToUser to decide when to load.
   */
  private Boolean started = false;
  private Boolean visibleToUser = false;

  /**
   * Packs the item and the autoplay flag into the arguments bundle that onCreate reads back, so
   * both survive fragment recreation.
   */
  public static VideoSlideFragment newInstance(MediaItem mediaItem, boolean autoPlay) {
    VideoSlideFragment myFragment = new VideoSlideFragment();

    Bundle args = new Bundle();
    args.putParcelable("KEY_MEDIA_ITEM", mediaItem);
    args.putBoolean("shouldAutoPlay", autoPlay);
    myFragment.setArguments(args);

    return myFragment;
  }

  private void showControls() {
    showPlayButton();
    showSeekbar();
  }

  private void showPlayButton() {
    // Cancelling first stops a running fade in the other direction before alpha and visibility are
    // reset here.
    playButton.animate().cancel();
    playButton.setAlpha(0f);
    playButton.setVisibility(View.VISIBLE);
    playButton.animate()
        .alpha(1f)
        .setInterpolator(new DecelerateInterpolator())
        .setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
          }
        })
        .start();
  }


  private void showSeekbar() {
    seekbarLayout.animate().cancel();
    seekbarLayout.setAlpha(0f);
    seekbarLayout.setVisibility(View.VISIBLE);
    seekbarLayout.animate()
        .alpha(1f)
        .setInterpolator(new DecelerateInterpolator())
        .setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
          }
        })
        .start();
  }

  /**
   * Each call creates a new task because an AsyncTask instance can be executed only once;
   * onPreExecute resets the UI before decryption runs off the main thread.
   */
  private void startLoadingVideo() {
    loadTask = new DecryptVideoTask();
    loadTask.execute();
  }

  private void hideControls() {
    hidePlayButton();
    hideSeekbar();
  }

  private void hidePlayButton() {
    playButton.animate().cancel();
    playButton.setAlpha(1f);
    // Visibility is forced to VISIBLE at full alpha so the fade always starts from a shown state;
    // only the end callback makes the button INVISIBLE.
    playButton.setVisibility(View.VISIBLE);
    playButton.animate()
        .alpha(0f)
        .setInterpolator(new DecelerateInterpolator())
        .setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            if (playButton != null) {
              playButton.setVisibility(View.INVISIBLE);
            }
          }
        })
        .start();
  }

  private void hideSeekbar() {
    seekbarLayout.animate().cancel();
    seekbarLayout.setAlpha(1f);
    seekbarLayout.setVisibility(View.VISIBLE);
    seekbarLayout.animate()
        .alpha(0f)
        .setInterpolator(new DecelerateInterpolator())
        .setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            if (seekbarLayout != null) {
              seekbarLayout.setVisibility(View.INVISIBLE);
            }
          }
        })
        .start();
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // getArguments() is read without a null check, so the fragment must be created through
    // newInstance.
    mediaItem = getArguments().getParcelable("KEY_MEDIA_ITEM");
    autoPlay = getArguments().getBoolean("shouldAutoPlay");
    tmpFile = new File(getActivity().getFilesDir().getAbsolutePath() + File.separator + "tmp_vid.mp4");
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_gallery_pager_video_slide, container, false);

    playButton  = (ImageView)v.findViewById(R.id.play_vid_btn);
    seekbarLayout  = (RelativeLayout)v.findViewById(R.id.seekbar_layout);
    player = (VideoView) v.findViewById(R.id.video_player);
    videoViewLayout = (RelativeLayout)v.findViewById(R.id.video_view_layout);
    currentDurationText = (TextView)v.findViewById(R.id.current_vid_duration_txt);
    totalDurationText = (TextView)v.findViewById(R.id.total_vid_duration_txt);
    seekBar = (SeekBar)v.findViewById(R.id.video_seekbar);
    progressBar = (ProgressBar)v.findViewById(R.id.video_progressbar);
    placeholder = (FrameLayout)v.findViewById(R.id.video_placeholder);

    // Only ACTION_UP acts. Returning true consumes the whole gesture. Controls are hidden when the
    // parent reports its system UI hidden and shown when it reports it shown.
    videoViewLayout.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
          ((AlbumPagerAdapter.PagerDataListener)getParentFragment()).onItemsUpdated();

          // The parent is cast to both PagerDataListener and GalleryPagerDialogFragment, so this
          // slide must be nested in a parent that is both, or a ClassCastException is thrown.
          if (((GalleryPagerDialogFragment)getParentFragment()).isSystemUiHidden()) {
            hideControls();
          } else {
             showControls();
          }
        }

        return true;
      }
    });

    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        // Start then pause playback before the controls are shown
        player.start();
        player.pause();

        currentDurationText.setText(AppUtils.formatDuration(0, false));

        totalDurationText.setText(AppUtils.formatDuration(player.getDuration(), false));

        // The seek bar's range is the duration, in the same units getCurrentPosition and seekTo
        // use, so progress values map directly to seek targets.
        seekBar.setProgress(0);
        seekBar.setMax(player.getDuration());

        // After 300 ms the placeholder is removed and the play button fades in; the spinner is
        // hidden at once below, before this delayed step runs.
        int delay = 300;
        placeholder.postDelayed(new Runnable() {
          @Override
          public void run() {
            player.setBackgroundColor(Color.TRANSPARENT);
            placeholder.setVisibility(View.GONE);
            showPlayButton();

            if (autoPlay) {
              // callOnClick runs the same handler as a tap: it starts playback, begins the ticker
              // and hides the controls.
              playButton.callOnClick();
            }
          }
        }, delay);

        progressBar.setVisibility(View.INVISIBLE);
      }
    });

    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        // Completion rewinds and restarts, so the video loops and the play button keeps its pause
        // icon.
        player.seekTo(0);
        player.start();
      }
    });

    // Reposts itself every 30 ms. Pausing, hiding the slide or pausing the fragment removes it.
    final Runnable r = new Runnable() {
      @Override
      public void run() {
        currentDurationText.setText(AppUtils.formatDuration(player.getCurrentPosition(),
            false));

        seekBar.setProgress(player.getCurrentPosition());
        seekBar.postDelayed(this, 30);
      }
    };
    ticker = r;

    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      // Records whether playback was running when the drag began, so that onStopTrackingTouch
      // resumes only in that case.
      boolean wasPlaying = false;

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek; progress set by the ticker reports fromUser false, so it does not
        // seek the player back to itself.
        if (fromUser) {
          player.seekTo(seekBar.getProgress());
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        wasPlaying = player.isPlaying();

        if (wasPlaying) {
          player.pause();
          playButton.setImageResource(R.drawable.ic_play_vid);
        }
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        if (wasPlaying) {
          player.start();
          playButton.setImageResource(R.drawable.ic_action_pause);
        }
      }
    });

    playButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (player.isPlaying()) {
          player.pause();
          playButton.setImageResource(R.drawable.ic_play_vid);
          // Stops position updates while paused.
          seekBar.removeCallbacks(r);
        } else {
          player.start();
          playButton.setImageResource(R.drawable.ic_action_pause);
          // Removing before posting keeps a single pending ticker across repeated taps; otherwise
          // each start would add another 30 ms update chain.
          seekBar.removeCallbacks(r);
          seekBar.postDelayed(r, 30);

          hideControls();

          if (getParentFragment() != null) {
            ((AlbumPagerAdapter.PagerDataListener)getParentFragment()).onItemsUpdated();
          }
        }
      }
    });

    return v;
  }

  @Override public void onPause() {
    super.onPause();
    // Only a task that is still pending or running is cancelled; cancel(true) may also interrupt
    // the decrypting thread.
    if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
      loadTask.cancel(true);
    }

    seekBar.removeCallbacks(ticker);
    player.pause();
  }

  @Override public void onStart() {
    super.onStart();

    // Without an encryption key nothing is decrypted: started stays false, so neither onStart nor
    // a later visibility change starts loading.
    if (EvneMexApp.Companion.requireInstance().getEncryptionKey(false) == null) {
      return;
    }

    started = true;

    // Loads only if the slide is already marked visible; otherwise setUserVisibleHint starts the
    // load once the slide becomes visible.
    if (visibleToUser) {
      startLoadingVideo();
    }
  }

  @Override public void onStop() {
    super.onStop();
    if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
      loadTask.cancel(true);
    }

    // Clearing started makes later visibility changes skip both the load and the teardown branch
    // until onStart runs again.
    started = false;
    player.pause();
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Only the visible slide owns the shared file; hidden slides already removed it.
    if (visibleToUser && tmpFile != null) {
      tmpFile.delete();
    }
  }

  /**
   * Becoming visible while started loads the video; becoming hidden while started cancels the
   * task, stops the ticker and playback, deletes the shared temporary file and hides the controls.
   */
  @Override public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);

    if (EvneMexApp.Companion.requireInstance().getEncryptionKey(false) == null) {
      return;
    }

    // Reached only when a key exists, so a call made without a key leaves visibleToUser at its
    // previous value.
    visibleToUser = isVisibleToUser;

    if (started && visibleToUser) {
      startLoadingVideo();
    } else if (started && !visibleToUser) {
      loadTask.cancel(true);
      seekBar.removeCallbacks(ticker);
      // stopPlayback releases the player, so the next load must set the URI again, which
      // onPostExecute does.
      player.stopPlayback();
      tmpFile.delete();
      playButton.setVisibility(View.INVISIBLE);
      seekbarLayout.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Decrypts off the main thread and reports back on it; doInBackground only stores a failure in
   * error, and onPostExecute turns it into a toast, because UI calls belong on the main thread.
   */
  public class DecryptVideoTask extends AsyncTask<Void, Void, Void> {

    private Exception error = null;

    @Override protected Void doInBackground(Void... voids) {
      // An item that is still downloading is not decrypted; the stored exception becomes a toast
      // showing its message.
      if (mediaItem.getCloudStatus() == CloudStatus.DOWNLOADING) {
        error = new PrivateCloudException("Video file is being downloaded, please wait till finished");
        return null;
      }

      FileDecryptor decryptor = new FileDecryptor(mediaItem.getFileName());

      try {
        decryptor.decryptTo(DocumentFile.fromFile(tmpFile), this);
      } catch (IOException | KeyChainException | CryptoInitializationException ex) {
        // Each failure is reported to Crashlytics and also kept for the toast in onPostExecute.
        FirebaseCrashlytics.getInstance().recordException(ex);
        error = ex;
      }

      return null;
    }

    /**
     * AsyncTask does not call this for a cancelled task, so hiding or stopping the slide
     * mid-decryption never sets a URI.
     */
    @Override protected void onPostExecute(Void aVoid) {

      if (error != null) {
        // Once the fragment is detached there is no context for a toast, so the error is dropped.
        if (getActivity() == null) {
          return;
        }

        if (error instanceof PrivateCloudException) {
          Toast.makeText(getActivity(), error.getMessage(),
              Toast.LENGTH_LONG).show();
        } else {
          Toast.makeText(getActivity(), "Failed loading video file: " + error.getMessage(),
              Toast.LENGTH_LONG).show();
        }
      } else {
        // Setting the URI starts preparation; the prepared listener then shows the controls and
        // hides the spinner.
        player.setVideoURI(Uri.fromFile(tmpFile));
      }
    }

    /**
     * Resets the slide to its loading state. The seek bar is shown only while the parent reports
     * its system UI shown, matching the touch toggle.
     */
    @Override protected void onPreExecute() {
      if (!((GalleryPagerDialogFragment) getParentFragment()).isSystemUiHidden()) {
        showSeekbar();
      }
      playButton.setImageResource(R.drawable.ic_play_vid);
      currentDurationText.setText(AppUtils.formatDuration(0, false));
      totalDurationText.setText(AppUtils.formatDuration(0, false));
      playButton.setVisibility(View.INVISIBLE);
      placeholder.setVisibility(View.VISIBLE);
      progressBar.setVisibility(View.VISIBLE);
    }
  }
}
