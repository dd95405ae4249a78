/*
 * Forwards each callback to Unity by sending its string to the named GameObject's
 * CallFromNative_Log or CallFromNative_OpenedUrlScheme method.
 */
package jp.co.norvitra.mnw.android;

import com.unity3d.player.UnityPlayer;

class WebViewUnityCallbackInterface extends MnwWevViewCallbackInterface
{
	
	/**
	 * Target of every UnitySendMessage, set once in the constructor.
	 */
	private String mGameObject;

    /**
     * コンストラクタ
     */
    public WebViewUnityCallbackInterface(String gameObject)
    {
        mGameObject = gameObject;
    }

    @Override
    public void log(String message)
    {
        UnityPlayer.UnitySendMessage(mGameObject, "CallFromNative_Log", message);
    }

    @Override
    public void openedUrlScheme(String url)
    {
        UnityPlayer.UnitySendMessage(mGameObject, "CallFromNative_OpenedUrlScheme", url);
    }

}
