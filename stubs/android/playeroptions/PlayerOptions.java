/*
 * Stand-in for the YouTube player's options (its iframe player's parameters), which the player
 * stand-in takes along with the video id.
 */
package playeroptions;

public class PlayerOptions {

	private int controls = 1;
	private int volume = 100;
	private PlaybackQuality playbackQuality;

	public void setControls(int controls) {
		this.controls = controls;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public void setPlaybackQuality(PlaybackQuality playbackQuality) {
		this.playbackQuality = playbackQuality;
	}
}
