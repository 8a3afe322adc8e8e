package com.calnoza.lringoplus;

/**
 * One user card of the Find Friends grid, or one banner of the news feed. The two screens read it
 * under different names for the same values: type and bannerType, birthYear and year, imageFlag
 * and avatarFlag.
 */
public class BannerItem {
	public String type, bannerType, userId, displayName, firstName, language, loginStatus, lastOnline, gcm;
	public String photoCount, friendCount, birthYear, year, gender, country, statusMessage, imageFlag, avatarFlag;
	public String avatar, extraText, streamId, streamUserId, streamName, streamToken, streamType;
	/** No caller gives it; "private" would blur the banner's picture. */
	public String privacy = "";

	/**
	 * A user card. Both screens pass null for the two values after the avatar, which are not kept.
	 */
	public BannerItem(String type, String userId, String displayName, String language, String loginStatus,
			String lastOnline, String gcm, String photoCount, String friendCount, String birthYear, String gender,
			String country, String statusMessage, String imageFlag, String avatar, Object unused1, Object unused2,
			String extraText) {
		this.type = this.bannerType = type;
		this.userId = userId;
		this.displayName = displayName;
		this.language = language;
		this.loginStatus = loginStatus;
		this.lastOnline = lastOnline;
		this.gcm = gcm;
		this.photoCount = photoCount;
		this.friendCount = friendCount;
		this.birthYear = this.year = birthYear;
		this.gender = gender;
		this.country = country;
		this.statusMessage = statusMessage;
		this.imageFlag = this.avatarFlag = imageFlag;
		this.avatar = avatar;
		this.extraText = extraText;
	}

	/**
	 * A news feed banner: a user card with the streaming user's id and the first name after the
	 * user id, and the stream's id, the full name, the stream's token and type at the end.
	 */
	public BannerItem(String bannerType, String userId, String streamUserId, String firstName, String language,
			String loginStatus, String lastOnline, String gcm, String photoCount, String friendCount, String year,
			String gender, String country, String statusMessage, String avatarFlag, String avatar, Object unused1,
			Object unused2, String extraText, String streamId, String displayName, String streamToken,
			String streamType) {
		this(bannerType, userId, displayName, language, loginStatus, lastOnline, gcm, photoCount, friendCount, year,
				gender, country, statusMessage, avatarFlag, avatar, unused1, unused2, extraText);
		this.streamUserId = streamUserId;
		this.firstName = firstName;
		this.streamId = streamId;
		this.streamName = displayName;
		this.streamToken = streamToken;
		this.streamType = streamType;
	}
}
