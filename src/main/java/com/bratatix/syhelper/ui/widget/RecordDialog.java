/*
 * Recording overlay that shows either its mike layout or its release layout, and sets the mike
 * image to a volume-level drawable or clears it.
 */
package com.bratatix.syhelper.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bratatix.syhelper.R;

public class RecordDialog extends Dialog {
    private Context _context;
    private LinearLayout _chat_fragment_record_mikeLayout;
    private LinearLayout _chat_fragment_record_releaseLayout;
    private ImageView _chat_fragment_record_mikeIv;

    public RecordDialog(Context context, int theme) {
        super(context, theme);
        _context = context;
        this.setContentView(R.layout.chat_fragment_record);
        _chat_fragment_record_mikeLayout = (LinearLayout) findViewById(R.id.chat_fragment_record_mikeLayout);
        _chat_fragment_record_releaseLayout = (LinearLayout) findViewById(R.id.chat_fragment_record_releaseLayout);
        _chat_fragment_record_mikeIv = (ImageView) findViewById(R.id.chat_fragment_record_mikeIv);
    }


    /**
     * showMike and showRelease each set both layouts, so exactly one of the two is visible after
     * either call.
     */
    public void showMike() {
    	_chat_fragment_record_mikeLayout.setVisibility(View.VISIBLE);
    	_chat_fragment_record_releaseLayout.setVisibility(View.GONE);
    }
    
    public void showRelease(){
    	_chat_fragment_record_mikeLayout.setVisibility(View.GONE);
    	_chat_fragment_record_releaseLayout.setVisibility(View.VISIBLE);
    }

    // Picks a volume drawable offset from the first volume level resource
    public void showVolume(int volume){
    	// Integer division buckets the volume in steps of five: 0 to 4 use the first level
    	// drawable, 12 gives offset 2, and 45 gives offset 9. The offset is added to a resource
    	// id, so the level drawables need consecutive ids.
    	int level=volume/5;
    	int id=R.drawable.msg_audio_record_volume1+level;
    	_chat_fragment_record_mikeIv.setImageResource(id);
    }
    
    public void showNoVolume(){
    	_chat_fragment_record_mikeIv.setImageBitmap(null);
    }
}
