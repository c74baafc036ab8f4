/*
 * Builds the per-row data behind the music lists. BaseListItem holds song and album fields and
 * derives from them the display text, the pin state and a thumbnail cache key. PlayerAudioInfo
 * adds playback and playlist fields and fills itself from a DlnaAudio record or from a Cursor row.
 * MusicSelectedList carries a selection as ids and query keys. Each parse method sets category
 * first, then copies fields, then calls genThumbHash, because the hash formula depends on category
 * and on fields such as objectId, title and thumbUrl. The two static helpers swap checkbox images
 * for grid rows and for list rows.
 */
package com.galdador.c5music.function.component;

import android.content.Context;
import android.database.Cursor;
import android.widget.ImageView;

import com.galdador.aop.debug.L;
import com.galdador.c5music.R;
import com.galdador.c5music.utility.MusicUtils;
import com.galdador.c5music.utility.TimeFormatter;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cache.data.DlnaAudio;

import java.text.MessageFormat;
import java.util.ArrayList;

public class FragItemObj {
	private static final String TAG = "FragItemObj";

	/**
	 * Grid-style selection mark: a checked item shows the focus overlay, while an unchecked one is
	 * cleared to transparent instead of showing an "off" icon.
	 */
	public static void changeCheckBoxRes( ImageView imgCheckBox, boolean checked )
	{
		if( checked )
		{
			imgCheckBox.setImageResource( R.drawable.ic_music_albumview_focus );
		}
		else
		{
			imgCheckBox.setImageResource( android.R.color.transparent );
		}
	}

	/**
	 * List-style checkbox: unlike changeCheckBoxRes, both states show a visible drawable.
	 */
	public static void changeListCheckBoxRes( ImageView imgCheckBox, boolean checked )
	{
		if( checked )
		{
			imgCheckBox.setImageResource( R.drawable.btn_check_on );
		}
		else
		{
			imgCheckBox.setImageResource( R.drawable.btn_check_off );
		}
	}

	/**
	 * checked, id, objectId, status, thumbUrl, url and source are inherited from ImageDLItem; the
	 * parse methods fill them together with the display fields declared here.
	 */
	public static class BaseListItem extends ImageDLItem
	{
		public String absolutePath;

		public String albumArtistName;

		public String albumCountText;

		public int albumCount;

		public String albumName;

		public String artistName;

		public String composer;

		public String discNumber;

		public String displayName;

		public long duration;

		public String durationText;

		public String genreName;

		public boolean pined;

		public String playToUrl;

		public long size;

		public String songCountText;
		
		public int songCount;

		public String subtitle;

		public String thumbHash;

		public String title;

		public int trackNumber;

		public String year;

		/**
		 * -1000 matches no case in genThumbHash, so an item whose category is never set falls to
		 * the default branch and hashes its thumbUrl.
		 */
		public int category = -1000;

		// number of pinned songs
		public int pinnedCount = 0;

		// number of uploaded songs.
		public int uploadCount = 0;
		
		/**
		 * Formats the localized number_of_song pattern with MessageFormat, which groups large
		 * numbers by locale, e.g. 1234 is rendered as 1,234 in English.
		 */
		public void calcSongsCount( Context context, int songCount)
		{
			String fmt = context.getResources().getString( R.string.number_of_song );
			this.songCountText = MessageFormat.format( fmt, songCount );
			this.songCount = songCount;
		}

		@Override
		public void changeCheckStatus()
		{
			this.checked = !this.checked;
		}

		/**
		 * Compares the current check mark with the pin state loaded with the item, e.g. pined true
		 * and checked false reports a change, so a freshly loaded item reports a change unless
		 * checked was set to match pined.
		 */
		public boolean isStatusChanged()
		{
			return checked != pined;
		}

