/*
 * Holds one chat entry's values in public fields copied from the constructor, with title starting
 * empty and deleted false.
 */
package com.calnoza.lringoplus;

import android.graphics.Bitmap;

public class ChatItem {
    public Boolean flagged;
    public String badge;
    public String imageUrl;
    public String imageSecret;
    public String lang;
    public String message;
    public Boolean deleted;
    public String title;
    public Bitmap thumbnail;
    public String userId;
    public String userName;
    public String messageId;

    public ChatItem(Boolean flag, Bitmap thumb, String id, String name,
                   String msg, String url, String msgId, String language,
                   Integer count, String secret) {
        title = "";
        deleted = false;

        flagged = flag;
        thumbnail = thumb;
        userId = id;
        userName = name;
        message = msg;
        imageUrl = url;
        messageId = msgId;
        lang = language;
        // The Integer count becomes its decimal text: 3 gives "3", and a null count gives "null".
        badge = String.valueOf(count);
        imageSecret = secret;
    }
}
