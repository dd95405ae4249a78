/*
 * No-op callback base; subclasses override it to receive opened URL schemes and log lines.
 */
package jp.co.norvitra.mnw.android;

public class MnwWevViewCallbackInterface
{
    public void openedUrlScheme(String urlScheme)
    {
    }
    
    public void log(String str)
    {
    }
}