		/**
		 * Picks the thumbnail cache key by category: some categories use objectId as is, others
		 * the MD5 of an id appended to the title as plain strings, e.g. id 42 and title "Song"
		 * hash "42Song", so the same id with a different title gets a different key.
		 */
		public void genThumbHash()
		{
			switch( category )
			{
				case 0:
					this.thumbHash = Sys.md5( ( this.id + this.title ).getBytes() );
					break;

				case 1:
					this.thumbHash = this.objectId;
					break;

				case 2:
					this.thumbHash = Sys.md5( ( this.objectId + this.title ).getBytes() );
					break;

				case 3:
					this.thumbHash = Sys.md5( ( this.objectId + this.title ).getBytes() );
					break;

				case 4:
				case 6:
				case 7:
				case 8:
					this.thumbHash = this.objectId;
					break;

				// Only PlayerAudioInfo has idInPlaylistDB; any other instance logs a warning and
				// falls back to objectId.
				case 5:
					if( this instanceof PlayerAudioInfo )
					{
						thumbHash = Sys.md5( ( ( (PlayerAudioInfo)this ).idInPlaylistDB + this.objectId )
								.getBytes() );
					}
					else
					{
						L.w( TAG,
								"category is ADAPTER_PLAYLISTCONTENT, but its instance is not PlayerAudioInfo" );
						thumbHash = this.objectId;
					}
					break;
					
				// A null or empty thumbUrl gives an empty key; otherwise the key is the MD5 of the
				// cloud key parsed from the URL.
				default:
					if( null == this.thumbUrl || "".equals( this.thumbUrl ) )
					{
						this.thumbHash = "";
					}
					else
					{
						this.thumbHash = Sys.md5( Sys.parseCloudKeyFromUrl( this.thumbUrl ) );
					}
					break;
			}
		}

		public boolean hasUploadItem() 
		{
			return uploadCount > 0;
		}
		 
		/**
		 * An item with zero songs is never upload-only, even when uploadCount is also 0; e.g. 5 of
		 * 5 uploaded gives true, 4 of 5 gives false.
		 */
		public boolean isUploadOnly()
		{
			return ( songCount != 0 && uploadCount == songCount );
		}
		
		/**
		 * A null, empty or whitespace-only title is displayed as the literal "Others", not as a
		 * localized string.
		 */
		public void updateDisplayName()
		{
			if( this.title != null && this.title.trim().length() > 0 )
			{
				this.displayName = title;
			}
			else
			{
				this.displayName = "Others";
			}
		}
		
		/**
		 * Any status other than 33 counts as pinned.
		 */
		public void updatePined()
		{
			this.pined = ( status != 33 );
		}
	}

	public static class DlnaContentItem extends PlayerAudioInfo
	{
		public String format;

		public boolean isContainer;
	}

	/**
	 * ITEM_TYPE_* values tell a song row, a title row and a fake row apart; type starts as a song
	 * row.
	 */
	public static class PlayerAudioInfo extends BaseListItem
	{
		// Constant
		public static final int ITEM_TYPE_FAKE = 2;

		public static final int ITEM_TYPE_SONG = 0;

		public static final int ITEM_TYPE_TITLE = 1;

		public String albumId;

		public String deviceId;

		public long idInPlaylistDB;

		public int posInList;

		public String protocolName;

		public int type = ITEM_TYPE_SONG;

		/**
		 * -1 means no playlist database id is set.
		 */
		public long playlistDbId = -1;

		/**
		 * Builds a new instance field by field instead of calling Object.clone, so only the fields
		 * listed here carry over; category, the count fields and the DlnaContentItem fields are
		 * not copied, and a DlnaContentItem clones to a plain PlayerAudioInfo.
		 */
		@Override
		public PlayerAudioInfo clone()
		{
			PlayerAudioInfo ret = new PlayerAudioInfo();

			ret.absolutePath = this.absolutePath;
			ret.albumId = this.albumId;
			ret.albumName = this.albumName;
			ret.artistName = this.artistName;
			ret.albumArtistName = this.albumArtistName;
			ret.duration = this.duration;
			ret.genreName = this.genreName;
			ret.checked = this.checked;
			ret.collectionId = this.collectionId;
			ret.deviceId = this.deviceId;
			ret.direction = this.direction;
			ret.durationText = this.durationText;
			ret.id = this.id;
			ret.localCopyPath = this.localCopyPath;
			ret.localOriginalPath = this.localOriginalPath;
			ret.mimeType = this.mimeType;
			ret.objectId = this.objectId;
			ret.pined = this.pined;
			ret.playlistDbId = this.playlistDbId;
			ret.playToUrl = this.playToUrl;
			ret.protocolName = this.protocolName;
			ret.size = this.size;
			ret.source = this.source;
			ret.status = this.status;
			ret.subtitle = this.subtitle;
			ret.thumbHash = this.thumbHash;
			ret.thumbUrl = this.thumbUrl;
			ret.title = this.title;
			ret.trackNumber = this.trackNumber;
			ret.type = this.type;
			ret.url = this.url;
			ret.composer = this.composer;
			ret.discNumber = this.discNumber;
			ret.year = this.year;
			ret.idInPlaylistDB = this.idInPlaylistDB;
			ret.posInList = this.posInList;
			ret.localId = this.localId;

			return ret;
		}

