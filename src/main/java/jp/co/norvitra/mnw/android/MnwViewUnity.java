/*
 * Exposes an MnwView ad to Unity scripts through these capitalized methods. Each method posts its
 * work to the UI thread of UnityPlayer.currentActivity, so the posted steps run there in the order
 * the calls were made; a SetEnvironment made before Init therefore takes effect before the ad
 * loads. Init must run with a non-empty site id to attach the view and load an ad.
 */
package jp.co.norvitra.mnw.android;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

public final class MnwViewUnity extends MnwView
{
    private String _gameObjectName;
    
    public MnwViewUnity()
    {
        // Binds to the activity Unity is currently running; Init later sets the site and frame
        // ids.
        super(UnityPlayer.currentActivity, "", "");
    }
    
    public void SetEnvironment(final int env)
    {
    	// UnityのMonoBehaviourから環境情報をセット
        
    	final Activity a = UnityPlayer.currentActivity;
        a.runOnUiThread(new Runnable(){
        	@Override public void run()
        	{
        		// Only 0 (production) and 1 (test) are mapped; any other value leaves the
        		// environment unchanged.
        		if (env == 0)
        		{
        			MnwViewUnity.this.setEnvironment(MnwView.ENV.ENV_PROD);
        		}
        		else if (env == 1)
        		{
        			MnwViewUnity.this.setEnvironment(MnwView.ENV.ENV_TEST);
        		}
        	}
        });
        
    }
    

    public void Init(final String gameObjectName, final String siteId, final String frameId)
    {
    	// UnityのMonoBehaviourから追加パラメータをセットし、広告を読み込ませる
    	
    	this.setCallbackInterface(new WebViewUnityCallbackInterface(gameObjectName));
    	
    	if ((siteId != null) && (siteId.length() != 0))
        {
        	final Activity a = UnityPlayer.currentActivity;
            a.runOnUiThread(new Runnable(){
                @Override public void run()
                {
                	MnwViewUnity.this._gameObjectName = gameObjectName;
                    MnwViewUnity.this._siteId = siteId;
                    MnwViewUnity.this._frameId = frameId;
                    // Each Init clears any id kept from an earlier load.
                    MnwViewUnity.this._mnwId = "";
                    
                    // A view can have only one parent, so a repeated Init reuses the existing
                    // attachment instead of adding the view again, which Android would reject.
                    if (MnwViewUnity.this.getParent() == null)
                    {
                        a.addContentView(MnwViewUnity.this, new RelativeLayout.LayoutParams(
                        		ViewGroup.LayoutParams.MATCH_PARENT,
                        		ViewGroup.LayoutParams.MATCH_PARENT));
                    }

                    MnwViewUnity.this.loadAd();
                }
            });
        }
    }
    

    public void Destroy()
    {
        // 広告ビューを解放する
        
        final Activity a = UnityPlayer.currentActivity;
        a.runOnUiThread(new Runnable(){
        	@Override public void run()
        	{
        		// Only the web view is removed and destroyed; this container stays attached. The
        		// null check makes repeated calls harmless.
        		if (MnwViewUnity.this._webView != null)
            	{
        			MnwViewUnity.this.removeView(MnwViewUnity.this._webView);
        			MnwViewUnity.this._webView.destroy();
        			MnwViewUnity.this._webView = null;
            	}
        	}
        });
        
    }
    

    public void SetViewScale(final float scale)
    {
        // 広告ビューのサイズを変更する
        
        final Activity a = UnityPlayer.currentActivity;
        a.runOnUiThread(new Runnable(){
        	@Override public void run()
        	{
        		MnwViewUnity.this.setViewScale(scale);
        	}
        });
    }
    
    

    public void SetPosition(final int x, final int y)
    {
        // 広告ビューの位置を変更する
    	
        final Activity a = UnityPlayer.currentActivity;
        a.runOnUiThread(new Runnable(){
        	@Override public void run()
        	{

        		// Layout params are null until Init has attached the view, and in that case the
        		// call does nothing. Margins are offsets from the parent's top-left corner, so
        		// SetPosition(10, 20) places the view 10 right and 20 down.
        		FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) MnwViewUnity.this.getLayoutParams();        		
        		if (param != null)
        		{
        			param.gravity = Gravity.TOP | Gravity.LEFT;
        			param.setMargins(x, y, 0, 0);
        			MnwViewUnity.this.setLayoutParams(param);
        		}
        	}
        });
    }


    public void SetVisibility(final boolean visibility)
    {
    	// 広告ビューの表示/非表示を切り替える
    	
        final Activity a = UnityPlayer.currentActivity;
        a.runOnUiThread(new Runnable(){
        	@Override public void run()
        	{
        		// Delegates to the inherited boolean setVisibility overload.
        		MnwViewUnity.this.setVisibility(visibility);
        	}
        });
        
    }
}
