/*
 * Card for a help request that fills its texts from a RequestModel, plays the request's voice clip
 * and animates a cartoon figure. showContent binds a model and chooses the male or female
 * drawables. Clicking the voice row or the cartoon toggles playback through the AudioUtils given
 * to setAudioUtils. The shared isPlaying flag makes startCartoonAnimation pick the speech or the
 * normal animation.
 */
package com.bratatix.syhelper.ui.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.model.RequestModel;
import com.bratatix.syhelper.utils.AudioUtils;
import com.bratatix.syhelper.utils.SYLog;

public class SYHelperView extends LinearLayout implements View.OnClickListener {
    private TextView nameTv;
    private TextView loveTv;
    private TextView goodTv;
    private TextView endTv;
    private TextView voiceTv;
    private TextView rewardTextView;

    private LinearLayout voiceLayout;// 动态消息=》播放语音
    private ImageView cartoonImageView;// 动态消息=》卡通形象
    private ImageView voiceIv;// 播放语音按钮

    private RequestModel mRequestModel = null;// 当前显示的对象

    private boolean isPlaying = false;

    private int voiceBackground = R.drawable.home_voice_licon3;

    private int cartoonBackground = R.drawable.girl_standard1;

    /**
     * Must be supplied through setAudioUtils before the first click, because onClick calls it
     * without a null check.
     */
    private AudioUtils audioUtils = null;

    /**
     * 普通动画
     */
    private int cartoonAnimationNormalDrawable;

    /**
     * 说话动画
     */
    private int cartoonAnimationSpeechDrawable;

    public SYHelperView(Context context) {
        super(context);
        init(context, null);
    }

