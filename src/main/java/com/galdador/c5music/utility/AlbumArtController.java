/*
 * Lays album-art images over a RelativeLayout that sits above a ListView and moves them as the
 * list scrolls, so each picture follows its album's header row. addImageViewList builds a frame
 * view and an art view for one header position and stores them in call order as an AlbumArt.
 * setArtsLocation is then given the list's first visible position, and each AlbumArt sets its
 * vertical translation from the list's child rows. An art pins to the top while its album scrolls
 * past and is pushed up by the next art's header, so entries are expected in ascending header
 * order.
 */
package com.galdador.c5music.utility;

import android.content.Context;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.galdador.c5music.R;
import com.galdador.cloudbaselib.utility.Graphic;

import java.util.ArrayList;

public class AlbumArtController {
	private static final String TAG = "AlbumArtController";
	
	private static final int LOCATE_TOP = 0;
	/**
	 * Translation that pushes an art far below the layout when its header row has not scrolled
	 * into view yet.
	 */
	private static final int LOCATE_BOTTOM = 2147483647;//Integer.MAX_VALUE;
	
	private int mFrameWidth = 5;
	/**
	 * Margins leave room for the frame border and start in dp (15 = 5 + 10). The constructor body
	 * runs after these initializers and converts them to pixels.
	 */
	private int mMarginTop = mFrameWidth + 10;
	private int mMarginLeft = mFrameWidth + 10;
	
	private final int ART_ALIGN_TOP = 0;
	private final int ART_ALIGN_BOTTOM = 1;
	
	private ListView mListView = null;
	private RelativeLayout mView = null;
	private ArrayList<AlbumArt> mAlbumArtList = null;
	private Context mContext = null;
	
	private int mAlbumArtResId = android.R.color.transparent;
	private int mAlbumArtFramId = R.drawable.ic_music_albumview_default_info;
	
	private int mAlbumArtLayoutParamWidth = 174;
	private int mAlbumArtLayoutParamHeight = 174;
	
	/**
	 * The frame is 10 dp larger than the art, which is one frame width of 5 on each side (174 + 2
	 * * 5 = 184).
	 */
	private int mAlbumArtFramLayoutParamWidth = 184;
	private int mAlbumArtFramLayoutParamHeight = 184;
	
	public AlbumArtController(Context context,ListView listview, RelativeLayout v){
		mListView = listview;
		mView = v;
		mAlbumArtList = new ArrayList<AlbumArtController.AlbumArt>();
		mContext = context;
		
		float density = Graphic.getDensity(mContext);
		
		// Converts dp to pixels. At density 2.0 the art becomes 348 px and the frame 368 px. The
		// int cast truncates, so odd densities may lose a pixel.
		mAlbumArtLayoutParamWidth = (int)(mAlbumArtLayoutParamWidth * density);
    	mAlbumArtLayoutParamHeight = (int)(mAlbumArtLayoutParamHeight * density);
    	
    	mAlbumArtFramLayoutParamWidth = (int)(mAlbumArtFramLayoutParamWidth * density);
    	mAlbumArtFramLayoutParamHeight = (int)(mAlbumArtFramLayoutParamHeight * density);
    	
    	mMarginTop = (int) (mMarginTop * density);
    	mMarginLeft = (int)(mMarginLeft * density);
    	mFrameWidth = (int)(mFrameWidth * density);
  
	}
	
	public void clear(){
		// Views are removed first and the bitmaps are then dropped, so nothing in the list still
		// shows an image once it is cleared.
		mView.removeAllViews();
		
		for(AlbumArt art:mAlbumArtList){
			if(art != null){
				art.getImageView().setImageBitmap(null);
			}
		}
		
		mAlbumArtList.clear();
	}
	
	/**
	 * Returns the art of the first entry whose header position matches, or null when no entry was
	 * added for that position.
	 */
	public ImageView getImageViewByPosition(int position){
		for(AlbumArt art:mAlbumArtList){
			if(art.getAlignTopItem() == position){
				return art.getImageView();
			}
		}
		
		return null;
	}
	
