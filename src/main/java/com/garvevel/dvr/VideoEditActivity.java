/*
 * Lets the user play a local clip, mark a start and end in milliseconds, and write that range to a
 * new MP4. onCreate builds the player and views and starts playback; the prepared callback sets
 * the seek bar and the full range, and progressRunnable then polls the player every 200 ms to move
 * the seek bar and labels. Cut checks the range, pauses playback and calls cut, which runs
 * cutRange on a worker thread and returns to onCut on the UI thread only while the activity is not
 * finishing. startMs and endMs change only on the UI thread.
 */
package com.garvevel.dvr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dfsx.videoijkplayer.VideoPlayView;
import com.inseal.CarDVR.R;

import app.storage.StoragePaths;
import app.util.AppLog;
import dialog.LoadingDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Cuts a part of the local clip at the "path" extra. The clip plays in a VideoPlayView; the user
 * seeks, marks the start and the end with two buttons, and Cut copies that range into a new file
 * in StoragePaths.cutVideoDir (else the video folder) with MediaExtractor and MediaMuxer, without
 * re-encoding (so the copy begins at the key frame at or before the start). Then the prefs
 * "videoEidt" get videoEditPath (the source) and hasCut, and LaterVideoEditActivity opens the new
 * file.
 */
public class VideoEditActivity extends BaseActivity implements View.OnClickListener {

    public String videoPath;
    public VideoPlayView videoView;
    public SeekBar seekBar;
    public TextView positionView;
    public TextView rangeView;
    public Button playButton;
    public LoadingDialog loadingDialog;
    /** Range in ms; endMs is the duration until set. */
    public int startMs = 0;
    public int endMs = 0;
    public Handler handler = new Handler();