    public SYHelperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SYHelperView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.home_fragment_content, this, true);
        voiceLayout = (LinearLayout) findViewById(R.id.home_fragment_voiceLayout);

        voiceLayout.setOnClickListener(this);
        cartoonImageView = (ImageView) findViewById(R.id.home_fragment_contoonIv);
        cartoonImageView.setOnClickListener(this);

        voiceIv = (ImageView) findViewById(R.id.home_fragment_voiceIv);

        voiceTv = (TextView) findViewById(R.id.home_fragment_voiceTv);
        nameTv = (TextView) findViewById(R.id.home_fragment_content_nameTv);
        loveTv = (TextView) findViewById(R.id.home_fragment_content_loveTv);
        goodTv = (TextView) findViewById(R.id.home_fragment_content_goodTv);
        endTv = (TextView) findViewById(R.id.home_fragment_content_endTv);
        rewardTextView = (TextView) findViewById(R.id.home_fragment_content_reward);

        // Gives the animation fields a valid male default, so the cartoon can be started before
        // any model is shown.
        setBoyCartoon();
    }

    @Override
    public void onClick(View v) {
        // The flag flips before the branch, so the first click starts playback and the next one
        // stops it; both clickable views share this one flag.
        isPlaying = !isPlaying;
        if (!isPlaying) {
            voiceIv.setBackgroundResource(voiceBackground);
        }
        if (isPlaying) {
            // The tag is the model's voicePath set in showContent; it is resolved to a playable
            // path through SYApplication.
            String path = (String) v.getTag();
            String audioPath = SYApplication.getAudioPath(path);
            audioUtils.startPlaying(audioPath, voiceIv);
            startCartoonAnimation();
        } else {
            audioUtils.stopPlaying(voiceIv);
            stopCartoonAnimation();
        }
    }

    private void setBoyCartoon() {
        cartoonBackground = R.drawable.boy_standard1;
        cartoonAnimationNormalDrawable = R.drawable.cartoon_anim_drawable_male;
        cartoonAnimationSpeechDrawable = R.drawable.cartoon_anim_drawable_male_speech;
    }

    private void setGrilCartoon() {
        cartoonBackground = R.drawable.girl_standard1;
        cartoonAnimationNormalDrawable = R.drawable.cartoon_anim_drawable_female;
        cartoonAnimationSpeechDrawable = R.drawable.cartoon_anim_drawable_female_speech;
    }


    public void showContent(RequestModel requestModel) {
        SYLog.i("show content", "content==>" + requestModel.toString());
        mRequestModel = requestModel;

        // Both clickable views carry the voice path as their tag, which onClick reads instead of
        // mRequestModel.
        voiceLayout.setTag(requestModel.voicePath);
        cartoonImageView.setTag(requestModel.voicePath);

        // For example, a voiceTime of 15 displays as 15''.
        voiceTv.setText(requestModel.voiceTime + "''");

        // 设置其他信息
        nameTv.setText(requestModel.nick);
        loveTv.setText("爱心指数:" + requestModel.loveCount);
        goodTv.setText("好人好事:" + requestModel.goodCount+"件");
        endTv.setText(requestModel.endAddress);

        // Gender F selects the female drawables; any other value, null included, keeps the male
        // ones. The choice must come before startCartoonAnimation, which reads the fields just
        // set.
        if ("F".equals(mRequestModel.gender)) {
            setGrilCartoon();
        } else {
            setBoyCartoon();
        }
        startCartoonAnimation();

        // TextUtils.isEmpty treats null and an empty string alike, so the reward line is hidden in
        // both cases.
        if (TextUtils.isEmpty(requestModel.reward)) {
            rewardTextView.setVisibility(View.GONE);
        } else {
            rewardTextView.setVisibility(View.VISIBLE);
            rewardTextView.setText("答谢: " + requestModel.reward);
        }
    }

    /**
     * Holds the last animation started, so stopCartoonAnimation can stop it; it is null until the
     * first start, and a stop before then does nothing.
     */
    AnimationDrawable rocketAnimation;

    private void startCartoonAnimation() {
        if (isPlaying) {
            cartoonImageView.setBackgroundResource(cartoonAnimationSpeechDrawable);
        } else {
            cartoonImageView.setBackgroundResource(cartoonAnimationNormalDrawable);
        }
        // The background is read back as an AnimationDrawable, so both the normal and the speech
        // resources must be animation drawables.
        rocketAnimation = (AnimationDrawable) cartoonImageView.getBackground();
        rocketAnimation.start();
    }

    private void stopCartoonAnimation() {
        if (rocketAnimation != null) {
            rocketAnimation.stop();
            // After stopping, the static figure is set and startCartoonAnimation runs again. The
            // cartoon therefore ends in whichever animation isPlaying selects: the normal one when
            // onClick has just cleared the flag.
            cartoonImageView.setBackgroundResource(cartoonBackground);
            startCartoonAnimation();
        }
    }

    public void stopAnim() {
        stopCartoonAnimation();
    }

    public void doAnim() {
        if (mRequestModel != null) {
            startCartoonAnimation();
        }
    }

    public void reset() {
        isPlaying = false;
        voiceIv.setBackgroundResource(voiceBackground);
        // Reads mRequestModel.gender without a null check, so reset needs an earlier showContent.
        if ("F".equals(mRequestModel.gender)) {
            setGrilCartoon();
        } else {
            setBoyCartoon();
        }
        startCartoonAnimation();
        // Audio is stopped only when an AudioUtils is set and reports that it is playing.
        if (audioUtils != null && audioUtils.isPlaying()) {
            audioUtils.stopPlaying(voiceIv);
        }
    }

    public void setAudioUtils(AudioUtils audioUtils) {
        this.audioUtils = audioUtils;
        // Hands AudioUtils the idle voice icon and the voice animation; it receives voiceIv in
        // startPlaying and stopPlaying.
        this.audioUtils.setBackgroundDrawable(voiceBackground);
        this.audioUtils.setAnimationDrawable(R.drawable.voice_home_anim_drawable);
    }

    public void setVoiceEnable(boolean enable) {
        voiceLayout.setEnabled(enable);
        cartoonImageView.setEnabled(enable);
    }
}
