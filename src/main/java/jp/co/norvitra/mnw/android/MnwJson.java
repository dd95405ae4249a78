/*
 * Turns JSON response text into small read-only wrappers, one per response kind: endpoint hosts
 * and news settings, the assigned id, ad size, and page-view news. Each static factory makes a
 * throwaway outer instance so that the inner wrapper can reach the shared lookup helpers through
 * it, and the helpers hold no state. Constructors throw JSONException when the text is not a JSON
 * object. Accessors fall back to 0, an empty string or null when a key is absent.
 */
package jp.co.norvitra.mnw.android;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MnwJson
{
    // JSONを解析して各項目を取得するクラス
    
    public static DefJson getDefJson(String data) throws JSONException
    {
        MnwJson base = new MnwJson();
        return base.new DefJson(data);
    }
    
    public static InitJson getInitJson(String data) throws JSONException
    {
        MnwJson base = new MnwJson();
        return base.new InitJson(data);
    }
    
    public static AdJson getAdJson(String data) throws JSONException
    {
        MnwJson base = new MnwJson();
        return base.new AdJson(data);
    }
    
    public static PvJson getPvJson(String data) throws JSONException
    {
        MnwJson base = new MnwJson();
        return base.new PvJson(data);
    }
    
    

    /**
     * Reads the value as text and parses it as a decimal int, so "320" gives 320; an absent key
     * gives 0, which callers cannot tell apart from a real zero.
     */
    private int getInteger(JSONObject jsonObject, String name)
    {
        try
        {
            if (jsonObject.has(name))
            {
                return Integer.parseInt(jsonObject.getString(name));
            }
        }
        catch (JSONException ex)
        {
        }
        
        return 0;
    }
    
    /**
     * An absent key gives the empty string, so callers treat "" as not set.
     */
    private String getString(JSONObject jsonObject, String name)
    {
        try
        {
            if (jsonObject.has(name))
            {
                return jsonObject.getString(name);
            }
        }
        catch (JSONException ex)
        {
        }
        
        return "";
    }
    
    /**
     * Copies each element of the named array as a string; an absent key, or a JSONException on any
     * element, discards the partial list and yields null.
     */
    private ArrayList<String> getArray(JSONObject jsonObject, String name)
    {
        try
        {
            if (jsonObject.has(name))
            {
                JSONArray jsonList = jsonObject.getJSONArray(name);
                
                ArrayList<String> list = new ArrayList<String>();    
                for (int i = 0; i < jsonList.length(); ++i)
                {
                    list.add(jsonList.getString(i));
                }
                
                return list;
            }
        }
        catch (JSONException ex)
        {
        }
        
        return null;
        
    }
    

    
    
    
    // DEFエンドポイントから取得できるデータを解析するためのクラス
    final class DefJson
    {
        private JSONObject _jsonObject;
        private JSONObject _news;

        private DefJson(String json) throws JSONException
        {
            _jsonObject = new JSONObject(json);
            // Unlike the lookups below, "news" is required: if it is absent or not an object, the
            // constructor throws and getDefJson fails.
            _news = _jsonObject.getJSONObject("news");
        }
        
        public String getStaticHost()
        {
            return MnwJson.this.getString(_jsonObject, "staticserver");
        }

        public String getJsHost()
        {
            return MnwJson.this.getString(_jsonObject, "jsserver");
        }
        
        public String getServletHost()
        {
            return MnwJson.this.getString(_jsonObject, "adserver");
        }

        public String getAdViewURL()
        {
            return MnwJson.this.getString(_jsonObject, "adviewurl");
        }
        
        /**
         * The three news getters read from the nested news object, not from the top level.
         */
        public String getNewsUrl()
        {
            return MnwJson.this.getString(_news, "url");
        }

        public int getNewsWMargin()
        {
            return MnwJson.this.getInteger(_news, "wmargin");
        }
        
        public int getNewsHMargin()
        {
            return MnwJson.this.getInteger(_news, "hmargin");
        }
    }

    final class InitJson
    {
        private JSONObject _jsonObject;

        private InitJson(String json) throws JSONException
        {
            _jsonObject = new JSONObject(json);
        }
        
        public String getMnwId()
        {
            return MnwJson.this.getString(_jsonObject, "mnwid");
        }
    }


    final class AdJson
    {
        private JSONObject _jsonObject;

        private AdJson(String json) throws JSONException
        {
            _jsonObject = new JSONObject(json);
        }
        
        public int getWidth()
        {
            return MnwJson.this.getInteger(_jsonObject, "width");
        }
        
        public int getHeight()
        {
            return MnwJson.this.getInteger(_jsonObject, "height");
        }
    }


    final class PvJson
    {
        private JSONObject _jsonObject;
        
        private PvJson(String json) throws JSONException
        {
            _jsonObject = new JSONObject(json);   
        }
        
        public String getNews()
        {
            ArrayList<String> list = MnwJson.this.getArray(_jsonObject, "news");
            // Only the first entry of the news array is used; a missing or empty array gives an
            // empty string.
            return ((list != null) && (list.size() != 0) ? list.get(0) : "");
        }
    }

}
