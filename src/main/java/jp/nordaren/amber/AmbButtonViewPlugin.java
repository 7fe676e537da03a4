/*
 * Wraps an ImageButton for Unity. SetTexture fills a normal bitmap (slot 0) and a pressed bitmap
 * (slot 1). Init builds the hidden button on the UI thread and hands it to the base class through
 * SetView, and clicks are forwarded to the named GameObject as OnClick. Slot 0 should be filled
 * before Init's UI-thread work runs, because the button takes that image once when it is created.
 */
package jp.nordaren.amber;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

public class AmbButtonViewPlugin extends AmbPlatformViewPlugin {

	private ImageButton m_button_view = null;
	private Bitmap[] m_bitmap_array = new Bitmap[2];
    
    //ボタンプラグイン作成
    public void Init(String gameObject) {
    	Activity activity = UnityPlayer.currentActivity;
    	activity.runOnUiThread(new Runnable() {
    		public void run() {	
    			m_button_view = new ImageButton(activity);	
    			
    			// The button starts GONE and appears only when the base class's
    			// SetVisibility(true) is called.
    			m_button_view.setVisibility(View.GONE);
    			m_button_view.setImageBitmap(m_bitmap_array[0]);
    			
    			m_button_view.setPadding(0, 0, 0, 0);	
    			m_button_view.setBackgroundColor(Color.TRANSPARENT);
    			m_button_view.setScaleType(ImageView.ScaleType.FIT_XY);
    			
    			m_button_view.setFocusable(true);
    			m_button_view.setFocusableInTouchMode(true);
    			
    			//押下状態の画像の変更
    			m_button_view.setOnTouchListener(new View.OnTouchListener() {	
					public boolean onTouch(View view, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							m_button_view.setImageBitmap(m_bitmap_array[1]);
						} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
							m_button_view.setImageBitmap(m_bitmap_array[0]);
				        }
						// Returning false leaves the touch unconsumed, so the click listener below
						// still fires on release.
						return false;
					}
    			});
    			
    			//クリックイベント
    			m_button_view.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View view) {
    					UnityPlayer.UnitySendMessage(gameObject, "OnClick", "");
    				}
    			});
    			
    			SetView(m_button_view);
    		}    		
    	});    	
    }
    
    public void OnDestroy() {
    	super.OnDestroy();
		if (m_button_view != null) {
			// The image is detached from the view before the bitmaps are recycled, so the view
			// never draws a recycled bitmap.
			m_button_view.setImageBitmap(null);
			m_button_view = null;
		}
		
		for (int i = 0, e = m_bitmap_array.length; i < e; ++i) {
			if (m_bitmap_array[i] == null)	continue;
			m_bitmap_array[i].recycle();
			m_bitmap_array[i] = null;
		}
	}
    
    public void SetTexture(int number, int[] pixels, int w, int h) {
    	// Only slots 0 and 1 exist, so any higher number is ignored without error.
    	if (m_bitmap_array.length <= number)	return;
    	m_bitmap_array[number] = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    	for (int x = 0; x < w; ++x) {
    		for (int y = 0; y < h; ++y) {
    			// pixels is row-major with width w. For example, with w=4 the pixel at x=1, y=2
    			// reads index 2*4+1 = 9, so the array needs at least w*h entries.
    			int color = pixels[y * w + x];
    			m_bitmap_array[number].setPixel(x, y, color);
    		}
    	}
	}
}
