package com.calnoza.lringoplus;

import android.graphics.Bitmap;

/**
 * One alert of the alerts list: who caused it, its sentence, time and type, and the ids that
 * mark it read.
 */
public class AlertItem {
	public Boolean hasAvatar;
	public Bitmap avatar;
	public String userId, name, message, time, alertSec, id, alertId, type;

	public AlertItem(Boolean hasAvatar, Bitmap avatar, String userId, String name, String message, String time,
			String alertSec, String id, String alertId, String language, String type) {
		this.hasAvatar = hasAvatar;
		this.avatar = avatar;
		this.userId = userId;
		this.name = name;
		this.message = message;
		this.time = time;
		this.alertSec = alertSec;
		this.id = id;
		this.alertId = alertId;
		this.type = type;
	}
}