		/**
		 * For category 5 the key is the MD5 of idInPlaylistDB followed by title, so two rows for
		 * the same song in one playlist get different keys; it takes precedence over the base
		 * branch for 5, which mixes in objectId instead.
		 */
		@Override
		public void genThumbHash()
		{
			if( 5 == this.category )
			{
				thumbHash = Sys.md5( ( idInPlaylistDB + this.title ).getBytes() );
			}
			else
			{
				super.genThumbHash();
			}
		}

		/**
		 * Database-backed DLNA variant: objectId comes from the numeric db id, and source is set
		 * to 4 with no device or account filtering.
		 */
		public boolean parseFromDlnaAudio( DlnaAudio audio )
		{
			this.category = 4;
			this.objectId = String.valueOf( audio.getDbId() );

			if( null == this.objectId )
			{
				L.w( TAG, "Skip the invalid item, objectId is null." );
				return false;
			}

			this.deviceId = audio.getDeviceUuid();

			this.source = 4;
			this.protocolName = audio.getProtocolName();

			parseFromDlnaAudioCommon( audio );
			genThumbHash();
			return true;
		}

		/**
		 * Shared copy step for both DLNA parsers; the nullable album, artist, album artist, year,
		 * composer and disc fields become "", and a track number that does not parse becomes 0.
		 */
		private void parseFromDlnaAudioCommon( DlnaAudio audio )
		{
			idInPlaylistDB = audio.getDbId();

			title = audio.getTitle();
			albumName = Sys.preventNullString( audio.getAlbum(), "" );
			artistName = Sys.preventNullString( audio.getArtist(), "" );

			albumArtistName = Sys.preventNullString( audio.getAlbumArtist(), "" );
			year = Sys.preventNullString( audio.getYear(), "" );
			composer = Sys.preventNullString( audio.getComposer(), "" );
			discNumber = Sys.preventNullString( audio.getDiscNumber(), "" );

			trackNumber = Sys.strToIntDef( audio.getTrackNo(), 0 );
			// DlnaAudio gives seconds, e.g. 215 becomes 215000 ms before durationText is
			// formatted.
			duration = audio.getDuration() * 1000L; // Second -> millisecond.
			durationText = TimeFormatter.makeShortTimeString( duration );
			url = audio.getUrl();
			size = audio.getFileSize();
			absolutePath = audio.getLocation();
			thumbUrl = audio.getAlbumUrl();
			genreName = audio.getGenre();
		}

		/**
		 * Returns false, leaving the object partly filled, when the GUID is null, when the device
		 * matches neither id, or when the source conflicts with the account state.
		 */
		public boolean parseFromDlnaAudio( DlnaAudio audio, String cloudDeviceId,
											String localDeviceId, boolean hasAccount )
		{
			this.category = 5;
			this.objectId = audio.getGUID();

			if( null == this.objectId )
			{
				L.w( TAG, "Skip the invalid item, objectId is null." );
				return false;
			}

			this.deviceId = audio.getDeviceUuid();
			// Matching ignores case; cloudDeviceId may be null, but localDeviceId must be non-null
			// here.
			if( !( cloudDeviceId != null && cloudDeviceId.equalsIgnoreCase( this.deviceId ) )
					&& !localDeviceId.equalsIgnoreCase( this.deviceId ) )
			{
				// Only add the item whose deviceId == cloudDeviceId or localDeviceId
				L.w( TAG, "Skip the item whose deviceId is not matched to current DeviceId" );
				return false;
			}

			this.source = audio.getSource();

			// Force set the item is Cloud song item if item's deviceId is cloudDeviceId
			if( cloudDeviceId != null && cloudDeviceId.equalsIgnoreCase( this.deviceId ) )
			{
				this.source = 2;
			}

			// With an account, source 1 items are dropped; without one, source 2 items are
			// dropped, including those forced to 2 just above, so that override has to run before
			// this check.
			if( hasAccount )
			{
				if( this.source == 1 )
				{
					return false;
				}
			}
			else
			{
				if( this.source == 2 )
				{
					return false;
				}
			}

			parseFromDlnaAudioCommon( audio );
			genThumbHash();
			return true;
		}

