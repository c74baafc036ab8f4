/*
 * Runs the music search screen. Each keystroke in the search bar either starts three cloud queries
 * (albums, artists, songs) through a DataFetcher or, in home-share mode, a delayed DLNA search.
 * Parsed rows reach the UI thread as AppHandler messages, land in static per-category lists, and
 * are merged into sAllResultList with a header row per category. The ListAdapter and the listeners
 * read that merged list, so it is shared by display, clicks, pinning and thumbnail downloads.
 * Callers construct the object, then call setListView, setSearchInputBar and setActionBarHandler
 * or setLoadingProgress before any text is typed.
 */
package com.galdador.c5music.function.component;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore.Audio;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.c5music.R;
import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.contextmenu.DetailDialog;
import com.galdador.c5music.contextmenu.QuickContextMenu;
import com.galdador.c5music.contextmenu.SelectPlaylistDialog;
import com.galdador.c5music.fragment.PCloudMusicContentFrag;
import com.galdador.c5music.fragment.PCloudMusicFrag;
import com.galdador.c5music.fragment.tablet.TMusicListFrag;
import com.galdador.c5music.utility.ActionBarHandler;
import com.galdador.c5music.utility.DLNAContainerBrowser;
import com.galdador.c5music.utility.InfoGenerator;
import com.galdador.c5music.utility.MusicUtils;
import com.galdador.c5music.utility.SortTypeCache;
import com.galdador.c5music.utility.TimeFormatter;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.component.downloader.PinManager;
import com.galdador.cloudbaselib.component.fragment.FragComponent;
import com.galdador.cloudbaselib.component.ga.AnalyticsUtil;
import com.galdador.cloudbaselib.component.imgcache.ImageArrayList;
import com.galdador.cloudbaselib.component.imgcache.ImageDLCallback;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.cloudbaselib.component.imgcache.ImageDownloader;
import com.galdador.cloudbaselib.component.uploader.UploadManager;
import com.galdador.cloudbaselib.ui.KbHandleEditText;
import com.galdador.cloudbaselib.ui.QuickActionPopupWindow;
import com.galdador.cloudbaselib.utility.Graphic;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cache.data.DlnaContainer;
import com.galdador.cloudmediacorelib.cache.data.DlnaSearchResult;
import com.galdador.cloudmediacorelib.cache.data.PlayList;
import com.galdador.cloudmediacorelib.service.IDlnaService;
import com.galdador.cloudmediacorelib.ui.DetailDialogBuilder;
import com.galdador.cloudmediacorelib.utility.DLNAContextMenuAct;
import com.galdador.cloudmediacorelib.utility.DLNASearchParam;
import com.galdador.cloudmediacorelib.utility.DataFetcher;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registered as the parser of its own DataFetcher, so query results come back through parseCursor.
 * The four parseData overloads do no work and return false.
 */
public class SearchCore implements DataFetcher.DataParser, DataFetcher.UpdateNotifier{
	
	private static final String TAG = "SearchCore";
	/**
	 * Number of category queries still outstanding. A search sets it to 3 and each
	 * MSG_UPDATE_SEARCH_RESULT takes one off. At zero the loading indicator is hidden and the
	 * empty-result check runs.
	 */
	private int mQueryCount = 0;
	/**
	 * Formatted into the music_%d table name of the artist query. Messages 6300 and 6301 and
	 * isCloudIdChanged compare against it. Long.MAX_VALUE is the default when the shared
	 * preference is absent.
	 */
	private long mCloudPCId = Long.MAX_VALUE;

	//common components
	private MainActivity mFragActivity = null;
	private DataManager mDataManager = null;
	private ImageDownloader mImageDownloader = null;
	/**
	 * Refreshed by every createImageDownloader call. It is passed to each ImageDLCallback and to
	 * ImageDLCallback.setToken when a new keyword is searched.
	 */
	private long mTimeToken = 0;//means launch time
	private LayoutInflater mInflater = null;
	private ListView mListView = null;
	private ListAdapter mListAdapter = null;
	private KbHandleEditText mSearchInputBar = null;
	private ImageView mSearchCloseBtn = null;
	private DataFetcher mDataFetcher = null;
	private PinManager mPinManager = null;
	/**
	 * Passed to PCloudMusicFrag.updateListItemView for every row. It is replaced by message 6200
	 * (from getCloudState) or by setIoacState, and a redraw follows.
	 */
	private int mIoacState = 2;
	/**
	 * Current text of the search bar. parseCursor drops any cursor whose key suffix no longer
	 * equals this value, so results of an older keyword are never shown.
	 */
	private String mKeyWord = null;
	/**
	 * Keyword of the last cloud search that found nothing. startSearch skips any keyword that
	 * begins with it: if "xyz" was empty, "xyzq" is not queried, but "xy" is.
	 */
	private String mNoResultKeyWord = null;
	private UploadManager mUploadManager = null;
	private ActionBarHandler mActionBarHandler = null;
	private boolean mIsTablet = false;
	/**
	 * Set by a long-click. The context menu, the playlist dialog and saveDlnaContents all act on
	 * this item.
	 */
	private FragItemObj.PlayerAudioInfo mCurrentSelectedItem = null;
	/**
	 * 130 after scrolling toward later rows and 33 after scrolling toward earlier ones.
	 * ensureDLVisibleItem uses it to choose which side of the screen to prefetch.
	 */
	private int mScrollDirection = 130;
	/**
	 * Fixed at construction from whether DLNASearchParam.DEVICE_ID is set. It selects DLNA search
	 * over cloud search everywhere.
	 */
	private boolean mIsHomeShare = false;
	
	private ImageView mLoadingProgress;
	
	private QuickContextMenu mContextMenu;
	private SelectPlaylistDialog mSelectPlaylistDialog;
	private Dialog mProgressDialog;
	
	//dlna components
	private IDlnaService mDlnaService;
	private DLNAContainerBrowser mDLNAContainerBrowser;
	private DLNAContextMenuAct mDLNAContextMenuAct;
	/**
	 * Derived from the clock when the search text is emptied. Message 4007 starts a browse only
	 * when its arg1 is greater than this token.
	 */
	private int mDlnaStopToken;
	
	//include handle playlist ccdi reply
	private PlaylistHandler mPlaylistHandler; 
	private DeleteHandler mDeleteHandler;
	private PinHandler mPinHandler;
	
	//for UI adjustment
	private int mListItemLayout;
	/**
	 * Layout and view ids are chosen once per device type, so getView and message 3003 need no
	 * further tablet checks.
	 */
	private int mListItemTitleLayout;
	private int mImgAlbumArtId;
	private int mDefaulAlbumResource;
	/**
	 * Thread priority of the UI thread captured at start. The scroll listener restores it when the
	 * list becomes idle.
	 */
	private int mUIThreadPriority;
	
	/**
	 * Substituted for the third %s of the artist queries. SQLite then treats a backslash in the
	 * pattern as an escape, so escaped characters in the keyword match literally.
	 */
	private static final String ESCAPE_CLAUSE = " ESCAPE '\\' ";
	/**
	 * Complete artist query. The inner select keeps non-deleted rows of music_<pcId> whose artist
	 * contains the keyword, ordered by album name. The outer select groups by artist and derives
	 * the size total, song count, distinct album count, pinned count (status not 33 and direction
	 * not 2) and upload count. The doubled %% become literal % after String.format. For example,
	 * id 5 and keyword "ab" give "from music_5 where artist like '%ab%'  ESCAPE '\' and ...".
	 */
	private static final String CLOUD_SEARCH_ARTIST_SELECTION = 
			"select object_id, collection_id_ref, album_name, album_id_ref, artist, direction, sum(file_size) as collection_size, "
			+"count(_id) as song_count, count(distinct collection_id_ref) as album_count, "
			+"sum(case when status <> 33 AND direction <> 2 then 1 else 0 end) as pined_count, "
			+"sum(case when direction = 2 then 1 else 0 end) as upload_count, local_art_path, source from (" +
					"select _id, object_id, collection_id_ref, album_name, album_id_ref, " +
					"artist, file_format, file_size, status, direction, local_art_path, source from music_%d where artist like '%%%s%%' %s " +
					"and is_deleted = 0 order by album_name desc) " +
			"group by artist order by lower(artist)";
	
	/**
	 * Used instead of the query above when MusicUtils.sHideCloudContent is set. The inner select
	 * also requires status 8 or source 1, so the counts only cover rows that pass that filter.
	 */
	private static final String CLOUD_SEARCH_ARTIST_SELECTION_HIDE_ONLINE =
			"select object_id, collection_id_ref, album_name, album_id_ref, artist, direction, sum(file_size) as collection_size, "
			+"count(_id) as song_count, count(distinct collection_id_ref) as album_count, "
			+"sum(case when status <> 33 AND direction <> 2 then 1 else 0 end) as pined_count, "
			+"sum(case when direction = 2 then 1 else 0 end) as upload_count, local_art_path, source from (" +
					"select _id, object_id, collection_id_ref, album_name, album_id_ref, " +
					"artist, file_format, file_size, status, direction, local_art_path, source from music_%d where artist like '%%%s%%' %s " +
					"and (status = 8 OR source = 1) AND is_deleted = 0 order by album_name desc) " +
			"group by artist order by lower(artist)";
	
