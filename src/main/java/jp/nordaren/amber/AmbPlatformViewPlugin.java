/*
 * Base class for native Android views drawn over the Unity player. All instances share one
 * full-screen FrameLayout, which the first SetView creates and adds to the activity's content.
 * Each instance owns one child view and keeps that view's size and offset in m_w, m_h, m_x and
 * m_y. The setters update those fields and then apply them to the view on the UI thread, so
 * SetView must have run before SetPosition, SetSize, SetVisibility or MoveToFront.
 */
package jp.nordaren.amber;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class AmbPlatformViewPlugin {
	
	private static boolean m_invalidate_flag = false;
	protected static FrameLayout m_layout;
	    
    //各種設定
    protected int m_w = 0;
	protected int m_h = 0;
	protected int m_x = 0;
	protected int m_y = 0;
    
    protected View m_plugin_view = null; 
    
    //View設定
    public void SetView(View view) {
    	m_plugin_view = view;
    	
    	final Activity activity = UnityPlayer.currentActivity;
    	// The layout is created once and reused for every plugin view. SetView builds views, so it
    	// has to run on the UI thread, as Init in the button subclass does.
    	if (m_layout == null) {
    		m_layout = new FrameLayout(activity);
			activity.addContentView(m_layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			m_layout.setFocusable(true);
            m_layout.setFocusableInTouchMode(true);
		}
		m_layout.addView(m_plugin_view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
    }
    
    //位置変更
    public void SetPosition(int x, int y) {
    	m_x = x;
    	m_y = y;
    	SetFrame();
    }
    
    //サイズ設定
    public void SetSize(int w, int h) {
    	m_w = w;
    	m_h = h;
    	SetFrame();
	}
    
    //外枠作成
    private void SetFrame() {
        final Activity activity = UnityPlayer.currentActivity;
        final float xx = m_x;
        final float yy = m_y;
        // The values are copied into finals now, so the posted update applies the frame as of this
        // call. Width and height start at 0, so the view has no size until SetSize is called.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(m_w, m_h, Gravity.NO_GRAVITY);
        activity.runOnUiThread(new Runnable() {
        	public void run() {
        		m_plugin_view.setLayoutParams(params);
        		// Position is a translation from the top-left of the shared layout. For example,
        		// SetPosition(100, 50) shifts the view 100 px right and 50 px down.
        		m_plugin_view.setTranslationX(xx);
        		m_plugin_view.setTranslationY(yy);
        	}	
        });
    } 

    //可視・不可視
    public void SetVisibility(boolean visibility) {
    	final Activity activity = UnityPlayer.currentActivity;
    	activity.runOnUiThread(new Runnable() {
    		public void run() {
    			if (visibility) {
    				m_plugin_view.setVisibility(View.VISIBLE);

    				// The shared layout is focused first, so the view can then take focus inside
    				// it.
    				m_layout.requestFocus();
    				m_plugin_view.requestFocus();
    			} else {
    				m_plugin_view.setVisibility(View.GONE);
                }
    		}
    	});    	
    }
    
    //一番手前に移動
    public void MoveToFront() {
    	m_invalidate_flag = true;
    	final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {    
            	m_plugin_view.bringToFront();
        		// The static flag lets several queued MoveToFront calls end in a single invalidate
        		// of the layout.
        		if (m_invalidate_flag) {
        			m_invalidate_flag = false;
            		m_layout.invalidate();
            	}
            }
        });
        
        SetFrame();
        
    }  

   //破棄処理
	public void Destroy() {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {				
				OnDestroy();	
			}	
		});
	}

	public void OnDestroy() {
		if (m_plugin_view != null) {
			m_layout.removeView(m_plugin_view);
			m_plugin_view = null;
		}
	}
}
