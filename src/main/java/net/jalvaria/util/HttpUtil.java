/*
 * Runs one blocking HTTP GET or POST per call with Apache HttpClient and returns the response body
 * as a string. Each call builds a fresh client and shuts its connection manager down afterward, so
 * no connection survives between calls. The request object is kept in a field so that cancel,
 * called from another thread, can abort it while execute is blocked. Any status other than 200
 * becomes an IOException carrying the code.
 */
package net.jalvaria.util;

import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpUtil
{
    public static class HttpGetter
    {
        public String get(String urlPath) throws IOException
        {
            Log.i("HttpUtil.HttpGetter.get()", "request: " + urlPath);
            // Stored before executing so cancel can reach this request; each call replaces it, so
            // cancel only ever affects the latest request.
            mHttpGet = new HttpGet(urlPath);
            HttpClient httpClient = new DefaultHttpClient();
            try
            {
                httpClient.getConnectionManager().closeIdleConnections(0, TimeUnit.MICROSECONDS);
                HttpResponse httpResponse = httpClient.execute(mHttpGet);
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                // Only 200 counts as success; for example, a 204 or a 404 reaches this check and
                // throws, and the body is left unread.
                if (statusCode != HttpStatus.SC_OK)
                {
                    throw new IOException("http response: " + statusCode);
                }
                String content = EntityUtils.toString(httpResponse.getEntity());
                Log.i("HttpUtil.HttpGetter.get()", "response: " + content);
                return content;
            }
            finally
            {
                // Runs on success, on error and after an abort alike, releasing the connection
                // opened by this call's client.
                httpClient.getConnectionManager().shutdown();
            }
        }
        
        /**
         * Builds path?name=value& and then drops the last character. {a=1} gives "u?a=1&", trimmed
         * to "u?a=1". An empty map trims "u?" to "u". Argument order follows the map's key
         * iteration. Names and values are URL-encoded as UTF-8.
         */
        public String get(String urlPath, Map<String, String> args) throws IOException
        {
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(urlPath).append('?');
            for (String argName : args.keySet())
            {
                // String.valueOf writes a null value as the text null instead of skipping the
                // argument.
                String argValue = args.get(argName);
                urlBuilder.append(URLEncoder.encode(argName, "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(argValue), "UTF-8")).append('&');
            }
            return get(urlBuilder.substring(0, urlBuilder.length() - 1));
        }
        
        /**
         * Does nothing before the first get; after that it aborts the last request, which makes a
         * get that is still blocked fail.
         */
        public void cancel()
        {
            if (null != mHttpGet)
            {
                mHttpGet.abort();
            }
        }
        
        private HttpGet mHttpGet;
        
    }
    
    public static class HttpPoster
    {
        public String post(String urlPath, String content) throws IOException
        {
            mHttpPost = new HttpPost(urlPath);
            // The body is sent as UTF-8 text; unlike get, the request itself is not logged, only
            // the response.
            mHttpPost.setEntity(new StringEntity(content, "UTF-8"));
            HttpClient httpClient = new DefaultHttpClient();
            try
            {
                httpClient.getConnectionManager().closeIdleConnections(0, TimeUnit.MICROSECONDS);
                HttpResponse httpResponse = httpClient.execute(mHttpPost);
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                if (statusCode != HttpStatus.SC_OK)
                {
                    throw new IOException("http response: " + statusCode);
                }
                String data = EntityUtils.toString(httpResponse.getEntity());
                Log.i("HttpUtil.HttpPoster.post()", "response: " + data);
                return data;
            }
            finally
            {
                httpClient.getConnectionManager().shutdown();
            }
        }
        
        /**
         * Works like HttpGetter.cancel: it does nothing before the first post and otherwise aborts
         * the latest one.
         */
        public void cancel()
        {
            if (null != mHttpPost)
            {
                mHttpPost.abort();
            }
        }
        
        private HttpPost mHttpPost;
        
    }
    
}