	/**
	 * initiateCommonComponents must run first because it sets mFragActivity, which every later
	 * line uses. mHandler is already usable here because field initializers run before the
	 * constructor body. mDataManager and mPinHandler are built before the handlers that take them.
	 */
	public SearchCore(MainActivity activity) {
		initiateCommonComponents(activity);
		mDataManager = new DataManager(mFragActivity, mHandler, mFragActivity.getCcdiClient());
		mCloudPCId = Sys.getCloudPCInfoInGlobalSP(mFragActivity, "cloud_pc_device_id", Long.MAX_VALUE);
		mPinManager = new PinManager(mFragActivity);
		mUploadManager = new UploadManager(mFragActivity);
		mPinHandler = new PinHandler(mFragActivity);
		mPlaylistHandler = new PlaylistHandler(mFragActivity, mDataManager, activity.getDBManager());
		mDeleteHandler = new DeleteHandler(mFragActivity, mHandler, mFragActivity.getCcdiClient(), mDataManager, mPinHandler);
	}
	
	/**
	 * mFragActivity is assigned before createImageDownloader, which needs it. mProgressDialog is
	 * created before initiateHomeShareComponents, which attaches a cancel listener to it.
	 */
	private void initiateCommonComponents(MainActivity activity){
		mFragActivity = activity;
		createImageDownloader();
		mInflater = (LayoutInflater) mFragActivity.getSystemService(mFragActivity.LAYOUT_INFLATER_SERVICE);
		mIsTablet = Sys.isTablet(mFragActivity);
		if(mIsTablet){
			mListItemLayout = R.layout.search_result_list_item;
			mListItemTitleLayout = R.layout.song_list_album_title;
		}else{
			mListItemLayout = R.layout.list_item;
			mListItemTitleLayout = R.layout.list_item_search_result_category;
		}
		
		mContextMenu = new QuickContextMenu(mFragActivity, mContextMenuClickListener);
		mSelectPlaylistDialog = new SelectPlaylistDialog(mFragActivity);
		mSelectPlaylistDialog.setOnDialogResultListener(mDialogResultListener);
		mProgressDialog = Sys.showProgressDialog(mFragActivity, R.string.app_name, R.string.progress_msg, false);
		mDataFetcher = new DataFetcher(this, null, mFragActivity.getContentResolver());
		mUIThreadPriority = android.os.Process.getThreadPriority(android.os.Process.myTid());
		
		// A non-null DLNA device id puts this object into home-share mode for its whole lifetime.
		mIsHomeShare = DLNASearchParam.DEVICE_ID != null;
		//init dlna component
		if(mIsHomeShare){
			initiateHomeShareComponents();
		}
		
		// A transparent placeholder shows in the thumbnail view until a downloaded bitmap is set.
		mDefaulAlbumResource = android.R.color.transparent;
		if(mIsTablet){
			mImgAlbumArtId = R.id.albumCover;
		}else{
			mImgAlbumArtId = R.id.id_AlbumThumb;
		}
	}
	
