/*
 * Stand-in for the YouTube player's playback quality names.
 */
package playeroptions;

public enum PlaybackQuality {
	small
}
