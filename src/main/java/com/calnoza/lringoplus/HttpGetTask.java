/*
 * Performs one HTTP GET on a background thread with Apache HttpClient and hands the response body
 * to a ResultCallback on the main thread. execute passes the URL as the first argument.
 * doInBackground converts it to a string and calls fetch, and onPostExecute forwards the returned
 * string through deliverResult. One extra header, whose name and value come from the constructor,
 * is sent with each request.
 */
package com.calnoza.lringoplus;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HttpGetTask extends AsyncTask {
    private ResultCallback callback;
    private String headerName;
    private String headerValue;

    public HttpGetTask(ResultCallback callback, String headerName, String headerValue) {
        this.headerName = headerName;
        this.headerValue = headerValue;
        this.callback = callback;
    }

    /**
     * Only the first URL is used. Response lines are joined without their line breaks, so a body
     * of "a\nb" comes back as "ab". Any exception aborts the request and yields the literal string
     * "error" instead.
     */
    protected String fetch(String... urls) {
        String url = urls[0];
        String result = "";

        HttpClient httpClient = new DefaultHttpClient();
        HttpParams httpParams = new BasicHttpParams();
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
        HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
        // Both the connect and read timeouts are 20000 ms, that is 20 seconds each.
        HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
        HttpConnectionParams.setSoTimeout(httpParams, 20000);
        HttpGet httpGet = new HttpGet(url);
        httpGet.setHeader(headerName, headerValue);
        httpGet.setHeader("User-Agent", "sampleapp_android");
        httpGet.setParams(httpParams);

        HttpResponse httpResponse = null;
        try {
            httpResponse = httpClient.execute(httpGet);
            HttpEntity entity = httpResponse.getEntity();
            InputStream is = entity.getContent();
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = in.readLine()) != null) {
                result += line;
            }
        } catch (Exception e) {
            httpGet.abort();
            result = "error";
        }

        return result;
    }

    protected void deliverResult(String result) {
        callback.onResult(result);
    }

    @Override
    protected Object doInBackground(Object[] args) {
        // String.valueOf turns a null argument into the text "null" rather than throwing.
        return fetch(String.valueOf(args[0]));
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((String) result);
    }
}
