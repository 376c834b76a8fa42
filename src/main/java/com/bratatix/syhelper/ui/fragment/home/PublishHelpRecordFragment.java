/*
 * Records a spoken help request by press-and-hold and passes it on to PublishHelpFragment.
 * Pressing the button starts AudioUtils recording and a Handler tick that adds one second to
 * duration and refreshes the time label each second. Releasing or cancelling stops both.
 * Recordings under 2 seconds are rejected; longer ones switch to the playback and re-record views.
 * The next button sends duration and the audio path in an Intent. The fragment pops itself when
 * PublishHelpFragment reports success.
 */
package com.bratatix.syhelper.ui.fragment.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.ui.base.BaseFragment;
import com.bratatix.syhelper.utils.AudioUtils;
import com.bratatix.syhelper.utils.SYUIUtils;

import java.io.File;

public class PublishHelpRecordFragment extends BaseFragment implements View.OnClickListener {

    private Button recorderButton;
    private Button playerButton;
    private View playerView;
    private View recordViewStart;
    private View recordViewIng;
    private TextView recordTime;
    View reRecord;

    AudioUtils audioUtils;
    File audioFile;

    /**
     * Whole seconds counted by the ticks; it is both the displayed length and the gate for
     * accepting a recording.
     */
    int duration = 0;
    private Handler handler = new Handler();
    /**
     * Each tick re-posts itself one second later until stopHandler removes it.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            duration ++;
            formateTimeLenght(duration, recordTime);
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.publish_help_record_fragment, null);
        recordViewStart = view.findViewById(R.id.publish_help_record_start);
        recordViewIng = view.findViewById(R.id.publish_help_record_ing);
        recordTime = (TextView) view.findViewById(R.id.publish_help_time);
        recorderButton = (Button)view.findViewById(R.id.publish_help_recorder);
        playerButton = (Button)view.findViewById(R.id.publish_help_player);
        playerView = view.findViewById(R.id.publish_help_player_layout);
        reRecord = view.findViewById(R.id.publish_help_rerecord);
        recorderButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The label is reset first because the first tick only arrives one second after
                // the press.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    recordTime.setText("0:0''  ");
                    startHandler();
                    audioUtils.startRecording();
                    recordViewStart.setVisibility(View.GONE);
                    recordViewIng.setVisibility(View.VISIBLE);

                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    stopHandler();
                    audioUtils.stopRecording();

                    // Only completed ticks count. A 1.9-second hold gives duration 1 and is
                    // rejected, while a 2.5-second hold gives 2 and is kept.
                    if (duration < 2) {
                        SYUIUtils.showToast(getActivity(), "录音太短, 请重新录音");
                        recordViewStart.setVisibility(View.VISIBLE);
                        recordViewIng.setVisibility(View.GONE);

                    }else{
                        audioFile = audioUtils.getAudioFile();
                        recorderButton.setVisibility(View.GONE);
                        recordViewStart.setVisibility(View.GONE);
                        recordViewIng.setVisibility(View.GONE);

                        playerView.setVisibility(View.VISIBLE);
                        playerButton.setText(duration + "' ");
                    }
                }
                // Returning false leaves the touch event unconsumed.
                return false;
            }
        });

        playerButton.setOnClickListener(this);
        reRecord.setOnClickListener(this);

        return view;
    }

    @Override
    public void initTitleBar() {
        super.initTitleBar();
        setTitle("发布求助");
        setRightBtnTitle("下一步");
    }

    @Override
    public void doClickRightBtn(View sender) {
        super.doClickRightBtn(sender);
        // The same 2-second threshold applies here, and re-recording sets duration back to 0,
        // which blocks this step until a new recording is kept.
        if (duration < 2) {
            SYUIUtils.showToast(getActivity(), "请说出你的求助");
            return;
        }

        Intent i = new Intent();
        i.putExtra("duration", duration);
        // The path is read from audioUtils instead of the stored audioFile.
        i.putExtra("filePath", audioUtils.getAudioPath());
        _baseActivity._syFragmentManager.showContent(PublishHelpFragment.class.getName(), i);
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        // A fresh AudioUtils is created each time the entry animation ends.
        audioUtils = new AudioUtils();
        audioUtils.getAudioPermission();
    }

    @Override
    public void onFragmentResult(int resultCode, Object obj) {
        super.onFragmentResult(resultCode, obj);
        // Success in the next step also closes this step.
        if (resultCode == PublishHelpFragment.RESULT_CODE_SUCCESS){
            _baseActivity._syFragmentManager.popBack();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The recorder exists only once the entry animation has ended.
        if (audioUtils != null) {
            audioUtils.release();
        }
    }

    @Override
    public void onClick(View v) {
       int id =  v.getId();
        if(id == R.id.publish_help_player){
            // This calls startPlaying with no path, unlike PublishHelpFragment, which passes the
            // file path.
            audioUtils.startPlaying();
        }else if(id == R.id.publish_help_rerecord){
            duration = 0;
            playerView.setVisibility(View.GONE);
            recordViewStart.setVisibility(View.VISIBLE);
            recorderButton.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Resets the count so that each new press starts from zero.
     */
    private void startHandler() {
        duration = 0;
        if (handler != null) {
            handler.postDelayed(runnable, 1000);
        }
    }

    private void stopHandler() {
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Values up to 60 are shown as "0:" plus the seconds, so 60 appears as "0:60''". Above 60, the
     * minutes within the hour are shown with the seconds: 75 gives "1:15''". When the minutes come
     * to zero, as at 3600, the result is "0:0''".
     */
    private void formateTimeLenght(int timeLength, TextView quertime) {
        if (timeLength <= 60) {
            quertime.setText("0:" + timeLength + "''  ");
        } else {
            int hour = timeLength / 3600;
            int minute = (timeLength % 3600) / 60;
            int second = timeLength % 60;
            if (minute != 0) {
                quertime.setText(minute + ":" + second + "''  ");
            } else {
                quertime.setText("0:" + second + "''  ");
            }
        }
    }
}
