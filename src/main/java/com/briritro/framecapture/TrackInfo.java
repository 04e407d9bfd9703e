/*
 * A plain data holder for one track, with common, video, audio and metadata fields.
 */
package com.briritro.framecapture;

/**
 * Container for audio/video/text/meta track information
 */
public class TrackInfo {
	/**
	 * Type holds one of these codes or TYPE_META.
	 */
	public static final int TYPE_AUDIO = 0;
	public static final int TYPE_VIDEO = 1;
	public static final int TYPE_TEXT = 2;
	public static final int TYPE_UNKNOWN = -1;

	// All track types
	public int Id;
	public int Type;
	public String Codec;
	public long Length;

	// Video tracks
	public float Framerate;
	public int Width;
	public int Height;

	// Audio tracks
	public int Channels;
	public int Samplerate;
	
	/**
	 * The string fields from here on hold descriptive metadata.
	 */
	public static final int TYPE_META = 3;
	public String Title;
	public String Album;
	public String Genre;
	public String Language;
	public String Artist;
	public String Date;
	public String ArtworkURL;
}
