/*
 * Plain holder for one list item's display state: text fields, an image and boxed Boolean flags,
 * all public and mutable.
 */
package com.calnoza.lringoplus;

import android.graphics.Bitmap;

public class ItemRecord {
	public Boolean enabled;
	public Boolean selected;
	public Boolean checked;
	public String title;
	public String subtitle;
	public String url;
	public Bitmap image;
	public String label;
	public String description;
	public Boolean visible;
	public Boolean pinned;
	public String footer;
	public Boolean loading;
	public String badge;
	public Boolean featured;

    /**
     * Copies each argument into the field of the same name without checks, so null text and null
     * flags stay null and must be handled by readers.
     */
    public ItemRecord(Boolean enabled, Boolean selected, Boolean checked, String title, 
					  String subtitle, String url, Bitmap image, String label, 
					  String description, Boolean visible, Boolean pinned, 
					  String footer, Boolean loading, String badge, Boolean featured ) {
        this.enabled = enabled;
        this.selected = selected;		
		this.image = image;
		this.title = title;
		this.subtitle = subtitle;		
		this.url = url;
		this.checked = checked;
		this.label = label;
		this.description = description;
		this.visible = visible;
		this.pinned = pinned;
		this.footer = footer;
		this.loading = loading;
		this.badge = badge;
		this.featured = featured;
    }
}