	public void addImageViewList(int alignedItem){
		
		
		RelativeLayout.LayoutParams imageParam = new RelativeLayout.LayoutParams(
				mAlbumArtLayoutParamWidth,
				mAlbumArtLayoutParamHeight);
		imageParam.leftMargin = mMarginLeft;
		imageParam.topMargin = mMarginTop;
		
		RelativeLayout.LayoutParams frameParam = new RelativeLayout.LayoutParams(
				mAlbumArtFramLayoutParamWidth,
				mAlbumArtFramLayoutParamHeight);
		// The frame starts one frame width up and left of the art. With a 15 px margin and a 5 px
		// border, the frame spans 10 to 194 around an image at 15 to 189.
		frameParam.leftMargin = mMarginLeft - mFrameWidth;
		frameParam.topMargin = mMarginTop - mFrameWidth;
		
		ImageView artFrame = new ImageView(mContext);
		artFrame.setLayoutParams(frameParam);
		artFrame.setImageDrawable(mContext.getResources().getDrawable(mAlbumArtFramId));
		// The frame is added before the image, so the image is drawn on top of it inside the
		// layout.
		mView.addView(artFrame);

		ImageView iv = new ImageView(mContext);
		iv.setLayoutParams(imageParam);
		// A transparent placeholder stays until a caller sets a bitmap through
		// getImageViewByPosition.
		iv.setImageDrawable(mContext.getResources().getDrawable(mAlbumArtResId));
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		mView.addView(iv);
		
		AlbumArt art = new AlbumArt(iv, artFrame,alignedItem);
		mAlbumArtList.add(art);
		
	}
	
	public void setArtsLocation(int firstVisibleItem){
		for(AlbumArt art:mAlbumArtList){
			art.setVerticalPosition(firstVisibleItem);
		}
	}

	class AlbumArt{
		private ImageView mImageView = null;
		private ImageView mArtFrame = null;
		private int mAlignTopItem = 0;
		/**
		 * TOP means the art follows its own header or pins to the top of the view. BOTTOM means
		 * its bottom edge is held against the next art's header.
		 */
		private int mAlignType = ART_ALIGN_TOP;
		/**
		 * Row height is read once from the first child and reused in later offset sums, which
		 * assumes all rows share one height.
		 */
		private int mItemHeight = 0;
		
		public AlbumArt(ImageView iv,ImageView artFrame,int item){
			mImageView = iv;
			mArtFrame = artFrame;
			mAlignTopItem = item;
		}
		
		public ImageView getImageView(){
			return mImageView;
		}
		
		public int getAlignTopItem(){
			return mAlignTopItem;
		}
		
		public int getAlignType(){
			return mAlignType;
		}
				
		/**
		 * Gives the header row's top in pixels when that row is on screen, else -1. With a header
		 * at 4 and first visible 2, it reads child 2. A row partly scrolled off has a negative
		 * top, so callers treat it like a hidden row.
		 */
		private int getAlignTopItemPosition(int firstVisibleItem){
			return ((mAlignTopItem >= firstVisibleItem) && mListView.getChildAt(mAlignTopItem - firstVisibleItem)!= null)
					? mListView.getChildAt(mAlignTopItem - firstVisibleItem).getTop() :-1;
		}
		
