/*
 * Wraps the YouTube Data API client to run video searches and map each result to a VideoItem. The
 * constructor builds the client with a request initializer that adds package and
 * signing-certificate SHA-1 headers to each request. It then prepares one reusable search request
 * limited to videos and a few snippet fields. searchVideos sets the query, order and result cap on
 * that shared request before each execute, so calls on one instance share that state.
 */
package com.calnoza.lringoplus;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;

import com.google.common.io.BaseEncoding;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class YouTubeSearchClient {
    private YouTube youTube;
    private YouTube.Search.List searchRequest;

    public YouTubeSearchClient(Context context, String apiKey, GoogleAccountCredential credential) {
        // The root URL can be overridden by a system property; without it, the library's default
        // root URL is used.
        youTube = new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(),
                new HttpRequestInitializer() {
                    @Override
                    public void initialize(HttpRequest request) {
                        // Runs for each outgoing request, so the certificate hash is computed
                        // again every time.
                        String packageName = context.getPackageName();
                        String sha1 = getCertSha1(packageName, context);

                        // The package header is a fixed literal; packageName from the context is
                        // used only for the certificate lookup.
                        request.getHeaders().set("X-Android-Package", "com.calnoza.lringoplus");
                        // sha1 is null when the lookup fails.
                        request.getHeaders().set("X-Android-Cert", sha1);
                    }
                }).setApplicationName("Calnoza")
                .setRootUrl(System.getProperty("calnoza.youtubeUrl", YouTube.DEFAULT_ROOT_URL)).build();

        try {
            searchRequest = youTube.search().list(Arrays.asList("snippet"));
            searchRequest.setKey(apiKey);
            searchRequest.setPart(Arrays.asList("snippet"));
            searchRequest.setType(Arrays.asList("video"));
            // A partial-response mask: only the video id, title, description and medium thumbnail
            // URL come back, which are exactly the fields searchVideos reads.
            searchRequest.setFields("items(id/videoId,snippet/title,snippet/description,snippet/thumbnails/medium/url)");
        } catch (IOException e) {
            // the search request stays unset
        }
    }

    // SHA-1 of the package's signing certificate, or null
    private String getCertSha1(String packageName, Context context) {
        try {
            // From API 28 on, the certificates come from SigningInfo's APK content signers, and
            // only the first one is hashed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo signingInfo = packageInfo.signingInfo;
                Signature[] signatures = signingInfo.getApkContentsSigners();
                if (signatures.length > 0) {
                    Signature signature = signatures[0];
                    MessageDigest md = MessageDigest.getInstance("SHA-1");
                    md.update(signature.toByteArray());
                    // Guava's base16 gives upper-case hex, 40 characters for the 20 SHA-1 bytes.
                    return BaseEncoding.base16().encode(md.digest());
                }
            } else {
                // In this branch SDK_INT is below P, so the flag is always GET_SIGNATURES.
                int flags = Build.VERSION.SDK_INT < Build.VERSION_CODES.P ? PackageManager.GET_SIGNATURES : PackageManager.GET_SIGNING_CERTIFICATES;
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, flags);
                Signature[] signatures = packageInfo.signatures;
                if (signatures.length > 0) {
                    Signature signature = signatures[0];
                    MessageDigest md = MessageDigest.getInstance("SHA-1");
                    md.update(signature.toByteArray());
                    return BaseEncoding.base16().encode(md.digest());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached when the package is not found, SHA-1 is unavailable, or there are no signatures.
        return null;
    }

    /**
     * category is passed as the API's result order, and at most 15 results are requested. A failed
     * execute returns null, while a response with no items gives an empty list.
     */
    public List<VideoItem> searchVideos(String query, String category) {
        searchRequest.setQ(query);
        searchRequest.setOrder(category);
        searchRequest.setMaxResults(15L);

        try {
            SearchListResponse response = searchRequest.execute();
            List<SearchResult> results = response.getItems();
            List<VideoItem> list = new ArrayList<>();
            for (SearchResult result : results) {
                VideoItem item = new VideoItem();
                item.setTitle(result.getSnippet().getTitle());
                item.setDescription(result.getSnippet().getDescription());
                // The medium size is the only thumbnail requested in the field mask.
                item.setThumbnailUrl(result.getSnippet().getThumbnails().getMedium().getUrl());
                item.setVideoId(result.getId().getVideoId());
                list.add(item);
            }
            return list;
        } catch (IOException e) {
            return null;
        }
    }



}
