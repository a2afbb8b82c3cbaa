package com.dalvito.simonandgarfunkel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a Playlist. Passed between the screen and the services as a Parcelable.
 */
public class AudioItem implements Parcelable {

	public enum TrackType {
		ASSET, FILE, WEB_LINK, LIVE_STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/** The track type arrays hold the lower-case names ("asset", "web_link", ...). */
		public static TrackType fromString(String name) {
			// Trims and upper-cases in Locale.US, so " web_link " gives WEB_LINK whatever the
			// device locale. An unknown name throws IllegalArgumentException, and a null name
			// throws NullPointerException.
			return TrackType.valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	public String title, artist, album, year, uri, description;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. A change to one of the two
	 * must be made to both.
	 */
	protected AudioItem(Parcel in) {
		title = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		uri = in.readString();
		description = in.readString();
		String type_name = in.readString();
		// The type travels by its enum name. A null written by writeToParcel comes back as null.
		type = type_name != null ? TrackType.valueOf(type_name) : null;
	}

	public static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.ASSET);
	}

	/** The last path segment of a uri or asset name ("" when the uri ends with '/'). */
	public static String getFileName(String uri) {
		// "audio/intro.mp3" gives "intro.mp3". A uri with no '/' comes back whole, because
		// lastIndexOf returns -1.
		return uri.substring(uri.lastIndexOf('/') + 1);
	}

	/** Whether both name the same track: the same uri of the same type (or both are null). */
	public static boolean same(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			return a == b;
		}
		// Title, artist and description play no part, so edited metadata still counts as the same
		// track.
		return Objects.equals(a.uri, b.uri) && a.type == b.type;
	}

	public boolean isWebLink() {
		if (uri == null) {
			return false;
		}
		String lower = uri.toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** A web link that is not a live stream can be downloaded into the audio cache. */
	public boolean isCacheable() {
		// A null type counts as not live.
		return isWebLink() && (type == null || !type.isLiveStream());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(uri);
		dest.writeString(description);
		dest.writeString(type != null ? type.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