		public void setVerticalPosition(int firstVisibleItem){
			// The following art in the list marks the row where this art has to stop.
			int nextArt = mAlbumArtList.indexOf(AlbumArt.this) + 1;
			int lastVisibleItem = mListView.getLastVisiblePosition();
			
			int locY;
			
			if(mItemHeight == 0){
				mItemHeight = mListView.getChildAt(0).getHeight();
			}
			
			if(nextArt < mAlbumArtList.size()){
				int alignedBottom = mAlbumArtList.get(nextArt).getAlignTopItem();
				
				if(mAlignType == ART_ALIGN_TOP){
					// While the art's own header sits at or below the top edge, the art rides
					// along with that row.
					if( getAlignTopItemPosition(firstVisibleItem) >= 0){
						locY = mListView.getChildAt(mAlignTopItem - firstVisibleItem).getTop();
						mArtFrame.setTranslationY(locY);
						mImageView.setTranslationY(locY);
					}else{
						// Once the header has scrolled off, the art pins to the top. The next
						// header may then still push it upward.
						mArtFrame.setTranslationY(0);
						mImageView.setTranslationY(0);
						
						if(alignedBottom >= firstVisibleItem && alignedBottom <= lastVisibleItem){
							int nextAlbumTitlePosition = mListView.getChildAt(alignedBottom - firstVisibleItem).getTop();
							// The next header has reached the frame's bottom. With a 184 px frame
							// and the header at 120, the art moves to -64 and switches to bottom
							// alignment.
							if(nextAlbumTitlePosition < mArtFrame.getTranslationY() + mArtFrame.getHeight()){
								mArtFrame.setTranslationY(nextAlbumTitlePosition - mArtFrame.getHeight());
								mImageView.setTranslationY(nextAlbumTitlePosition - mArtFrame.getHeight());
								mAlignType = ART_ALIGN_BOTTOM;
							}
						}else if(alignedBottom < firstVisibleItem){
							// The next header is already above the view. Its offset is the skipped
							// rows times the row height plus the first row's hidden part: 3 rows
							// of 100 with top -40 give -340. The art's bottom rests on that header.
							locY = -(firstVisibleItem - alignedBottom) * mItemHeight - StrictMath.abs(mListView.getChildAt(0).getTop()) - mArtFrame.getHeight();
							mArtFrame.setTranslationY(locY);
							mImageView.setTranslationY(locY);
						}else if(alignedBottom > lastVisibleItem){
							// The next header is still below the view. The art is hidden below
							// when its own header has not appeared yet, and pinned to the top
							// otherwise.
							if(mAlignTopItem > lastVisibleItem){
								mImageView.setTranslationY(LOCATE_BOTTOM);
								mArtFrame.setTranslationY(LOCATE_BOTTOM);
							}else{
								mImageView.setTranslationY(LOCATE_TOP);
								mArtFrame.setTranslationY(LOCATE_TOP);
							}
						}
					}
				}else if(ART_ALIGN_BOTTOM == mAlignType){
					// The art tracks the next header. When that would put it at or below the top
					// edge, it snaps back to the top and returns to top alignment.
					if(alignedBottom >= firstVisibleItem && alignedBottom <= lastVisibleItem){
						int nextAlbumTitlePosition = mListView.getChildAt(alignedBottom - firstVisibleItem).getTop();
						mArtFrame.setTranslationY(nextAlbumTitlePosition - mArtFrame.getHeight());
						mImageView.setTranslationY(nextAlbumTitlePosition - mArtFrame.getHeight());
						if(mArtFrame.getTranslationY() >= LOCATE_TOP){
							mImageView.setTranslationY(LOCATE_TOP);
							mArtFrame.setTranslationY(LOCATE_TOP);
							mAlignType = ART_ALIGN_TOP;
						}
					}else if(alignedBottom < firstVisibleItem){
						// The next header has scrolled above the view, so the art is placed above
						// the view by the skipped rows' height.
						locY = -(firstVisibleItem - alignedBottom) * mItemHeight - StrictMath.abs(mListView.getChildAt(0).getTop() - mArtFrame.getHeight());
						mImageView.setTranslationY(locY);
						mArtFrame.setTranslationY(locY);
					}
				}

			}else{
				// The last art has no following header, so it only follows its own header, pins to
				// the top, or is hidden below until its header is reached.
				if(mAlignTopItem <= lastVisibleItem){
					if( getAlignTopItemPosition(firstVisibleItem) >= 0){
						locY = mListView.getChildAt(mAlignTopItem - firstVisibleItem).getTop();
						mImageView.setTranslationY(locY);
						mArtFrame.setTranslationY(locY);
					}else{
						mImageView.setTranslationY(LOCATE_TOP);
						mArtFrame.setTranslationY(LOCATE_TOP);
					}
				}else{
					mImageView.setTranslationY(LOCATE_BOTTOM);
					mArtFrame.setTranslationY(LOCATE_BOTTOM);
				}
			}
		}
	}
}
