/*
 * Holds the title, description, thumbnail URL and video id of one search result, filled in field
 * by field through setters by the search client.
 */
package com.calnoza.lringoplus;

public class VideoItem {
        /**
         * All four fields stay null until set; searchVideos sets every one of them for each result
         * it maps.
         */
        private String title, description, thumbnailUrl, videoId;

        public String getVideoId() {
            return videoId;
        }

        public String getThumbnailUrl() {
            return thumbnailUrl;
        }

        public String getTitle() {
            return title;
        }

        public void setDescription(String description) {

            this.description = description;
        }

        public void setVideoId(String id) {
            this.videoId = id;
        }

        public void setThumbnailUrl(String thumbnailUrl) {
            this.thumbnailUrl = thumbnailUrl;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
