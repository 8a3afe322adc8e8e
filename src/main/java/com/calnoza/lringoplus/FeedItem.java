package com.calnoza.lringoplus;

import android.graphics.Bitmap;

/**
 * One news-feed post as the feed lists and the profile's post list hold it. The feed files read it
 * under two sets of names, so the fields that both read stand under each name: keyId and
 * feedKeyId hold the post's "ID" (feedId is its "FeedID"), link, title and thumbUrl its caption or
 * thumbnail address, message and feedMessage its text, key, language and feedLang its language.
 * hasCaption and hasTitle tell that it has a caption or link; hasLink, which the news feed sets
 * with link when it shows the text translated, starts false.
 */
public class FeedItem {
	public String feedType, userId, userName, message, feedMessage, feedWhen, link, title, thumbUrl;
	public String feedSec, keyId, feedKeyId, commentCount, feedId, key, language, feedLang;
	public String likeCount, unlikeCount, activated, videoId, statusText, isPublic = "true";
	public Boolean hasAvatar, hasImage, hasCaption, hasTitle, liked, unliked, hasVideo, playable;
	public Boolean hasUpdatedStatus = false, likeDisabled = false, deleted = false, reported = false, hasLink = false;
	public Bitmap avatar, thumbImage;

	public FeedItem(String feedType, Boolean hasAvatar, Bitmap avatar, String userId, String userName,
			String message, String feedWhen, Boolean hasImage, Bitmap thumbImage, Object unused10,
			Boolean hasCaption, String link, String feedSec, String keyId, String commentCount,
			String feedId, String language, Boolean liked, Boolean unliked, String likeCount,
			String unlikeCount, String activated, Boolean hasVideo, String videoId, Object unused25,
			Object unused26) {
		this.feedType = feedType;
		this.hasAvatar = hasAvatar;
		this.avatar = avatar;
		this.userId = userId;
		this.userName = userName;
		this.message = this.feedMessage = message;
		this.feedWhen = feedWhen;
		this.hasImage = hasImage;
		this.thumbImage = thumbImage;
		this.hasCaption = this.hasTitle = hasCaption;
		this.link = this.title = this.thumbUrl = link;
		this.feedSec = feedSec;
		this.keyId = this.feedKeyId = keyId;
		this.commentCount = commentCount;
		this.feedId = feedId;
		this.key = this.language = this.feedLang = language;
		this.liked = liked;
		this.unliked = unliked;
		this.likeCount = likeCount;
		this.unlikeCount = unlikeCount;
		this.activated = activated;
		this.hasVideo = this.playable = hasVideo;
		this.videoId = videoId;
	}
}