	/**
	 * Wires the DLNA browser and context-menu helper to mHandler, so their results arrive as the
	 * 4000-series and 5003 messages. Cancelling the progress dialog stops any running preview.
	 */
	private void initiateHomeShareComponents(){
		mDlnaService = mFragActivity.getDlnaClient();
		mDLNAContainerBrowser = new DLNAContainerBrowser(mHandler, mFragActivity.getDBManager());
		mDLNAContainerBrowser.setDlnaService(mDlnaService);
		mDLNAContextMenuAct = new DLNAContextMenuAct(mFragActivity);
		mDLNAContextMenuAct.setHandler(mHandler);
		// Cancelling the shared progress dialog in home-share mode also stops and finishes the
		// browser preview.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface arg0) {
				if(mDLNAContainerBrowser != null){
					mDLNAContainerBrowser.stopPreview();
					mDLNAContainerBrowser.onPreviewFinish();
				}								
			}});
	}
	
	/**
	 * Must be called before any result message arrives, since loadListItem and the handler use
	 * mListAdapter and mListView without null checks.
	 */
	public void setListView(ListView listView){
		mListView = listView;
		mListAdapter = new ListAdapter();
		mListView.setAdapter(mListAdapter);
		mListView.setOnScrollListener(mListViewScrollListener);
		mListView.setOnItemClickListener(mListViewClickListener);
		mListView.setOnItemLongClickListener(mListItemLongClickListener);
	}
	
	public void setActionBarHandler(ActionBarHandler actionBarHandler){
		mActionBarHandler = actionBarHandler;
	}
	
	public void setLoadingProgress(ImageView loading){
		mLoadingProgress = loading;
	}
	
	public boolean isHomeShareMode(){
		return mIsHomeShare;
	}
	
	/**
	 * Returns three MediaStore WHERE clauses in the order album, artist, title. That order matches
	 * the URIs and the keys 1, 2, 4 in startLocalSearch. The title clause also demands a non-empty
	 * data path, is_music non-zero and is_podcast 0.
	 */
	private String[] getLocalSelection(final String keyword){
		String str = Sys.replaceSqlSpecialChar(keyword);
		String [] selections = { 
			Audio.Albums.ALBUM + " LIKE '%" + str + "%' ESCAPE '\\' ", 
			Audio.Artists.ARTIST + " LIKE '%" + str + "%' ESCAPE '\\' ", 
			Audio.Media.TITLE + " LIKE '%" + str + "%' ESCAPE '\\' " + " AND "
				+ Audio.Media.DATA + " IS NOT NULL AND " + Audio.Media.DATA + " <> '' AND " 
				+ Audio.Media.IS_MUSIC + " <> 0 " + " AND " + Audio.Media.IS_PODCAST + " = 0"};
		return selections;
	}
	
	/**
	 * Returns three cloud selections in the order album, artist, song. The artist entry is a whole
	 * SQL statement built from the format strings above, not just a WHERE clause. With
	 * sHideCloudContent, the album and song clauses add "status = 8 OR source = 1".
	 */
	private String[] getCloudSelection(final String keyword){
		String str = Sys.replaceSqlSpecialChar(keyword);
		String [] selections = { 
				MusicUtils.sHideCloudContent?
					("album_name LIKE '%" + str + "%' ESCAPE '\\'  AND (status = 8 OR source = 1)"):
						("album_name LIKE '%" + str + "%' ESCAPE '\\' "), 
				MusicUtils.sHideCloudContent?String.format(CLOUD_SEARCH_ARTIST_SELECTION_HIDE_ONLINE, mCloudPCId, str, ESCAPE_CLAUSE):
					String.format(CLOUD_SEARCH_ARTIST_SELECTION, mCloudPCId, str, ESCAPE_CLAUSE),
				MusicUtils.sHideCloudContent?
					("title LIKE '%" + str + "%' ESCAPE '\\'  AND (status = 8 OR source = 1)"):
						("title LIKE '%" + str + "%' ESCAPE '\\' ")};
		return selections;
	}
	
	/**
	 * Each key is a category digit, the fixed separator, then the keyword: "1<sep>rock",
	 * "2<sep>rock", "4<sep>rock" for "rock". parseCursor splits on the separator, reads the
	 * category from the digit and compares the rest with mKeyWord.
	 */
	private Object[] getKeys(){
		String[] keys = {
				String.valueOf(1) + 
				"f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752" + mKeyWord,
				String.valueOf(2) + 
				"f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752" + mKeyWord,
				String.valueOf(4) + 
				"f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752" + mKeyWord
			};
		return keys;
	}
	
	/**
	 * List type 1 makes parseCursor use the local parsers. mQueryCount becomes 3, one for each
	 * URI.
	 */
	private void startLocalSearch(String keyword, DataFetcher dataFetcher){
		L.i(TAG, "key word: " + mKeyWord);	
		Uri[] psnUris = { 
				android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, 
				android.provider.MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, 
				android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI };
		String[][] projectionLists = {
				DataManager.QueryProjection.PROJECTION_LOCAL_ALBUM,
				DataManager.QueryProjection.PROJECTION_LOCAL_ARTIST,
				DataManager.QueryProjection.PROJECTION_LOCAL_CONTENT };
		String[] sortOrders = { 
				"lower(" +Audio.Albums.ALBUM + ")", 
				"lower(" +Audio.Artists.ARTIST + ")", 
				"lower(" +Audio.Media.TITLE + "), " + Audio.Media._ID };
		Object[] keys = getKeys();
		String[] selections = getLocalSelection(keyword);
		
		mQueryCount = psnUris.length;
		String[][] selectionArgs = { null, null, null };
		dataFetcher.startTask(1, psnUris, projectionLists, selections, selectionArgs, sortOrders, null, -1, keys);		
	}
	
	/**
	 * List type 2 selects the cloud parsers in parseCursor. Only the album URI gets the
	 * groupBy=collection_id_ref query parameter. The artist and song queries use the plain URI.
	 */
	private void startCloudSearch(Uri psnUri, String keyword, DataFetcher dataFetcher){
		L.i(TAG, "key word: " + mKeyWord);	
		Uri[] psnUris = { psnUri.buildUpon().appendQueryParameter("groupBy", "collection_id_ref").build(),
				psnUri, psnUri};
		String[][] projectionLists = {
				DataManager.QueryProjection.PROJECTION_CLOUD_ALBUM,
				DataManager.QueryProjection.PROJECTION_CLOUD_ARTIST,
				DataManager.QueryProjection.PROJECTION_CLOUD_CONTENT};
		String[] sortOrders = { 
				"lower(album_name)", 
				"f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752",
				"lower(title)" };
		
		Object[] keys = getKeys();
		String[] selections = getCloudSelection(keyword);
		
		// Each of the three queries posts one update message (unless its keyword is stale), and
		// each message lowers this count by one.
		mQueryCount = psnUris.length;
		String[][] selectionArgs = { null, null, null };
		dataFetcher.startTask(2, psnUris, 
							  projectionLists, selections, selectionArgs, sortOrders, null, -1, keys);		
	}
	
	/**
	 * Fills the fields shared by cloud album and artist rows. Source 2 builds a thumbnail URL from
	 * the Base64 form of album_id_ref, with no thumbnail if that is null. Other sources use
	 * local_art_path only when source is 1 or the group has an upload. Status defaults to 33; any
	 * upload in the group switches the row to direction 2 and status 8.
	 */
	private void parseCloudCollectionCursorBase(Cursor cursor, FragItemObj.PlayerAudioInfo item, int adapterType){
		item.source = cursor.getInt(cursor.getColumnIndexOrThrow("source"));
		String albumId = cursor.getString(cursor.getColumnIndexOrThrow("album_id_ref"));
		if(item.source == 2){
			if(albumId != null)
				item.thumbUrl = CloudMediaManager.getThumbUrl(MainActivity.sCloudDeviceId, 10000, Base64.encodeToString(albumId.getBytes(), Base64.NO_WRAP), item.objectId, "jpg");
		}else{
			if(item.source == 1 || cursor.getInt(cursor.getColumnIndexOrThrow("upload_count")) > 0)
				item.thumbUrl = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("local_art_path")), "");
		}
		// Called after thumbUrl is settled, so the hash matches the chosen URL. It stays
		// empty-based when no URL was set.
		item.genThumbHash();
		item.pinnedCount = cursor.getInt(cursor.getColumnIndexOrThrow("pined_count"));
		item.songCount = cursor.getInt(cursor.getColumnIndexOrThrow("song_count"));
		String tmp = mFragActivity.getResources().getString(R.string.number_of_song);
		item.songCountText = MessageFormat.format(tmp, item.songCount);
		tmp = mFragActivity.getResources().getString(R.string.number_of_album);
		// item.albumCount must already be set by the caller: the album parser sets 1 and the
		// artist parser reads album_count.
		item.albumCountText = MessageFormat.format(tmp, item.albumCount);
		item.size = cursor.getLong(cursor.getColumnIndexOrThrow("collection_size"));
		item.updateDisplayName();
		item.status = 33;
		item.uploadCount = cursor.getInt(cursor.getColumnIndexOrThrow("upload_count"));
		if(item.uploadCount > 0){
			item.direction = 2;
			item.status = 8;
		}
		// Built last because it uses durationText and the two count texts computed above. Artist
		// rows have no durationText at this point.
		item.subtitle = MusicUtils.createSubtitle(item.category, item.albumName, item.artistName, item.durationText, item.albumCountText, item.songCountText);
	}
	
	//return value means whether the cursor is not empty
	private boolean parseCloudAlbumCursor(Cursor cursor, ArrayList<FragItemObj.PlayerAudioInfo> list){
		// The cursor is closed in the finally block even when a column lookup throws. Inside the
		// do-while, continue still evaluates moveToNext, so a skipped row cannot loop forever.
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						FragItemObj.PlayerAudioInfo item = new FragItemObj.PlayerAudioInfo();
						item.category = 1;
						item.objectId = cursor.getString(cursor.getColumnIndexOrThrow("collection_id_ref"));
						if(item.objectId == null){
							L.w(TAG, "Skip the invalid item whose objecId is null.");
							continue;
						}
						item.title = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("album_name")), "");
						item.albumName = item.title;
						item.artistName = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("album_artist")), "");
						item.year = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("year")), "");
						item.discNumber = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("max_disc")), "");
						item.albumCount = 1;
						// The stored collection duration is scaled by 1000 before formatting, so
						// 245 becomes 245000.
						item.duration = cursor.getLong(cursor.getColumnIndexOrThrow("collection_duration")) * 1000;
						item.durationText = TimeFormatter.makeShortTimeString(item.duration);
						// item.source is not set in this parser; the shared base method reads it
						// from the cursor.
						parseCloudCollectionCursorBase(cursor, item, item.category);
						list.add(item);
					} while (cursor.moveToNext());
				}else{
					return false;
				}
			} finally {
				cursor.close();
			}
		}else{
			return false;
		}
		return true;
	}
	
	private boolean parseCloudArtistCursor(Cursor cursor, ArrayList<FragItemObj.PlayerAudioInfo> list){
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						FragItemObj.PlayerAudioInfo item = new FragItemObj.PlayerAudioInfo();
						// This value is overwritten from the cursor's source column inside
						// parseCloudCollectionCursorBase.
						item.source = 2;
						item.category = 2;
						item.objectId = cursor.getString(cursor.getColumnIndexOrThrow("collection_id_ref"));
						item.title = cursor.getString(cursor.getColumnIndexOrThrow("artist"));
						if(item.title == null){
							L.w(TAG, "Skip the invalid item whose title is null.");
							continue;
						}
						item.artistName = item.title;						
						item.albumCount = cursor.getInt(cursor.getColumnIndexOrThrow("album_count"));
						parseCloudCollectionCursorBase(cursor, item, item.category);
						list.add(item);
					} while (cursor.moveToNext());
				}else{
					return false;
				}
			} finally {
				cursor.close();
			}
		}else{
			return false;
		}
		return true;
	}
	
	/**
	 * Row decoding is delegated to DataManager.parseAudioInfo. A false return skips the row
	 * without ending the loop.
	 */
	private boolean parseCloudSongCursor(Cursor cursor, ArrayList<FragItemObj.PlayerAudioInfo> list){
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						FragItemObj.PlayerAudioInfo item = new FragItemObj.PlayerAudioInfo();
						item.source = 2;
						item.category = 4;
						if(!mDataManager.parseAudioInfo(item, cursor, MainActivity.sCloudDeviceId, true)){
							L.w(TAG, "Skip the invalid item, it should be a CloudMedia error.");
							continue;
						}
						item.subtitle = MusicUtils.createSubtitle(item.category, item.albumName, item.artistName, item.durationText, item.albumCountText, item.songCountText);
						list.add(item);
					} while (cursor.moveToNext());
				}else{
					return false;
				}
			} finally {
				cursor.close();
			}
		}else{
			return false;
		}
		return true;
	}
	
	/**
	 * Copies one category list, puts a header at its front and appends the copy. The copy keeps
	 * header rows out of the per-category lists.
	 */
	private void addToAllResult(int category){
		ArrayList<FragItemObj.PlayerAudioInfo> tempList = new ArrayList<FragItemObj.PlayerAudioInfo>();
		switch(category){
		case 1:
			tempList.addAll(sAlbumResultList);
			break;
		case 2:
			tempList.addAll(sArtistResultList);
			break;
		case 4:
			tempList.addAll(sSongResultList);
			break;
		default:
			break;
		}
		addTitleItem(tempList, category);
		sAllResultList.addAll(tempList);
	}
	
	/**
	 * Replaces a category list only when the new list has rows. An empty result leaves the list as
	 * it was, and clearCachedResult has already emptied it when the search began. tempList is
	 * cleared once copied.
	 */
	private void loadSearchResult(int category, ArrayList<FragItemObj.PlayerAudioInfo> tempList){
		if(tempList != null){
			L.i(TAG, "key: " + category + ", list size: " + tempList.size());
			if(tempList.size() > 0){
				switch(category){
				case 1:
					if(sAlbumResultList == null){
						sAlbumResultList = new ArrayList<FragItemObj.PlayerAudioInfo>();
					}else{
						sAlbumResultList.clear(); 
					}
					sAlbumResultList.addAll(tempList);
					break;
				case 2:
					if(sArtistResultList == null){
						sArtistResultList = new ArrayList<FragItemObj.PlayerAudioInfo>();
					}else{
						sArtistResultList.clear();				
					}
					sArtistResultList.addAll(tempList);
					break;
				case 4:
					if(sSongResultList == null){
						sSongResultList = new ArrayList<FragItemObj.PlayerAudioInfo>();
					}else{
						sSongResultList.clear();
					}
					sSongResultList.addAll(tempList);
					break;
				default:
					break;
				}
				tempList.clear();
			}	
		}else{
			L.w(TAG, "tempList is null!");
		}
	}
	
	/**
	 * Rebuilds the merged list in the fixed order albums, artists, songs, skipping empty
	 * categories. For example, 2 albums, no artists and 3 songs give 7 rows: header, 2 albums,
	 * header, 3 songs. Each arriving category repeats the whole rebuild.
	 */
	private void loadListItem(){
		if(sAllResultList == null){
			sAllResultList = new ImageArrayList<FragItemObj.PlayerAudioInfo>();
		}else{
			sAllResultList.clearWithoutCleanBitmap();
		}
		if(sAlbumResultList != null && sAlbumResultList.size() != 0){
			addToAllResult(1);
		}
		if(sArtistResultList != null && sArtistResultList.size() != 0){
			addToAllResult(2);
		}
		if(sSongResultList != null && sSongResultList.size() != 0){
			addToAllResult(4);
		}
		L.i(TAG, "sAllResultList size: " + sAllResultList.size());
		mListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Header rows are marked by type 1, id Long.MIN_VALUE and the "fakeItem_objectId" id.
	 * isEnabled disables them and resumeDownload skips them. The count is taken before the header
	 * is inserted, so 3 songs read as three items. Category -1000 yields the "nothing found" text.
	 */
	private void addTitleItem(ArrayList<FragItemObj.PlayerAudioInfo> list, int category){
		String txt = mFragActivity.getResources().getString(R.string.number_of_item);
		FragItemObj.PlayerAudioInfo item = new FragItemObj.PlayerAudioInfo();
		item.objectId = "fakeItem_objectId";
		item.id = Long.MIN_VALUE;
		item.type = 1;
		item.category = category;
		item.songCountText = MessageFormat.format(txt, list.size());
		switch(item.category){
		case 1:
			item.title = mFragActivity.getString(R.string.album) + " , " + item.songCountText;
			break;
		case 2:
			item.title = mFragActivity.getString(R.string.artist) + " , " + item.songCountText;
			break;
		case 4:
			item.title = mFragActivity.getString(R.string.song) + " , " + item.songCountText;
			break;
		case -1000:
			item.title = mFragActivity.getString(R.string.search_nothing_found);
			break;
		default:
			break;
		}
		list.add(0, item);
	}
	/**
	 * Rows whose status is none of 8, 2, 4 or 33 are re-requested: an unpin then a pin request for
	 * that batch. Afterwards each item's pinned flag is refreshed and its checked flag copies it.
	 */
	private void resumeDownload(ArrayList<FragItemObj.PlayerAudioInfo> list, PinManager pinManager){
		ArrayList<FragItemObj.PlayerAudioInfo> downloadingItems = new ArrayList<FragItemObj.PlayerAudioInfo>();
		for(FragItemObj.PlayerAudioInfo item : list){
			if(!"fakeItem_objectId".equals(item.objectId)){
				boolean pined = item.status == 8
						|| item.status == 2
						|| item.status == 4
						|| item.status == 33;
				if(!pined){
					downloadingItems.add(item);
				}
			}
		}
		if(downloadingItems.size() > 0){
			pinManager.addItemUnpinRequest(downloadingItems);
			pinManager.addItemPinRequest(downloadingItems);
			for(FragItemObj.PlayerAudioInfo item : downloadingItems){
				item.updatePined();
				item.checked = item.pined;
			}
		}
	}
	
	/**
	 * These result lists are static, so they outlive this object and are shared by any other
	 * instance.
	 */
	public static ArrayList<FragItemObj.PlayerAudioInfo> sAlbumResultList = null;
	public static ArrayList<FragItemObj.PlayerAudioInfo> sArtistResultList = null;
	public static ArrayList<FragItemObj.PlayerAudioInfo> sSongResultList = null;
	public static ImageArrayList<FragItemObj.PlayerAudioInfo> sAllResultList = new ImageArrayList<FragItemObj.PlayerAudioInfo>();
	/**
	 * When true, setSearchInputBar empties the search bar, so no earlier text is carried over.
	 */
	public static boolean sClearCache = true;
	
	/**
	 * Passing false keeps the merged list on screen, as parseDlnaList does until it rebuilds it.
	 */
	public void clearCachedResult(boolean clearAlllResult){
		if(sAlbumResultList != null)
			sAlbumResultList.clear();
		if(sArtistResultList != null)
			sArtistResultList.clear();
		if(sSongResultList != null)
			sSongResultList.clear();
		if(clearAlllResult){
			if(sAllResultList != null){
				sAllResultList.clear();
				if(mListAdapter != null)
					mListAdapter.notifyDataSetChanged();
			}
		}
	}
	
	public void setSearchInputBar(KbHandleEditText searchInputBar, ImageView searchClose){
		mSearchInputBar = searchInputBar;
		mSearchCloseBtn = searchClose;
		// The text is reset before the watcher is added, so the reset does not trigger the
		// watcher.
		if(sClearCache)
			mSearchInputBar.setText("");
		mSearchInputBar.addTextChangedListener(mSearchTextWatcher);
		// Enter only hides the keyboard. Returning false lets the key event continue to the view's
		// own handling.
		mSearchInputBar.setOnKeyListener(new View.OnKeyListener() {
	        @Override
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
	        	// If the event is a key-down event on the "enter" button
	            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
	                (keyCode == KeyEvent.KEYCODE_ENTER)) {
	              // Hide the softkeyboard
	        	  mSearchInputBar.hideSoftKeyBoard(); 
	        	  return false;
	            }
	            return false;
		}});
		// Setting empty text also fires the watcher's empty-text branch. Clearing again here
		// additionally shows the keyboard and resets the no-content view.
		mSearchCloseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSearchInputBar.setText("");
				mSearchInputBar.showSoftKeyBoard();
				clearCachedResult(true);
				mFragActivity.setupNoContent(false, false);
			}
		});
	}
	/**
	 * mQueryCount is reset, then startCloudSearch sets it to 3. A null PSN URI starts nothing, and
	 * the loading indicator shown by the caller stays up.
	 */
	private void startSearch(){
		if(mKeyWord != null && (mNoResultKeyWord == null || !mKeyWord.startsWith(mNoResultKeyWord))){
			mQueryCount = 0;
			Uri psnUri = mFragActivity.getPsnUri();
			if (psnUri != null) {
				startCloudSearch(psnUri, mKeyWord , mDataFetcher);	
			}else{
				L.w(TAG, "psnUri is null!!");
            }	    	
		}
	}
	/**
	 * Reacts only in onTextChanged, and only when the text differs from mKeyWord. Setting the same
	 * text again therefore does not start a new search.
	 */
	private final TextWatcher mSearchTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
        	if(mSearchInputBar == null)
        		return;
        	boolean launchSearch = !s.toString().equals(mKeyWord);
        	// Result messages from the previous keyword that are still queued are removed so they
        	// cannot reach the list.
        	if(launchSearch)
        		mHandler.removeMessages(AppHandler.MSG_UPDATE_SEARCH_RESULT);
        	mKeyWord = s.toString();
        	L.i(TAG, "key word: " + mKeyWord + ", launchSearch: " + launchSearch);
        	if(s.toString().length() == 0){
        		mNoResultKeyWord = null;
        		mSearchCloseBtn.setVisibility(View.GONE);
        		clearCachedResult(true);
        		if(mIsTablet){
        			mActionBarHandler.setLoadingVisible(false);
        		}else{
        			Sys.showProgressbar(mLoadingProgress, false);
        		}
        		
        		//reset the no content view
        		mFragActivity.setupNoContent(false, false);
        		//stop dlna search
        		if(mIsHomeShare){
        			mHandler.removeMessages(AppHandler.MSG_SEARCH);
        			// Taking the remainder of Integer.MAX_VALUE keeps the cast value non-negative,
        			// so it can be compared with message 4007 arg1.
        			mDlnaStopToken = (int)(System.currentTimeMillis() % Integer.MAX_VALUE);
        			try {
						L.i(TAG, "stop browse.");
						mDlnaService.stopSearchContent(mDlnaStopToken);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
        		}
        	}else{
        		mSearchCloseBtn.setVisibility(View.VISIBLE);
        		if(launchSearch){
        			ImageDLCallback.setToken(mTimeToken);
        			clearCachedResult(true);
        			//make sure in dlna mode the listview can be reset
        			mListAdapter.notifyDataSetChanged();
        			if(!mIsHomeShare){
            			startSearch();
            		}else{
            			mListView.setVisibility(View.INVISIBLE);
            			if(mIsTablet){
                			mActionBarHandler.setLoadingVisible(true);
                		}else{
                			Sys.showProgressbar(mLoadingProgress, true);
                		}
            			
            			// Debounces DLNA searches: each keystroke cancels the pending MSG_SEARCH
            			// and schedules another one second later. Typing "abc" quickly therefore
            			// starts one search.
            			mHandler.removeMessages(AppHandler.MSG_SEARCH);
            			mHandler.sendEmptyMessageDelayed(AppHandler.MSG_SEARCH, 1000L);       			
            		}
        		}      		
        	}
        }
    };
    
	/**
	 * The previous browse is finished before prepareSearch is called. The content type is "4" for
	 * MS devices and "0" otherwise. Results come back later as message 4000.
	 */
	private void startDlnaSearch(){
		L.i(TAG, "key word: " + mKeyWord);
		if(mDLNAContainerBrowser != null && DLNASearchParam.DEVICE_ID != null){
			if(mIsTablet){
    			mActionBarHandler.setLoadingVisible(true);
    		}else{
    			Sys.showProgressbar(mLoadingProgress, true);
    		}
			mDLNAContainerBrowser.finish();
			String contentType = DLNASearchParam.MS_DEVICE ? "4" : "0";
			mDLNAContainerBrowser.prepareSearch(DLNASearchParam.DEVICE_ID, contentType, mKeyWord);
			clearCachedResult(true);
		}
	}
	/**
	 * The thumbnail size is 58 density-independent pixels converted to pixels, e.g. 116 by 116 at
	 * density 2.0. mTimeToken is refreshed on each call even if the downloader already exists.
	 */
	private void createImageDownloader() {
		if (mImageDownloader == null) {
			mImageDownloader = new ImageDownloader(mFragActivity, true, 0, 1, 1);
			mImageDownloader.setCcdiClient(mFragActivity.getCcdiClient());
			mImageDownloader.setThumbCropType(2);
			mImageDownloader.setThumbResolutionSize((int)(58 * Graphic.getDensity(mFragActivity)), (int)(58 * Graphic.getDensity(mFragActivity)));
		}
		mTimeToken = System.currentTimeMillis();
	}
	
	/**
	 * Shows sAllResultList directly. Only type 0 rows are enabled, so header rows ignore clicks.
	 * Out-of-range positions still get an inflated, empty view.
	 */
	private class ListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return sAllResultList != null? sAllResultList.size() : 0;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return sAllResultList != null && sAllResultList.size() > position? sAllResultList.get(position).type == 0 : false;
		}

		@Override
		public Object getItem(int position) {
			return sAllResultList != null && sAllResultList.size() > position? sAllResultList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if(sAllResultList != null && position < sAllResultList.size()){
				FragItemObj.PlayerAudioInfo item = sAllResultList.get(position);
				if(item == null){
					//This case shouldn't happen
					view = mInflater.inflate(mListItemLayout, null);
				}else{
					TextView title;
					if(1 == item.type){
						// Views are tagged with the layout id they were inflated from, so a
						// recycled header view is never reused for an item row or the other way
						// round.
						if(view == null || (Integer)view.getTag() != mListItemTitleLayout){
							view = mInflater.inflate(mListItemTitleLayout, null);
							view.setTag(mListItemTitleLayout);
						}
						title = (TextView)view.findViewById(R.id.album_title);
						title.setText(item.title);
					}else{
						if(view == null || (Integer)view.getTag() != mListItemLayout){
							view = mInflater.inflate(mListItemLayout, null);
							view.setTag(mListItemLayout);
						}
						title = (TextView)view.findViewById(R.id.title);
						TextView subtitle = (TextView)view.findViewById(R.id.subtitle);
						ImageView imgCloud = (ImageView)view.findViewById(R.id.id_album_list_cloud);
						ImageView imgWaiting = (ImageView)view.findViewById(R.id.image_item_wait);
						ImageView imgDownloading = (ImageView)view.findViewById(R.id.image_item_progressing);
						
						View albumArtWrapper;
						if(mIsTablet){
							albumArtWrapper = view.findViewById(R.id.albumArtWrapper);
						}else{
							albumArtWrapper = view.findViewById(R.id.album_art_frame);
						}
						ImageView imgThumbnail = (ImageView)view.findViewById(mImgAlbumArtId);
						albumArtWrapper.setVisibility(View.VISIBLE);
						if(!mIsTablet){						
							View rightMargin = view.findViewById(R.id.transparent_margin);
				    		rightMargin.setVisibility(View.GONE);
						}
						// The row position is stored in each icon's tag so mCloudIconClickListener
						// can find the item.
						imgCloud.setTag(position);
						imgCloud.setOnClickListener(mCloudIconClickListener);
						imgWaiting.setTag(position);
						imgWaiting.setOnClickListener(mCloudIconClickListener);
						imgDownloading.setTag(position);
						imgDownloading.setOnClickListener(mCloudIconClickListener);
						if(title != null)
							title.setText(item.title);
						if(subtitle != null)
							subtitle.setText(item.subtitle);				
						//pin(upload) and cloud icon
						if(mIsTablet){
							PCloudMusicFrag.updateListItemView(view, item, -1000, mIoacState);
							TMusicListFrag.showPlayingEffect(view, item, mFragActivity);
						}else{
							PCloudMusicFrag.updateListItemView(view, item, 4, mIoacState);
						}
						//thumbnail
						assignItemImage(item, imgThumbnail , position);
					}
				}
			}else{
				view = mInflater.inflate(mListItemLayout, null);
			}
			return view;
		}
		
	}
	
	/**
	 * Upload rows only cancel their upload. Otherwise the cloud icon means pin and the waiting or
	 * progress icons mean unpin. Only the tapped item is left checked before it is handed to
	 * PinHandler.
	 */
	private final View.OnClickListener mCloudIconClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			FragItemObj.PlayerAudioInfo item = sAllResultList.get(position);
			if(item == null){
				L.w(TAG, "item is null, position: " + position);
				return;
			}
			if(item.direction == 2){
				mUploadManager.cancelUploadItem(item);
				return;
			}
			boolean pin = v.getId() == R.id.id_album_list_cloud;
			clearItemCheckStatus();
			item.checked = true;
			if(MusicUtils.isContainerType(item.category)){
				mPinHandler.pinCollection(item.category, item, position, pin);
			}else{
				mPinHandler.pinItems(null, sAllResultList, pin);
			}
			item.updatePined();
			mListView.invalidateViews();
		}
	};
	
	/**
	 * Starts a thumbnail download only for rows that have a non-empty thumbHash. The callback
	 * carries the position and current mTimeToken, and finished images arrive as message 3003.
	 * Returns whether a request was made.
	 */
	private boolean triggerDownload(int position){
		boolean result = false;
		if(mImageDownloader != null && sAllResultList != null && position < sAllResultList.size()){
			FragItemObj.BaseListItem item = sAllResultList.get(position);
			if (item != null && (item.thumbHash != null && !item.thumbHash.equals(""))) {
	    		int src = MusicUtils.transferSource(item.source);
	    		ImageDLCallback callback = new ImageDLCallback(item, position, mTimeToken, mHandler);
				mImageDownloader.download(item.thumbUrl, item.thumbHash, 0, callback, src);
				result = true;    		        		
			}	
		}
		return result;
	}
	
	private void assignItemImage(FragItemObj.PlayerAudioInfo item, ImageView imgThumbnail, int position){
		if(imgThumbnail == null){
			L.w(TAG, "imgThumbnail is null, skip triggering download");
			return;			
		}
		if(item.bitmap != null && !item.bitmap.isRecycled()){
			imgThumbnail.setImageBitmap(item.bitmap);
		}
		else
		{
			imgThumbnail.setImageResource(mDefaulAlbumResource);
			triggerDownload(position);
		}
	}
	
	/**
	 * Raises the UI thread priority while scrolling and starts visible-area downloads when the
	 * list becomes idle.
	 */
	private AbsListView.OnScrollListener mListViewScrollListener = new AbsListView.OnScrollListener() {
		private int mLastVisibleItem = 0;		
		private int mLastCleanPos = 0;
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {	
			if (scrollState == SCROLL_STATE_IDLE) {	
				ensureDLVisibleItem(view);
				//resume the priority of the UI thread
				android.os.Process.setThreadPriority(mUIThreadPriority);						
			} else {
				//raise the priority of the UI thread while scrolling
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
			}		
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			ArrayList<? extends FragItemObj.BaseListItem> list = sAllResultList;
			if(list == null || list.isEmpty()){
				return;
			}
			
			if(mLastVisibleItem != firstVisibleItem){
				mScrollDirection = mLastVisibleItem < firstVisibleItem? 130 : 33;
			
				//Check if need to clean bitmap
				if(Math.abs(mLastCleanPos - firstVisibleItem) > visibleItemCount){
					mLastCleanPos = firstVisibleItem;
					ImageDLItem.clearOutBoundBitmap(firstVisibleItem, visibleItemCount, list);
                }    
			}
			mLastVisibleItem = firstVisibleItem;			
		}
	};
	/**
	 * Cancels pending downloads, then requests thumbnails from the visible rows outward in the
	 * scroll direction. The extra count is (150 − span) / 2. Rows 20–29 give (150−9)/2 = 70, so
	 * scrolling down requests 20 to 99, capped at the last index. Scrolling up requests 29 down to
	 * 0.
	 */
	private void ensureDLVisibleItem(AbsListView listView){
		if(sAllResultList == null || sAllResultList.isEmpty() || mImageDownloader == null)
			return;
		
		mImageDownloader.finish();
		int firstPos = listView.getFirstVisiblePosition(); 
		int lastPos = listView.getLastVisiblePosition();
		int size = sAllResultList.size() - 1;
		//Get the view that are needed to be processed
		int scnreenCount = 150 - (lastPos - firstPos);
		scnreenCount /= 2;
		if(mScrollDirection == 130){
			firstPos = firstPos < 0 ? 0 : firstPos;							
			lastPos = lastPos + scnreenCount > size ? size : lastPos + scnreenCount;
			for(int i = firstPos; i <= lastPos ; i++){
				triggerDownload(i);
			}
		}else{
			lastPos = lastPos >= size ? size : lastPos;									
			firstPos = firstPos - scnreenCount < 0 ? 0 : firstPos - scnreenCount;
			for(int i = lastPos; i >= firstPos ; i--){
				triggerDownload(i);
			}				
		}
	}
	
	/**
	 * Created as a field initializer, so it exists before the constructor body passes it to
	 * DataManager, DeleteHandler and the DLNA browser.
	 */
	private AppHandler mHandler = new AppHandler();
	
	/**
	 * Handles all work that must run on the UI thread: search results, operation outcomes, cloud
	 * state changes, pin, play and delete requests, image arrivals and DLNA events.
	 */
	private class AppHandler extends Handler{
		private static final int  MSG_SEARCH = 1014;
		private static final int  MSG_UPDATE_SEARCH_RESULT = 1006;
		
		@Override
		public void handleMessage(Message msg) {
			L.i(TAG, "msg: " + msg.what);
			switch(msg.what){
			case MSG_UPDATE_SEARCH_RESULT:{
				// The merged list is rebuilt for every arriving category, so albums can show
				// before songs. The indicator is only hidden when the last query has reported.
				--mQueryCount;
				int type = msg.arg1;
				ArrayList<FragItemObj.PlayerAudioInfo> tempList = (ArrayList<FragItemObj.PlayerAudioInfo>) msg.obj;
				if(tempList != null){
					loadSearchResult(type, tempList);	
				}
				loadListItem();
				if(mQueryCount <= 0){
					if(mIsTablet){
						mActionBarHandler.setLoadingVisible(false);
					}else{
						Sys.showProgressbar(mLoadingProgress, false);
					}
					checkContentIsEmpty();
				}
				mPinManager.clearDownloadingItem();
				mUploadManager.clearUploadingItem();
				mListView.setVisibility(View.VISIBLE);
				break;
			}
			case 1010:{
				mProgressDialog.dismiss();
				String successMsg = (String)msg.obj;
				Toast.makeText(mFragActivity, successMsg, Toast.LENGTH_SHORT).show();
				break;
			}
			case 1005:{
				String text = (String) msg.obj;
				clearCachedResult(true);
				Toast.makeText(mFragActivity, text, Toast.LENGTH_SHORT).show();
				startSearch();
				mProgressDialog.dismiss();
				break;
			}
			// Both codes carry the new cloud PC id as a Long. A change outside home-share mode
			// clears cached cloud data and restarts the activity.
			case 6300:
			case 6301:{
				if(mCloudPCId != (Long)msg.obj){
					mCloudPCId = (Long)msg.obj;
					if(!mIsHomeShare){
						SortTypeCache.clearCachedCloudData();
						mFragActivity.restartActivity();
					}
				}else{
					L.i(TAG, "cloud pc id is not changed.");
				}
				break;
			}
			case 6200:
				mIoacState = mFragActivity.getCloudState();
				invalideListView();
				break;
			case MSG_SEARCH:
				startDlnaSearch();
				break;
			// Acts on the single checked row. Action 2 pins, 1 plays, 3 deletes (showing the
			// progress dialog when asked) and 9 saves DLNA content. Any other number of checked
			// rows aborts the message.
			case 6001:{
				int action = msg.arg1;
				int status = msg.arg2;
				ArrayList<FragItemObj.PlayerAudioInfo> targetList = new ArrayList<FragItemObj.PlayerAudioInfo>();
				int category = -1000;
				for(FragItemObj.PlayerAudioInfo item : sAllResultList){
					if(item.checked){
						category = item.category;
						targetList.add(item);
					}
				}
				if(targetList.size() != 1){
					L.w(TAG, "there should be only one item in the targetList! size: " + targetList.size());
					return;
				}
				
				if(2 == action){
					if(MusicUtils.isContainerType(category)){
						mPinHandler.pinCollections(category, targetList, true);
					}else{
						mPinHandler.pinItems(null, targetList, true);
					}
					mListView.invalidateViews();
				}else if(action == 1){
					MusicPlayerManager mgr = new MusicPlayerManager(mFragActivity);
					if(MusicUtils.isContainerType(category)){
						FragItemObj.MusicSelectedList selectedList = generateMusicSelectedList(targetList);
						if(selectedList != null){
							mgr.playMultiSelectCollections(selectedList, targetList, false);
						}
					}else{
						mgr.playSearchResults(sAllResultList.indexOf(targetList.get(0)), targetList);
					}
				}else if(action == 3){
					boolean needPopupDialog = false;
					if(MusicUtils.isContainerType(category)){
						needPopupDialog = mDeleteHandler.deleteCollections(category, targetList);
					}else{
						needPopupDialog = mDeleteHandler.deleteItems(targetList);
					}
					if(needPopupDialog){
						mProgressDialog.show();
					}
				}else if(9 == action){
					saveDlnaContents();
				}
				break;
			}
			// arg1 of 1 outside home-share mode repeats the current search from scratch.
			case 6102:{
				int type = msg.arg1;
				if(type == 1 && !mIsHomeShare){
					clearCachedResult(true);
					startSearch();
				}
				break;
			}
			// A thumbnail finished for position arg1. It is applied only if the row is on screen;
			// the child index is position minus the first visible position, e.g. 15 − 12 = 3.
			case 3003:{
				int pos = msg.arg1;
				FragItemObj.PlayerAudioInfo item = (FragItemObj.PlayerAudioInfo) msg.obj;
				if(pos >= mListView.getFirstVisiblePosition() && pos <= mListView.getLastVisiblePosition()
						&& pos < sAllResultList.size()){
					if(item.bitmap != null && !item.bitmap.isRecycled()){
						View view = mListView.getChildAt(pos - mListView.getFirstVisiblePosition());
						if(view == null){
							L.w(TAG, "view is null!");
							return;
						}
						ImageView image = (ImageView) view.findViewById(mImgAlbumArtId);
						if(image == null){
							L.w(TAG, "image view is null!");
							return;
						}
						image.setImageBitmap(item.bitmap);
					}
				}else{
					L.w(TAG, "position is out of screen. position: " + pos);
				}
				break;
			}
			//below for dlna process
			case 4000:
			case 4005:
			case 4006:
			case 4007:
			case 4008:
			case 4009:
			case 4011:
				if(mIsHomeShare){
					handlDLNAMessage(msg);
				}
				break;
			case 5003:
				mFragActivity.handleDlnaSaveItemComplete((String) msg.obj);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Only cloud searches record mNoResultKeyWord, so DLNA searches are never skipped by prefix.
	 */
	private void checkContentIsEmpty(){
		if(sAllResultList.isEmpty()){
			if(!mIsHomeShare){
				mNoResultKeyWord = mKeyWord;
			}
			mFragActivity.setupNoContent(true, false, R.string.no_items_match_your_search);
		}else{
			mFragActivity.setupNoContent(false, false);
		}
	}
	
	/**
	 * 4005 searches devices, 4006 rebinds the DLNA service, 4007 starts a browse if its token is
	 * newer than mDlnaStopToken, 4008 continues a browse, 4000 loads stored results, 4011 ends
	 * loading and updates the empty view, and 4009 reports a browse failure.
	 */
	private void handlDLNAMessage(Message msg){
		if(!mIsHomeShare)
			return;
		switch (msg.what) {
		case 4005:
			mDLNAContainerBrowser.serchDevice(true);
			break;
		case 4008:
			if (mDLNAContainerBrowser != null) {
				mDLNAContainerBrowser.continueBrowse(msg.arg1, msg.arg2);
			}
			break;
		case 4006:
			if (mDlnaService == null) {
				mDlnaService = mFragActivity.getDlnaClient();
			}
			mDLNAContainerBrowser.setDlnaService(mDlnaService);
			break;
		case 4000:{
			parseDlnaList();
			break;
		}
		case 4011:
			if(mIsTablet){
    			mActionBarHandler.setLoadingVisible(false);
    		}else{
    			Sys.showProgressbar(mLoadingProgress, false);
    		}
			
			if(sAllResultList.isEmpty()){
				mFragActivity.setupNoContent(true, false, R.string.no_items_match_your_search);
			}else{
				mListView.setVisibility(View.VISIBLE);
				mFragActivity.setupNoContent(false, false);
			}
			
			break;
		case 4007:
			if(msg.arg1 > mDlnaStopToken)
				mDLNAContainerBrowser.startBrowse(msg.arg1);
			break;
		case 4009:
			if(mIsTablet){
    			mActionBarHandler.setLoadingVisible(false);
    		}else{
    			Sys.showProgressbar(mLoadingProgress, false);
    		}
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(mFragActivity, R.string.fail_browse, Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The adapter type and source come from the first item. Keys depend on that category: album
	 * objectIds, artist titles, or song ids.
	 */
	private FragItemObj.MusicSelectedList generateMusicSelectedList(ArrayList<FragItemObj.PlayerAudioInfo> targetItems){
		FragItemObj.MusicSelectedList selectedList = new FragItemObj.MusicSelectedList();
		selectedList.adapter = targetItems.get(0).category;
		selectedList.source = targetItems.get(0).source;
		for(FragItemObj.PlayerAudioInfo item : targetItems){
			if(targetItems.get(0).category == 1){
				selectedList.queryKeys.add(item.objectId);
			}else if(targetItems.get(0).category == 2){
				selectedList.queryKeys.add(item.title);
			}else if(targetItems.get(0).category == 4){
				selectedList.idList.add(item.id);
			}
		}
		return selectedList;
	}
	
	/**
	 * Albums and artists open a detail fragment, and songs start playback. In home-share mode the
	 * merged list holds one header followed by songs, so position − 1 is the song index.
	 */
	private AdapterView.OnItemClickListener mListViewClickListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			FragItemObj.PlayerAudioInfo item = sAllResultList.get(position);
			if(item == null){
				L.w(TAG, "item is null, position: " + position);
				return;
			}	
			switch(item.category){
			case 1:
				launchAlbumListFrag(item);
				break;
			case 2:
				launchArtistListFrag(item);				
				break;
			case 4:
				clearItemCheckStatus();
				item.checked = true;
				MusicPlayerManager mgr = new MusicPlayerManager(mFragActivity);
				if(!mIsHomeShare){
					mgr.playSearchResults(position, sSongResultList);
				}else{
					mgr.playDlnaMusic(DLNASearchParam.DEVICE_ID, 4, position - 1);
				}
				break;
			default:
				L.w(TAG, "wrong category: " + item.category);
				return;
			}
			mSearchInputBar.hideSoftKeyBoard();
		}
	};
	
	/**
	 * On tablets the bundle goes through setExtraBundle and the song count is a plain number. On
	 * phones it becomes fragment arguments with the localized count text. Both use list adapter
	 * type 6.
	 */
	private void launchAlbumListFrag(FragItemObj.PlayerAudioInfo item){
		Bundle data = new Bundle();
        Fragment newFrag;
        if(mIsTablet){
    		newFrag = new TMusicListFrag();
    		data.putInt("com.galdador.c5music.extra.LISTVIEW_ADAPTER", 6);
    		data.putString("AlbumId", item.objectId);
    		data.putString("AlbumThumbnail", item.thumbUrl);
    		data.putString("AlbumThumbnailHash", item.thumbHash);
    		data.putString("AlbumName", item.title);
    		data.putString("AlbumArtist", item.artistName);
    		data.putString("AlbumMusicCounts", String.valueOf(item.songCount));
    		data.putInt("intent_album_source", item.source);
    		((TMusicListFrag)newFrag).setExtraBundle(data);
    	}else{
    		newFrag = new PCloudMusicContentFrag();
    		data.putString("AlbumId", item.objectId);
    		data.putString("AlbumThumbnail", item.thumbUrl);	    	
    		data.putString("AlbumThumbnailHash", item.thumbHash);
    		data.putString("AlbumName", item.title);
    		data.putString("AlbumArtist", item.artistName);
    		data.putString("AlbumMusicCounts", item.songCountText);
    		data.putInt("intent_album_source", item.source);
    		data.putInt("com.galdador.c5music.extra.LISTVIEW_ADAPTER", 6);
    		newFrag.setArguments(data);
    	}
        FragComponent.switchFragment(R.id.details, mFragActivity.getSupportFragmentManager(), newFrag, mFragActivity.searchCount < 2);
	}
	
	/**
	 * Opens the artist's song list using adapter type 7, keyed by artist name and media source.
	 */
	private void launchArtistListFrag(FragItemObj.PlayerAudioInfo item){
		Bundle data = new Bundle();
		Fragment newFrag;
		if(mIsTablet){
			newFrag = new TMusicListFrag();
			data.putInt("com.galdador.c5music.extra.LISTVIEW_ADAPTER", 7);
			data.putString("AlbumArtist", item.title);
			data.putInt("com.galdador.c5music.extra.MEDIA_SOURCE", item.source);
			((TMusicListFrag)newFrag).setExtraBundle(data);
		}else{
			newFrag = new PCloudMusicContentFrag();
			data.putString("AlbumArtist", item.title);
			data.putInt("com.galdador.c5music.extra.MEDIA_SOURCE", item.source);
			data.putInt("com.galdador.c5music.extra.LISTVIEW_ADAPTER", 7);
			newFrag.setArguments(data);
		}		
		FragComponent.switchFragment(R.id.details, mFragActivity.getSupportFragmentManager(), newFrag, mFragActivity.searchCount < 2);
	}
	
	/**
	 * Stops pending queries, finalizes the DLNA helpers and drops them, empties the results and
	 * hides the keyboard.
	 */
	public void leaveSearch(){
		if(mDataFetcher != null){
			mDataFetcher.stopTask();
		}
		
		if(mDLNAContainerBrowser != null){
			mDLNAContainerBrowser.finalize();
			mDLNAContainerBrowser = null;
		}
		if(mDLNAContextMenuAct != null){
			mDLNAContextMenuAct.finalize();
			mDLNAContextMenuAct = null;
		}
		clearCachedResult(true);
		if(mSearchInputBar != null){
			mSearchInputBar.clearFocus();
			mSearchInputBar.hideSoftKeyBoard();
		}
	}
	
	@Override
	public boolean parseData(ArrayList<HashMap<String, String>> dataList, int listType) {
		return false;
	}
	@Override
	public boolean parseData(ArrayList<HashMap<String, String>> dataList, int listType, Object param) {
		return false;
	}
	@Override
	public boolean parseData(DlnaContainer[] containerlist, int listType, int totalitems) {
		return false;
	}
	@Override
	public boolean parseData(DlnaContainer[] containerlist, int listType, int totalitems, Object param) {
		return false;
	}
	/**
	 * Validates the key from getKeys and runs the parser that matches the list type (2 cloud, 1
	 * local) and category. Collection rows get their pin status loaded. The keyword is checked
	 * again before posting, since it may have changed during parsing. An empty list is still
	 * posted so mQueryCount counts down. Always returns false.
	 */
	@Override
	public boolean parseCursor(ArrayList<Cursor> cursorList, int listType, Object param) {
		String[] split = ((String)param).split("f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752");
		if(split.length < 2){
			L.w(TAG, "key word length is invalid.");
			return false;
		}
		if(mKeyWord == null){
			L.w(TAG, "mKeyWord is null");
			return false;
		}
		if(!mKeyWord.equals(split[1])){
			L.w(TAG, "keyWord: " + mKeyWord + ", split[1]: " + split[1]);
			return false;
		}
		
		// The text before the separator is the category digit 1, 2 or 4 written by getKeys.
		int category = Integer.valueOf(split[0]).intValue();
		boolean valid = false;
		if (cursorList != null) {			
			ArrayList<FragItemObj.PlayerAudioInfo> tempList = new ArrayList<FragItemObj.PlayerAudioInfo>();
			Cursor cursor = cursorList.get(0);
			if(cursor == null){
				L.e(TAG, "cursor is null, the search process might be terminated.");
				return false;
			}
			L.i(TAG, "adapter: " + category + ", cursor size: " + cursor.getCount());
			
			if(listType == 2){
				valid = false;
				switch(category){
				case 1:
					valid = parseCloudAlbumCursor(cursor, tempList);
					mPinHandler.loadCollectionPinStatus(tempList, category);
					break;
				case 2:
					valid = parseCloudArtistCursor(cursor, tempList);
					mPinHandler.loadCollectionPinStatus(tempList, category);
					break;
				case 4:
					valid = parseCloudSongCursor(cursor, tempList);
					break;
				default:
					break;
				}
				// Pending downloads are re-requested only when the cursor held rows.
				if(valid)
					resumeDownload(tempList, mPinManager);
			}else if(listType == 1){
				switch(category){
					case 1:
						parseLocalAlbumCursor(cursor, tempList);
						break;
					case 2:
						parseLocalArtistCursor(cursor, tempList);
						break;
					case 4:
						parseLocalSongCursor(cursor, tempList);
						break;
					default:
						break;
					}
			}
			if(split[1].equals(mKeyWord))
				mHandler.sendMessage(mHandler.obtainMessage(AppHandler.MSG_UPDATE_SEARCH_RESULT, category, 0, tempList));		
		}
		return false;
	}
	
	/**
	 * Lists playlist names in a dialog of type 0. The chosen name comes back through
	 * mDialogResultListener.
	 */
	private void addToPlayList(){
		ArrayList<PlayList> playLists = mPlaylistHandler.getPlaylists();
		if(playLists != null){
			ArrayList<String> plName = new ArrayList<String>();
			for(PlayList playlist : playLists){
				plName.add(playlist.Name);			
			}		
			mSelectPlaylistDialog.setDialogType(0);
			mSelectPlaylistDialog.setPlaylist(plName);
			mSelectPlaylistDialog.show();
		}
	}

	/**
	 * Shows the progress dialog, then adds the long-clicked item to the chosen playlist, passing
	 * its category and the current cloud PC id.
	 */
	private final SelectPlaylistDialog.OnDialogResultListener mDialogResultListener = new SelectPlaylistDialog.OnDialogResultListener() {

		@Override
		public void onResult(int action, String name) {
			mProgressDialog.show();
			ArrayList<FragItemObj.BaseListItem> targetList = new ArrayList<FragItemObj.BaseListItem>();
			targetList.add(mCurrentSelectedItem);
			mPlaylistHandler.startAddToPlaylist(mHandler,  action, name, targetList, mCurrentSelectedItem.category, mCloudPCId);
		}	
	};	
	
	@Override
	public void sendUpdateNotify(long obj) {
		
	}
	
	/**
	 * The checked flag marks the target row for message 6001 and for the pin calls, so every other
	 * row is unchecked first.
	 */
	private void clearItemCheckStatus(){
		if(sAllResultList != null){
			for(FragItemObj.PlayerAudioInfo item : sAllResultList){
				item.checked = false;
			}
		}
	}
	
	public void setIoacState(int ioacState){
		mIoacState = ioacState;
	}
	
	public void invalideListView(){
		if(mListView != null){
			mListView.invalidateViews();
		}
	}
	
	public Handler getHandler(){
		return mHandler;
	}
	
	/**
	 * Every option first makes the long-clicked item the only checked row. Download logs an
	 * analytics event and then falls through to the shared pin path with pin true, while
	 * remove-cache uses pin false. In hide-cloud mode, unpinning removes the item from its
	 * category and rebuilds the list.
	 */
	private QuickActionPopupWindow.OnQuickItemClickListener mContextMenuClickListener = new QuickActionPopupWindow.OnQuickItemClickListener(){

		@Override
		public void onClick(View contentView, int id, int position) {
			clearItemCheckStatus();
			mCurrentSelectedItem.checked = true;
			ArrayList<FragItemObj.PlayerAudioInfo> tempList = new ArrayList<FragItemObj.PlayerAudioInfo>();
			tempList.add(mCurrentSelectedItem);
			boolean needRefreshUi = false;
			switch(id){
			case R.string.quick_item_play:{
				MusicPlayerManager mgr = new MusicPlayerManager(mFragActivity);
				if(!mIsHomeShare){
					if(MusicUtils.isContainerType(mCurrentSelectedItem.category)){
						FragItemObj.MusicSelectedList selectedList = generateMusicSelectedList(tempList);
						if(selectedList != null){
							mgr.playMultiSelectCollections(selectedList, tempList, false);
						}else{
							return;
						}
					}else{
						mgr.playSearchResults(sAllResultList.indexOf(mCurrentSelectedItem), tempList);
					}
				}else{
					mgr.playDlnaMusic(DLNASearchParam.DEVICE_ID, 4, sAllResultList.indexOf(mCurrentSelectedItem) - 1);
				}
				break;
			}
			case R.string.menu_add_to_playlist:
				addToPlayList();
				break;
			case R.string.menu_download:
				AnalyticsUtil.getInstance().sendEvent("download", "cloud", 0L);
			case R.string.menu_remove_cache:
				boolean pin = true;
				if(id == R.string.menu_download){
					pin = true;
				}else{
					pin = false;
				}
				if(MusicUtils.isContainerType(mCurrentSelectedItem.category)){
					needRefreshUi = mPinHandler.pinCollections(mCurrentSelectedItem.category, tempList, pin);
				}else{
					needRefreshUi = mPinHandler.pinItems(null, tempList, pin);
				}		
				if(needRefreshUi){
					if(!pin && MusicUtils.sHideCloudContent){
						switch(mCurrentSelectedItem.category){
							case 1:
								sAlbumResultList.remove(mCurrentSelectedItem);
								break;
							case 2:
								sArtistResultList.remove(mCurrentSelectedItem);
								break;
							case 4:
								sSongResultList.remove(mCurrentSelectedItem);
								break;
							default:
								break;
						}
						loadListItem();
						checkContentIsEmpty();
					}
					mListView.invalidateViews();
				}
				break;
			case R.string.menu_save:
				saveDlnaContents();
				break;	
			case R.string.quick_item_delete:{
				boolean needPopupDialog = false;
				if(MusicUtils.isContainerType(mCurrentSelectedItem.category)){
					needPopupDialog = mDeleteHandler.deleteCollections(mCurrentSelectedItem.category, tempList);
				}else{
					needPopupDialog = mDeleteHandler.deleteItems(tempList);
				}
				if(needPopupDialog){
					mProgressDialog.show();
				}
				break;
			}
			case R.string.menu_view_details:
				if(mIsHomeShare){
					DetailDialogBuilder.DetailDialogInfo info = InfoGenerator.getDetailInfo(mCurrentSelectedItem.id, mFragActivity.getDBManager(), 4, mFragActivity);
					if (info != null) {
						DetailDialogBuilder builder = new DetailDialogBuilder(mFragActivity);
						builder.setInfo(info);
						builder.show();
					}
				}else{			
					DetailDialog dlg = new DetailDialog(mFragActivity, mCurrentSelectedItem.category);
					dlg.setItem(mCurrentSelectedItem);
					dlg.show();
				}
				break;
			default:
				break;
			}
			mContextMenu.dismiss();
		}	
	};
	
	/**
	 * Remembers the pressed row for the context menu and its dialogs. Returning true consumes the
	 * long press so no click follows.
	 */
	private final AdapterView.OnItemLongClickListener mListItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View view,
				int position, long arg3) {
			mCurrentSelectedItem = sAllResultList.get(position);
			mContextMenu.show(view, position, !mIsHomeShare, mCurrentSelectedItem.category, mCurrentSelectedItem);		
			return true;
		}
	};
	
	/**
	 * Rebuilds the song results from stored DLNA audio results. Rows with a non-numeric or
	 * non-music group are skipped. If a name no longer contains the keyword, it returns before
	 * rebuilding. Durations below 1000 are scaled by 1000, so 215 becomes 215000 and 215000 stays.
	 */
	private void parseDlnaList(){
		clearCachedResult(false);
		ArrayList<DlnaSearchResult> searchResultlist = mFragActivity.getDBManager().getSearchResultsByMediaType(1L,
				2147483647L, "MediaType_Audio");
		if (searchResultlist != null) {
			for (DlnaSearchResult searchResult : searchResultlist) {
				int groupId = 0;
				try {
					groupId = Integer.parseInt(searchResult.getGroupId());
				} catch (NumberFormatException ex) {
					continue;
				}
				//only music results are listed
				if(groupId != DlnaSearchResult.GroupId.MUSIC.ordinal()){
					continue;
				}
				if(mKeyWord.length() == 0
						|| !searchResult.getItemName().contains(mKeyWord)){
					L.i(TAG, "search result is out-of-date."); 
					return;
				}
				FragItemObj.PlayerAudioInfo pai = new FragItemObj.PlayerAudioInfo();
				pai.category = 4;
				pai.id = searchResult.getDbId();
				pai.source = 4;
				pai.type = 0;
				pai.title = searchResult.getItemName();
				pai.albumName = searchResult.getMusicAlbum();
				pai.artistName = searchResult.getArtist();
				pai.objectId = String.valueOf(searchResult.getDbId());
				pai.url = searchResult.getUrl();
				long duration = searchResult.getMusicDuration();
				if(duration < 1000){
					duration *= 1000;
				}
				pai.duration = duration;
				pai.durationText = TimeFormatter
						.makeShortTimeString(pai.duration);
				pai.thumbUrl = searchResult.getAlbumUrl();
				pai.mimeType = searchResult.getFormat();
				pai.trackNumber = Sys.strToIntDef(
								searchResult.getTrackNo(), 0);
				pai.size = searchResult.getFileSize();
				pai.subtitle = MusicUtils.createSubtitle(pai.category, pai.albumName, pai.artistName, pai.durationText, pai.albumCountText, pai.songCountText);
				if(sSongResultList == null){
					sSongResultList = new ArrayList<FragItemObj.PlayerAudioInfo>();
				}
				sSongResultList.add(pai);
			}
			loadListItem();
			if(!sAllResultList.isEmpty()){
				mListView.setVisibility(View.VISIBLE);
			}			
		}
	}
	
	/**
	 * parseCursor has already rejected a null cursor. Row decoding is delegated to DataManager,
	 * and a false return skips the row.
	 */
	private boolean parseLocalSongCursor(Cursor cursor, ArrayList<FragItemObj.PlayerAudioInfo> list){
		if(!cursor.moveToFirst()){
			return false;
		}else{
			do {
				FragItemObj.PlayerAudioInfo item = new FragItemObj.PlayerAudioInfo();
				item.source = 1;
				item.category = 4;
				if(!mDataManager.parseLocalAudioInfo(item, cursor)){
					L.w(TAG, "Skip the invalid item whose title or objectId is null, it should be a MediaStore error.");
					continue;
				}			
				item.subtitle = MusicUtils.createSubtitle(item.category, item.albumName, item.artistName, item.durationText, item.albumCountText, item.songCountText);
				list.add(item);
			}while(cursor.moveToNext());
		}
		return true;
	}
	
	/**
	 * The album art column becomes thumbUrl, and the total size is filled in by DataManager before
	 * the shared base method formats the texts.
	 */
	private boolean parseLocalAlbumCursor(Cursor cursor, ArrayList<FragItemObj.PlayerAudioInfo> list){
		if(!cursor.moveToFirst()){
			return false;
		}else{
			do {
				FragItemObj.PlayerAudioInfo item = new FragItemObj.PlayerAudioInfo();
				long albumId = cursor.getLong(cursor.getColumnIndexOrThrow(Audio.Albums._ID));
				item.objectId = String.valueOf(albumId);
				if(item.objectId == null){
					L.w(TAG, "Skip the invalid item whose objecId is null.");
					continue;
				}
				item.source = 1;
				item.category = 1;
				item.title = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow(Audio.Albums.ALBUM)), "");
				item.thumbUrl = cursor.getString(cursor.getColumnIndexOrThrow(Audio.AlbumColumns.ALBUM_ART));
				item.genThumbHash();
				item.artistName = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow(Audio.Albums.ARTIST)), "");
				item.albumCount = 1;
				mDataManager.getLocalCollectionTotalSize(item, 1);
				parseLocalCollectionCursorBase(item, 1);
				list.add(item);
			}while(cursor.moveToNext());
		}
		return true;
	}
	
	private boolean parseLocalArtistCursor(Cursor cursor, ArrayList<FragItemObj.PlayerAudioInfo> list){
		if(!cursor.moveToFirst()){
			return false;
		}else{
			do {
				FragItemObj.PlayerAudioInfo item = new FragItemObj.PlayerAudioInfo();
				item.source = 1;
				item.category = 2;
				long id = cursor.getLong(cursor.getColumnIndexOrThrow(Audio.Artists._ID));
				item.objectId = String.valueOf(id);
				item.title = cursor.getString(cursor.getColumnIndexOrThrow(Audio.Artists.ARTIST));
				item.albumCount = cursor.getInt(cursor.getColumnIndexOrThrow(Audio.Artists.NUMBER_OF_ALBUMS));
				mDataManager.getLocalCollectionTotalSize(item, 2);
				item.genThumbHash();			
				parseLocalCollectionCursorBase(item, 2);
				list.add(item);
			}while(cursor.moveToNext());
		}
		return true;
	}
	
	/**
	 * Formats the count texts from songCount and albumCount already on the item. The subtitle gets
	 * no album name or duration.
	 */
	private void parseLocalCollectionCursorBase(FragItemObj.PlayerAudioInfo item, int category){
		String txt = mFragActivity.getResources().getString(R.string.number_of_song);
		item.songCountText = MessageFormat.format(txt, item.songCount);
		txt = mFragActivity.getResources().getString(R.string.number_of_album);
		item.albumCountText = MessageFormat.format(txt, item.albumCount);
		item.updateDisplayName();
		item.source = 1;
		item.subtitle = MusicUtils.createSubtitle(category, null, item.artistName, null, item.albumCountText, item.songCountText);
	}
	
	/**
	 * Saves the long-clicked item's URL, title, MIME type and size when
	 * MusicUtils.checkCanSaveFrom allows it. Completion arrives as message 5003.
	 */
	private void saveDlnaContents(){
		if(MusicUtils.checkCanSaveFrom(mFragActivity)){
			mDLNAContextMenuAct.startDLNASaveFrom(
					new String[]{mCurrentSelectedItem.url},
					new String[]{mCurrentSelectedItem.title},
					new String[]{mCurrentSelectedItem.mimeType},
					mCurrentSelectedItem.size,
					0);
		}
	}
	
	/**
	 * Reports a changed cloud PC id only while signed in. The new id is stored, so the next call
	 * returns false until it changes again.
	 */
	public boolean isCloudIdChanged(){
		if(Sys.isSignedInAcerCloud(mFragActivity)){
			long cloudPcId = Sys.getCloudPCInfoInGlobalSP(mFragActivity, "cloud_pc_device_id", Long.MAX_VALUE);
			if(cloudPcId != mCloudPCId){
				mCloudPCId = cloudPcId;
				return true;
			}
		}
		return false;
	}
}