		/**
		 * Each required column is looked up with getColumnIndexOrThrow, so a cursor missing any of
		 * them throws IllegalArgumentException; direction and status are read only for source 2
		 * rows, and only if present.
		 */
		public boolean parseFromRecentlyCursor( Cursor cursor )
		{
			this.category = 5;

			idInPlaylistDB = cursor.getLong( cursor.getColumnIndexOrThrow( "_id" ) );
			objectId = cursor.getString( cursor.getColumnIndexOrThrow( "_object_id" ) );

			if( null == objectId )
			{
				L.w( TAG, "Skip the invalid item, it should be a MediaStore error." );
				return false;
			}

			int columnIndex;
			url = cursor.getString( cursor.getColumnIndexOrThrow( "_data" ) );

			size = cursor.getLong( cursor.getColumnIndexOrThrow( "_size" ) );

			title = cursor.getString( cursor.getColumnIndexOrThrow( "_title" ) );

			duration = cursor.getLong( cursor.getColumnIndexOrThrow( "_duration" ) );
			durationText = TimeFormatter.makeShortTimeString( duration );

			albumName = Sys.preventNullString( cursor.getString( cursor.getColumnIndexOrThrow( "_album" ) ),
					"" );

			thumbUrl = cursor.getString( cursor.getColumnIndexOrThrow( "_album_art" ) );
			// Runs right after thumbUrl is set; with category 5 the override hashes idInPlaylistDB
			// and title, both of which are already read above.
			genThumbHash();

			albumArtistName = Sys.preventNullString( cursor.getString( cursor.getColumnIndexOrThrow( "_album_artist" ) ),
					"" );
			artistName = Sys.preventNullString( cursor.getString( cursor.getColumnIndexOrThrow( "_artist" ) ),
					"" );

			genreName = cursor.getString( cursor.getColumnIndexOrThrow( "_genre" ) );

			trackNumber = cursor.getInt( cursor.getColumnIndexOrThrow( "_track" ) );

			source = cursor.getInt( cursor.getColumnIndexOrThrow( "_media_source" ) );

			deviceId = cursor.getString( cursor.getColumnIndexOrThrow( "_device_id" ) );

			absolutePath = cursor.getString( cursor.getColumnIndexOrThrow( "_absolute_path" ) );

			albumId = cursor.getString( cursor.getColumnIndexOrThrow( "_album_id" ) );

			year = cursor.getString( cursor.getColumnIndexOrThrow( "_year" ) );

			composer = cursor.getString( cursor.getColumnIndexOrThrow( "_composer" ) );
			discNumber = cursor.getString( cursor.getColumnIndexOrThrow( "_disc_number" ) );

			// A missing direction or status column is only logged, and the field keeps its earlier
			// value.
			if( source == 2 )
			{
				columnIndex = cursor.getColumnIndex( "direction" );

				if( columnIndex != -1 )
				{
					direction = cursor.getInt( columnIndex );
				}
				else
				{
					L.w( TAG, "column does not contain CloudMediaColumnsBase.DIRECTION." );
				}

				columnIndex = cursor.getColumnIndex( "status" );

				if( columnIndex != -1 )
				{
					status = cursor.getInt( columnIndex );
				}
				else
				{
					L.w( TAG, "column does not contain CloudMediaColumnsBase.STATUS." );
				}
			}

			// The subtitle is built last because it needs albumName, artistName and durationText.
			subtitle = MusicUtils.createSubtitle( this.category, albumName, artistName,
					durationText, null, null );
			return true;
		}
	}

	/**
	 * A selection of rows given as database ids and query keys; adapter -1000 and playlistDbId -1
	 * act as unset values.
	 */
	public static class MusicSelectedList
	{
		public int adapter = -1000;

		public ArrayList<Long> idList;

		public ArrayList<String> queryKeys;

		public long playlistDbId = -1;

		public int source;

		public MusicSelectedList()
		{
			idList = new ArrayList<Long>();
			queryKeys = new ArrayList<String>();
		}

		/**
		 * Copy constructor: the lists are copied into new ArrayLists, so adding to or removing
		 * from one selection leaves the other unchanged, while the Long and String elements are
		 * shared.
		 */
		public MusicSelectedList( MusicSelectedList musicSelectedList )
		{
			this.adapter = musicSelectedList.adapter;
			this.source = musicSelectedList.source;

			idList = new ArrayList<Long>();
			idList.addAll( musicSelectedList.idList );
			queryKeys = new ArrayList<String>();
			queryKeys.addAll( musicSelectedList.queryKeys );
		
			this.playlistDbId = musicSelectedList.playlistDbId;
		}
	}
}