    /**
     * Reschedules itself every 200 ms while posted; callers remove it before posting again so only
     * one loop runs, and it stops once onDestroy has cleared videoView.
     */
    public Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (videoView == null) {
                return;
            }
            int pos = videoView.getCurrentPosition();
            seekBar.setProgress(pos);
            positionView.setText(formatTime(pos));
            // Keeps the button label in step with playback, also when playback stops or starts
            // without a button press.
            playButton.setText(videoView.isPlaying() ? R.string.video_edit_pause : R.string.video_edit_play);
            handler.postDelayed(progressRunnable, 200);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_edit);
        videoPath = getIntent().getStringExtra("path");
        AppLog.info("VideoEditActivity path:" + videoPath);

        FrameLayout videoLayout = (FrameLayout) findViewById(R.id.layout_video);
        videoView = new VideoPlayView(this);
        videoView.setPlayBack(true);
        // Index 0 places the player beneath the layout's other children.
        videoLayout.addView(videoView, 0);
        seekBar = (SeekBar) findViewById(R.id.sb_position);
        positionView = (TextView) findViewById(R.id.txt_position);
        rangeView = (TextView) findViewById(R.id.txt_range);
        playButton = (Button) findViewById(R.id.btn_play);
        playButton.setOnClickListener(this);
        findViewById(R.id.btn_set_start).setOnClickListener(this);
        findViewById(R.id.btn_set_end).setOnClickListener(this);
        findViewById(R.id.btn_cut).setOnClickListener(this);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.video_edit_cutting));
        loadingDialog.setCancelable(false);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags update the label here, because the poll loop's own setProgress
                // already sets it.
                if (fromUser) {
                    positionView.setText(formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // Stops the poll loop while dragging so it cannot pull the thumb back to the
                // playing position.
                handler.removeCallbacks(progressRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // The player seeks only when the finger lifts, and polling resumes after that.
                videoView.seekTo(bar.getProgress());
                handler.post(progressRunnable);
            }
        });
        videoView.setOnPreparedListener(new VideoPlayView.OnPreparedListener() {
            @Override
            public void onPrepared() {
                int duration = videoView.getDuration();
                seekBar.setMax(duration);
                // Each preparation resets the range to the whole clip, e.g. a 95,000 ms clip gives
                // 00:00 to 01:35.
                startMs = 0;
                endMs = duration;
                updateRange();
                // Removing first avoids a second loop if onResume has already posted one.
                handler.removeCallbacks(progressRunnable);
                handler.post(progressRunnable);
            }
        });
        // Runs before preparation so the label shows 00:00 to 00:00 rather than staying empty.
        updateRange();
        videoView.play(videoPath);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_play:
                if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    videoView.start();
                }
                // isPlaying is read after the call, so the label shows the new state.
                playButton.setText(videoView.isPlaying() ? R.string.video_edit_pause : R.string.video_edit_play);
                break;
            case R.id.btn_set_start:
                startMs = videoView.getCurrentPosition();
                // A start at or past the end resets the end to the full duration, e.g. end 10,000
                // and a new start of 12,000 give end = duration.
                if (startMs >= endMs) {
                    endMs = videoView.getDuration();
                }
                updateRange();
                break;
            case R.id.btn_set_end:
                int pos = videoView.getCurrentPosition();
                // An end at or before the start is rejected, and the old range is kept.
                if (pos <= startMs) {
                    Toast.makeText(this, R.string.video_edit_bad_range, Toast.LENGTH_SHORT).show();
                } else {
                    endMs = pos;
                    updateRange();
                }
                break;
            case R.id.btn_cut:
                // Also blocks a cut before preparation, when both values are still 0.
                if (endMs <= startMs) {
                    Toast.makeText(this, R.string.video_edit_bad_range, Toast.LENGTH_SHORT).show();
                    return;
                }
                videoView.pause();
                cut();
                break;
        }
    }

    public void updateRange() {
        rangeView.setText(getString(R.string.video_edit_range, formatTime(startMs), formatTime(endMs)));
    }

    /** Cuts on a worker thread; the result comes back on the UI thread. */
    public void cut() {
        // The app's start names no cut folder (MyApplication.initApp passes null), so cut clips
        // then go to the video folder, where the album's hasCut reload shows them.
        File dir = new File(StoragePaths.cutVideoDir != null ? StoragePaths.cutVideoDir : StoragePaths.localVideoDir);
        dir.mkdirs();
        // Named by the current local time down to the second with a _CUT.mp4 suffix.
        final File out = new File(dir, new SimpleDateFormat("yyyy_MMdd_HHmmss", Locale.US).format(new Date()) + "_CUT.mp4");
        // Multiplying by 1000L widens to long before the product, so e.g. 3,000,000 ms becomes
        // 3,000,000,000 µs without int overflow.
        final long fromUs = startMs * 1000L;
        final long toUs = endMs * 1000L;
        loadingDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                try {
                    cutRange(videoPath, out.getAbsolutePath(), fromUs, toUs);
                    ok = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed cut deletes the partial output so no broken file is left in the
                    // folder.
                    out.delete();
                    ok = false;
                }
                final boolean done = ok;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the activity is finishing when the copy ends, the result is dropped:
                        // the dialog is not touched, no prefs are written and no screen opens.
                        if (isFinishing()) {
                            return;
                        }
                        loadingDialog.dismiss();
                        if (done) {
                            onCut(out.getAbsolutePath());
                        } else {
                            Toast.makeText(VideoEditActivity.this, R.string.video_edit_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    public void onCut(String cutPath) {
        AppLog.info("VideoEditActivity cut to:" + cutPath);
        SharedPreferences prefs = getSharedPreferences("videoEidt", MODE_PRIVATE);
        // commit writes synchronously, so the prefs are stored before the next activity starts.
        prefs.edit().putString("videoEditPath", videoPath).putBoolean("hasCut", true).commit();
        Intent intent = new Intent(this, LaterVideoEditActivity.class);
        intent.putExtra("path", cutPath);
        startActivity(intent);
        // Finishing here means back from LaterVideoEditActivity does not return to the editor.
        finish();
    }

    /**
     * Copies the audio and video samples of src between fromUs and toUs into dst (MPEG-4), with
     * times shifted to start at 0. Throws when src has no audio or video track or cannot be read.
     */
    public static void cutRange(String src, String dst, long fromUs, long toUs) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(src);
            muxer = new MediaMuxer(dst, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int trackCount = extractor.getTrackCount();
            // Maps each extractor track index to its muxer track, or -1 for tracks that are not
            // copied.
            int[] trackMap = new int[trackCount];
            // The read buffer is at least 1 MiB and grows to the largest KEY_MAX_INPUT_SIZE any
            // copied track declares.
            int bufferSize = 1024 * 1024;
            boolean hasTrack = false;
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                trackMap[i] = -1;
                if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    extractor.selectTrack(i);
                    trackMap[i] = muxer.addTrack(format);
                    hasTrack = true;
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    }
                }
            }
            if (!hasTrack) {
                throw new IllegalStateException("no audio or video track in " + src);
            }
            // MediaMuxer takes the orientation hint only before start, so this must stay above
            // muxer.start().
            muxer.setOrientationHint(readRotation(src));

            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Seeking to the previous sync sample makes the copy begin on a key frame; e.g. from
            // 5,000,000 µs with key frames every 2 s, it begins at 4,000,000 µs.
            extractor.seekTo(fromUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            muxer.start();
            long firstUs = -1;
            while (true) {
                int size = extractor.readSampleData(buffer, 0);
                if (size < 0) {
                    break;
                }
                long timeUs = extractor.getSampleTime();
                // The first sample past toUs ends the copy, so no track's later samples are
                // written.
                if (timeUs > toUs) {
                    break;
                }
                if (firstUs < 0) {
                    // The first sample read sets the zero point: with firstUs 4,000,000, a sample
                    // at 6,500,000 is written at 2,500,000.
                    firstUs = timeUs;
                }
                int track = trackMap[extractor.getSampleTrackIndex()];
                // Samples of other tracks that lie before the first copied one are dropped.
                if (track >= 0 && timeUs >= firstUs) {
                    info.offset = 0;
                    info.size = size;
                    info.presentationTimeUs = timeUs - firstUs;
                    // Only the key-frame flag is carried over from the extractor's sample flags.
                    info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                            ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    muxer.writeSampleData(track, buffer, info);
                }
                extractor.advance();
            }
            // With no sample read nothing was written, so stop is skipped and the throw leads cut
            // to delete the file.
            if (firstUs < 0) {
                throw new IllegalStateException("no samples between " + fromUs + " and " + toUs);
            }
            muxer.stop();
        } finally {
            // Both objects are released on every path; a failing muxer release is only logged, so
            // it cannot replace the exception that is already propagating.
            extractor.release();
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static int readRotation(String src) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(src);
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // A missing or unparseable rotation, or any runtime failure reading the file, gives 0.
            return rotation == null ? 0 : Integer.parseInt(rotation);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Milliseconds as mm:ss. */
    public static String formatTime(int ms) {
        // Integer division drops the millisecond part, e.g. 125,400 ms gives 125 s and "02:05";
        // minutes past 99 just print more digits.
        int seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public void onPause() {
        // Polling stops and playback pauses while the screen is hidden; onResume starts the loop
        // again.
        handler.removeCallbacks(progressRunnable);
        videoView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.removeCallbacks(progressRunnable);
        handler.post(progressRunnable);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(progressRunnable);
        // A loading dialog still showing when the activity is destroyed is dismissed here.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        videoView.stop();
        videoView.release();
        videoView.onDestroy();
        // Clearing the field makes any progressRunnable still queued return at once.
        videoView = null;
        super.onDestroy();
    }
}
