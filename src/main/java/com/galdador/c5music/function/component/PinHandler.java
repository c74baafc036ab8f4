/*
 * Keeps the pin state of list items in step with a PinManager that queues pin and unpin requests
 * for local copies of cloud items. The load methods read stored pin state from the manager into
 * the items, copy it onto repeated playlist entries, re-queue some entries when free space allows,
 * and reconcile the album pin with whether every item in the list is pinned. The pin methods
 * filter the selected items, check free download space and then the network through the hosting
 * MainActivity, send the requests, and call updatePined on each item they change. Each album pin
 * or unpin request they send also raises MainActivity.sUpdatePinOnResume. The pin methods cast the
 * stored context to MainActivity, so when pinning the instance must be built with one.
 */
package com.galdador.c5music.function.component;

import android.content.Context;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.c5music.R;
import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.function.component.FragItemObj.BaseListItem;
import com.galdador.c5music.function.component.FragItemObj.PlayerAudioInfo;
import com.galdador.c5music.utility.MusicUtils;
import com.galdador.cloudbaselib.component.downloader.PinManager;
import com.galdador.cloudbaselib.utility.Sys;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PinHandler {
    private static final String TAG = "PinHandler";

    /**
     * Used for toasts, storage lookups, preferences and the network check; the pin paths cast it
     * to MainActivity.
     */
    private Context mContext;
    /**
     * Created once from the same context; every request and status query in this class goes
     * through it, and getPinManager hands out this same instance.
     */
    private PinManager mPinManager;

    public PinHandler(Context context) {
        mContext = context;
        mPinManager = new PinManager(mContext);
    }

    public PinManager getPinManager() {
        return mPinManager;
    }

    /**
     * Sets each collection's status from the manager's album pin answers: every non-upload item
     * first gets status 33, then the answers may raise it to 8.
     */
    public void loadCollectionPinStatus(List<? extends BaseListItem> list, int adapterType) {
        ArrayList<String> objectList = new ArrayList<String>();
        if(list != null) {
            ArrayList<BaseListItem> tempList = new ArrayList<BaseListItem>();
            for(BaseListItem item : list) {
                if(item != null) {
                    if(item.direction == 2) {
                        //upload items should not be pinned.
                        continue;
                    }
                    
                    // Adapter type 1 keys collections by objectId and any other type by title; an
                    // item lacking that key keeps status 33 and is not queried.
                    if(adapterType == 1) {
                        if(item.objectId != null) {
                            objectList.add(item.objectId);
                            // tempList grows in step with objectList, so result[i] below belongs
                            // to tempList.get(i).
                            tempList.add(item);
                        }
                    }else {
                        if(item.title != null) {
                            objectList.add(item.title);
                            tempList.add(item);
                        }
                    }
                    item.status = 33;
                }
            }

            // The returned array is read by index against tempList, so the manager must answer in
            // the order sent and with no more entries than were sent.
            Boolean[] result = mPinManager.getAlbumPinStatusById(objectList);
            if(result != null) {
                for(int i = 0; i < result.length; i ++) {
                    BaseListItem item = tempList.get(i);
                    if(result != null && item != null) {
                        // A true answer with pinnedCount 0 gives 33 and with pinnedCount 3 gives
                        // 8; a false answer still gives 8 when pinnedCount equals songCount, as
                        // with 12 of 12 or 0 of 0, and otherwise leaves 33.
                        if(result[i]) {
                            if(item.pinnedCount == 0) {
                                item.status = 33;
                            }else {
                                item.status = 8;
                            }
                        }else if(item.pinnedCount == item.songCount){
                            item.status = 8;
                        }
                        
                        item.updatePined();
                    }
                }
                // Only the local working list is cleared; the items keep their new statuses.
                tempList.clear();
            }
        }
    }

    /**
     * Optionally refreshes item statuses from the manager, re-queues entries in status 16 (or
     * status 33 when the album is pinned) if space allows, then may queue an album pin or unpin so
     * the album matches its items.
     */
    public void loadContentPinStatus(boolean albumOnly, boolean checkPinStatus, ArrayList<? extends BaseListItem> list, int mode, String albumName) {
        if(list != null) {
            // Album correction is turned off whenever cloud content is hidden.
            albumOnly &= !MusicUtils.sHideCloudContent;
            
            long requestedSize = 0;
            // True only when the check methods built a separate copy that must be cleared at the
            // end.
            boolean deleteListWhenAllFinished = true;
            ArrayList<BaseListItem> repinPendingList = new ArrayList<BaseListItem>();
            ArrayList<BaseListItem> statusList = null;
            // When checkPinStatus is set, statuses come from the manager and the copied list is
            // walked; mode 5 takes the playlist path, which queries each objectId once.
            if(checkPinStatus) {
                boolean isPlaylist = (mode == 5);
                if(isPlaylist) {
                    statusList = checkPlaylistContentPinStatus(list);
                }else {
                    statusList = checkContentPinStatus(list);
                }
            }
            
            boolean albumPined = false;
            if(albumName != null) {
                albumPined = getAlbumPined(albumName);
            }else {
                // Without an album name there is no album to correct, so albumOnly is forced off.
                albumOnly = false;
            }
            
            BaseListItem [] itemArray = null;
            if(statusList != null) {
                itemArray = statusList.toArray(new BaseListItem[0]);
            }else {
                itemArray = list.toArray(new BaseListItem[0]);
                // Walking the caller's own list leaves statusList null, so it must not be cleared
                // later.
                deleteListWhenAllFinished = false;
            }

            BaseListItem item;
            int length = itemArray.length;
            boolean isAdded = false;
            boolean isPinned = false;
            // While paused, nothing is queued and no updatePined runs, but album correction below
            // can still happen.
            if(Sys.isDownloadPausedByUser(mContext)) {
                //we don't pin any item if download is paused.
            }else {
                for (int i = 0; i < length; i++) {
                    item = itemArray[i];
                    if(item != null) {
                        isAdded = false;
                        
                        // The cast requires each item here to be a PlayerAudioInfo; type 1 entries
                        // are skipped untouched.
                        if(((PlayerAudioInfo)item).type == 1) {
                            continue;
                        }
                        
                        if(item.direction == 2) {
                            //upload items should not be pinned.
                            continue;
                        }
                        
                        // Status 16 entries are always re-requested; status 33 entries are added
                        // too when the album itself is pinned.
                        isPinned = (item.status == 16);
                        if(albumPined) {
                            isPinned |= (item.status == 33);
                        }

                        if(item.status == 2){
                            //update pinning progress
                            retrieveDownloadProgress(item);
                        }

                        // The placeholder entry with objectId fakeItem_objectId is never queued.
                        if(isPinned && !item.objectId.equals("fakeItem_objectId")) {
                            isAdded = true;
                        }
                        
                        if(isAdded) {
                            L.i(TAG, "status[i].getStatus() = " + item.status + ", request pin request");
                            requestedSize += item.size;
                            repinPendingList.add(item);
                        }
                        // Runs for every item that reached this point, queued or not.
                        item.updatePined();
                    }
                }
            }
            
            if(repinPendingList.size() > 0) {
                // The whole batch is dropped, not trimmed, unless its summed size is strictly
                // below the free space; 500 bytes requested with 500 free skips everything.
                if(requestedSize < getDownloadPathFreeSpace()) {
                    mPinManager.addItemPinRequest(repinPendingList);
                    
                    BaseListItem repinItem;
                    for(int i = 0; i < repinPendingList.size(); i ++) {
                        repinItem = repinPendingList.get(i);
                        // Second refresh, after the request, since the first call ran before the
                        // manager had the item.
                        repinItem.updatePined();
                    }
                }else {
                    L.w(TAG, "skip repin items because the free space is not enough.");
                }
            }

            // Playlists (mode 5) are excluded, and the correction counts over the caller's full
            // list, not the filtered copy.
            if(albumName != null && mode != 5) {
                if(albumOnly) {
                    correctAlbumPinStatus(list, albumPined, albumName, mode);
                }
            }

            if(deleteListWhenAllFinished) {
                // Clears only the copy built by a check method; the caller's list is untouched.
                statusList.clear();
            }
        }
    }
    
    /**
     * Progress is on a 0-to-10 scale: a 3,000,000-byte partial file of a 6,000,000-byte item gives
     * 0.5 × 10 = 5. Nothing changes when there is no local path or the file does not exist yet.
     */
    private void retrieveDownloadProgress(BaseListItem item) {
        if(item.localCopyPath != null) {
            File f = new File(item.localCopyPath);
            if(f.exists()) {
                item.percentage = (int)((float)f.length() / (float)item.size * 10.0f);
            }
        }
    }
    
    @Deprecated
    public void repinFailedItem(ArrayList<? extends BaseListItem> list) {
        int len= list.size();
        BaseListItem item;

        int connectionState = GlobalPreferencesManager.getInt(mContext, "cloud_pc_device_connection_state", 2);
        if(connectionState != 2) {
            L.i(TAG, "cloud pc is offline, skip triggering download failed item.");
            return;
        }

        ArrayList<BaseListItem> repinList = null;
        long requestSize = 0;
        for(int i = 0; i < len; i ++) {
            item = (BaseListItem)list.get(i);
            if(item != null) {
                if(item.status == 16) {
                    if(repinList == null) {
                        repinList = new ArrayList<BaseListItem>();
                    }
                    requestSize += item.size;
                    repinList.add(item);
                }
            }
        }

        if(repinList != null) {
            // Unlike loadContentPinStatus, a request exactly equal to the free space is allowed
            // here.
            if(requestSize > getDownloadPathFreeSpace()) {
                L.w(TAG, "skip repin items because the free space is not enough.");
            }else {
                mPinManager.addItemPinRequest(repinList);

                //update view pin status
                for(BaseListItem repinItem : repinList) {
                    // The pined flag is set directly rather than through updatePined.
                    repinItem.pined = true;
                }
            }
        }
    }

    /**
     * Queries the manager once per objectId and copies the answer onto later entries with the same
     * objectId.
     */
    private ArrayList<BaseListItem> checkPlaylistContentPinStatus(ArrayList<? extends BaseListItem> list) {
        ArrayList<BaseListItem> arrayList = new ArrayList<BaseListItem>();
        
        int len = list.size();
        BaseListItem item;

        // Used as a set of objectIds already seen; the values are always null.
        HashMap<String, Object> objectList = new HashMap<String, Object>();
        ArrayList<BaseListItem> duplicateItemList = new ArrayList<BaseListItem>();
        ArrayList<BaseListItem> toCheckItemList = new ArrayList<BaseListItem>();
        for(int i = 0; i < len; i ++) {
            //copy member
            item = list.get(i);
            if(item != null && item.objectId != null) {
                arrayList.add(item);
                
                // For entries A, B, A the first A and B are queried and the second A is kept as a
                // duplicate.
                if(!objectList.containsKey(item.objectId)) {
                    objectList.put(item.objectId, null);
                    toCheckItemList.add(item);
                }else {
                    duplicateItemList.add(item);
                }
            }
        }
        
        mPinManager.checkItemPinStatusByObjectId(toCheckItemList);
        
        int nonDuplicateSize = toCheckItemList.size();
        BaseListItem nonDuplicateItem;
        BaseListItem duplicate;
        int duplicateSize;
        if(duplicateItemList.size() > 0) {
            for(int i = 0; i < nonDuplicateSize; i ++) {
                nonDuplicateItem = toCheckItemList.get(i);
                duplicateSize = duplicateItemList.size();
                if(duplicateSize == 0) {
                    //break while all duplicate are used
                    break;
                }
                
                // Walking backwards lets matched duplicates be removed without skipping the next
                // index; the outer loop stops once every duplicate has been resolved.
                for(int j = duplicateSize - 1; j >= 0; j --) {
                    duplicate = duplicateItemList.get(j);
                    if(duplicate.objectId.equals(nonDuplicateItem.objectId)) {
                        // Only id, status, direction and localCopyPath are copied; the duplicate's
                        // other fields stay as they were.
                        duplicate.id = nonDuplicateItem.id;
                        duplicate.status = nonDuplicateItem.status;
                        duplicate.direction = nonDuplicateItem.direction;
                        duplicate.localCopyPath = nonDuplicateItem.localCopyPath;
                        duplicateItemList.remove(duplicate);
                    }
                }
            }
        }
        
        toCheckItemList.clear();
        
        // Holds every non-null entry with an objectId, duplicates included, in the caller's order.
        return arrayList;
    }
    
    private ArrayList<BaseListItem> checkContentPinStatus(ArrayList<? extends BaseListItem> list) {
        ArrayList<BaseListItem> arrayList = new ArrayList<BaseListItem>();
        
        int len = list.size();
        BaseListItem item;
        for(int i = 0; i < len; i ++) {
            //copy member
            item = (BaseListItem)list.get(i);
            if(item != null) {
                if(item.objectId != null) {
                    arrayList.add(item);
                }
                // Non-null items are reset to status 33 before the query; items without an
                // objectId keep 33 and are left out of the returned list.
                item.status = 33;
            }
        }

        mPinManager.checkItemPinStatus(arrayList);

        return arrayList;
    }
    
    /**
     * A null name gives false without querying the manager.
     */
    private boolean getAlbumPined(String albumName) {
        boolean albumPined = false;
        
        if(albumName != null) {
            albumPined = mPinManager.getAlbumPinStatusById(albumName);
        }

        return albumPined;
    }
    
    /**
     * Queues an album pin or unpin when the album's stored state differs from whether every entry
     * in the list is pined; an empty list does nothing.
     */
    private void correctAlbumPinStatus(ArrayList<? extends BaseListItem> list, boolean albumPined, String albumName, int mode) {
        if(albumName != null && list != null && list.size() != 0) {
            int count = 0;
            int listSize = list.size();
    
            //calculate pinned count
            for(BaseListItem item : list) {
                if(item != null && item.pined) {
                    count ++;
                }
            }
            
            boolean albumMustPined = false;
            // A null entry counts against the total, so a list holding a null never counts as
            // fully pinned.
            if(count == listSize) {
                albumMustPined = true;
            }
    
            //correct pin status
            if(albumMustPined != albumPined) {
                // For example, 8 of 8 pined with the album unpinned queues an album pin, 7 of 8
                // with the album pinned queues an unpin, and matching states send nothing.
                if(!albumPined) {
                    mPinManager.addAlbumPinRequestById(albumName);
                }else {
                    mPinManager.addAlbumUnpinRequestById(albumName);
                }
    
                MainActivity.sUpdatePinOnResume = true;
            }
        }
    }

    public boolean pinItem(String albumId, ArrayList<? extends BaseListItem> list, BaseListItem item, int portalPos, boolean isPin){
        return pinItemBase(albumId, list, item, portalPos, isPin, false);
    }

    public boolean pinPlaylistItem(String albumId, ArrayList<? extends BaseListItem> list, BaseListItem item, int portalPos, boolean isPin){
        return pinItemBase(albumId, list, item, portalPos, isPin, true);
    }

    /**
     * Pins or unpins one cloud PC item, mirrors its state onto playlist entries sharing its
     * objectId, then sets the album pin from the list; true only when a request was sent.
     */
    public boolean pinItemBase(String albumId, ArrayList<? extends BaseListItem> list, BaseListItem item, int portalPos, boolean isPin, boolean isPlaylist){
        boolean resultOk = false;

        if(item == null) {
            L.w(TAG, "item is null.");
            return false;
        }else if(((PlayerAudioInfo)item).type == 1) {
            return false;
        }

        // Items from any other source fall through with resultOk still false and no request sent.
        if (item.source != 2) {
            //only cloud pc items can be pinned
        } else {
            if(item.direction == 2) {
                //upload items should not be pinned.
                return false;
            }
            
            if (isPin) {
                // Only this item's size is checked, and only when pinning; unpinning skips both
                // the space and network checks.
                long freeSpace = getDownloadPathFreeSpace();
                if (item.size > freeSpace) {
                    Toast toast = Toast.makeText(mContext, R.string.message_no_enough_space, Toast.LENGTH_LONG);
                    toast.show();
                    return false;
                }
                
                //check network first
                if(!((MainActivity)mContext).checkNetworkIoac(2, portalPos, isPin)){
                    return false;
                }
            }

            if (isPin) {
                mPinManager.addItemPinRequest(item);
            } else {
                mPinManager.addItemUnpinRequest(item);
            }

            item.updatePined();
            
            // Other playlist entries with the same objectId take the new status, localCopyPath and
            // direction so every copy shows the same state; list must be non-null here.
            if(isPlaylist) {
                for(BaseListItem tmpItem:list){
                    if(tmpItem == null){
                        continue;
                    }

                    if(item != tmpItem && tmpItem.objectId.equals(item.objectId)){
                        tmpItem.status = item.status;
                        tmpItem.localCopyPath = item.localCopyPath;
                        tmpItem.direction = item.direction;
                        tmpItem.updatePined();
                    }
                }
            }
            
            // All entries pined queues an album pin, otherwise an unpin; either way the resume
            // flag is raised, so list must be non-null whenever albumId is given.
            if(albumId != null){
                int albumPineNum = 0;
                int listSize = list.size();
                for(BaseListItem tmpItem:list){
                    if(tmpItem != null && tmpItem.pined){
                        albumPineNum++;
                    }
                }
                
                if(albumPineNum!=listSize) {
                    mPinManager.addAlbumUnpinRequestById(albumId);
                    
                    MainActivity.sUpdatePinOnResume = true;
                }
                else{
                    mPinManager.addAlbumPinRequestById(albumId);
                    
                    MainActivity.sUpdatePinOnResume = true;
                }
            }

            resultOk = true;
        }
        return resultOk;
    }

    public boolean pinItems(String albumId, ArrayList<? extends BaseListItem> list, boolean isPin) {
        return pinItemsBase(albumId, list, isPin, false);
    }

    public boolean pinPlaylistItems(String albumId, ArrayList<? extends BaseListItem> list, boolean isPin) {
        return pinItemsBase(albumId, list, isPin, true);
    }

    /**
     * Batch form of pinItemBase for checked cloud PC items; returns false when nothing qualifies
     * or a check fails, true once requests are sent.
     */
    private boolean pinItemsBase(String albumId, ArrayList<? extends BaseListItem> list, boolean isPin, boolean isPlaylist) {
        boolean resultOk = false;

        int len;
        BaseListItem item;
        if(list == null){
            L.w(TAG, "item list is null.");
            return false;
        }

        ArrayList<BaseListItem> pinList = new ArrayList<BaseListItem>();
        ArrayList<BaseListItem> uncheckedList = new ArrayList<BaseListItem>();
        len = list.size();
        long usedSize = 0;
        for(int i = 0; i < len; i ++) {
            item = list.get(i);
            if(item != null) {
                if(item.source != 2){
                    //only cloud pc items can be pinned
                } else {
                    if(item.direction == 2) {
                        //upload items should not be pinned.
                        continue;
                    }
                    
                    // An entry is selected only if checked and not already in the target state:
                    // pinning picks checked unpined entries, unpinning picks checked pined ones.
                    if(item.checked && ((isPin && !item.pined) || (!isPin && item.pined))) {
                        pinList.add(item);
                        usedSize += item.size;
                    }else if(isPlaylist){
                        uncheckedList.add(item);
                    }
                }
            }
        }

        len = pinList.size();
        // Returns before any space or network check when nothing needs to change.
        if(len <= 0){
            return false;
        }

        if (isPin) {
            long freeSpace = getDownloadPathFreeSpace();
            // The summed size of all selected entries is compared, so one oversized batch refuses
            // every entry.
            if (usedSize > freeSpace) {
                Toast toast = Toast.makeText(mContext, R.string.message_no_enough_space, Toast.LENGTH_LONG);
                toast.show();
                return false;
            }
            
            //check network first
            if(!((MainActivity)mContext).checkNetworkIoac(2, -1, isPin)){
                return false;
            }
        }
        
        if(isPlaylist) {
            ArrayList<BaseListItem> actionList = new ArrayList<BaseListItem>();
            ArrayList<BaseListItem> duplicateList = new ArrayList<BaseListItem>();

            HashMap<String, Object> objectIdList = new HashMap<String, Object>();
            // Keeps the first selected entry per objectId for the request and moves later ones to
            // the duplicates.
            for(BaseListItem tmpItem:pinList){
                if(!objectIdList.containsKey(tmpItem.objectId)){
                    actionList.add(tmpItem);
                    objectIdList.put(tmpItem.objectId, null);
                }
                else{
                    duplicateList.add(tmpItem);
                }
            }

            // Unselected entries sharing an objectId with an action item join the duplicates, so
            // they show the new state too.
            if(uncheckedList.size() > 0){
                for(BaseListItem tmpItem:actionList){
                    for(BaseListItem unCheckedTmpItem:uncheckedList){
                        if(unCheckedTmpItem != null && unCheckedTmpItem.objectId.equals(tmpItem.objectId)){
                            duplicateList.add(unCheckedTmpItem);
                        }
                    }
                }
            }

            if (isPin) {
                // Only one request per objectId: selecting A, A and B sends the first A and B.
                mPinManager.addItemPinRequest(actionList);
            }
            else{
                mPinManager.addItemUnpinRequest(actionList);
            }
            
            int dupliCount;
            for(BaseListItem tmpItem:actionList){
                dupliCount = duplicateList.size();
                if(dupliCount <= 0){
                    break;
                }
                
                // Backwards so removals do not skip entries; the outer loop stops once all
                // duplicates are resolved.
                for(int i=duplicateList.size()-1; i>=0; i--){
                    BaseListItem tmpActionList = duplicateList.get(i);
                    //only copy the state to duplicates of the same object
                    if(tmpActionList.objectId == null ? tmpItem.objectId != null : !tmpActionList.objectId.equals(tmpItem.objectId)){
                        continue;
                    }
                    tmpActionList.status = tmpItem.status;
                    tmpActionList.direction = tmpItem.direction;
                    tmpActionList.localCopyPath = tmpItem.localCopyPath;
                    tmpActionList.updatePined();
                    duplicateList.remove(tmpActionList);
                }
            }

            objectIdList.clear();
            actionList.clear();
        
        } else {
            if (isPin) {
                mPinManager.addItemPinRequest(pinList);
            } else {
                mPinManager.addItemUnpinRequest(pinList);
            }
        }

        //update pinned view
        for(int i=0; i < pinList.size(); i++){
            // Refreshes every selected entry, including selected duplicates already refreshed
            // above.
            pinList.get(i).updatePined();
        }

        // Counts pined over the whole list, including entries skipped above, to decide between
        // album pin and unpin.
        if(albumId != null){
            int albumPineNum = 0;
            len = list.size();
            for(int i = 0; i < len; i ++){
                item = list.get(i);

                if(item != null && item.pined){
                    albumPineNum++;
                }
            }

            if(albumPineNum!=len) {
                mPinManager.addAlbumUnpinRequestById(albumId);
                
                MainActivity.sUpdatePinOnResume = true;
            }
            else{
                mPinManager.addAlbumPinRequestById(albumId);
                
                MainActivity.sUpdatePinOnResume = true;
            }
        }

        resultOk = true;
        return resultOk;
    }

    /**
     * Pins or unpins one collection; container items that exist only as uploads are refused, and
     * no source check is made here.
     */
    public boolean pinCollection(int mode,BaseListItem item,int portalPos,boolean isPin){
        boolean resultOk = false;
        
        if(item == null){
            L.w(TAG, "item is null.");
            return false;
        }else {
            if (MusicUtils.isContainerType(item.category)) {
                if (item.isUploadOnly()) {
                    return false;
                }
            }
        }


        if (isPin) {
            // Only pinning checks free space against the collection's size and then the network.
            long freeSpace = getDownloadPathFreeSpace();
            if (item.size > freeSpace) {
                Toast toast = Toast.makeText(mContext,
                        R.string.message_no_enough_space,
                        Toast.LENGTH_LONG);
                toast.show();
                return false;
            }
            //check network first
            if(!((MainActivity)mContext).checkNetworkIoac(2, portalPos, null)){
                return false;
            }
        }

        // Modes 1 to 3 set status 8 or 33 locally before asking the manager, keyed by objectId in
        // mode 1 and by title in modes 2 and 3; mode 4 sends an item request instead.
        switch(mode){
        case 1:
            if(isPin){
                item.status = 8;
            }else{
                item.status = 33;
            }
            item.updatePined();
            if(isPin){
                mPinManager.pinCollection(item.objectId, mode);        
            }else{
                mPinManager.unpinCollection(item.objectId, mode);
            }
            break;
        case 2:
        case 3:
            if(isPin){
                item.status = 8;
            }else{
                item.status = 33;
            }
            item.updatePined();
            if(isPin){
                mPinManager.pinCollection(item.title, mode);        
            }else{
                mPinManager.unpinCollection(item.title, mode);
            }
            break;
        case 4:
            if(isPin){
                mPinManager.addItemPinRequest(item);
            }else{
                mPinManager.addItemUnpinRequest(item);
            }
            item.updatePined();
            break;
        
        default:
            // Any other mode changes nothing yet still returns true.
            break;
        }
        
        resultOk=true;
        return resultOk;
    }

    /**
     * Batch form of pinCollection over checked cloud PC entries not already in the target state;
     * returns false when none qualify or a check fails.
     */
    public boolean pinCollections(int mode,ArrayList<? extends BaseListItem> list,boolean isPin){
        boolean resultOk = false;
        if(list == null){
            L.w(TAG, "item list is null.");
            return false;
        }
        
        ArrayList<BaseListItem> itemPinList=new ArrayList<BaseListItem>();
        
        int listSize = list.size();
        long usedSize = 0;
        BaseListItem tmpItem;

        for(int i=0;i<listSize;i++){
            tmpItem=list.get(i);
            if(tmpItem == null) {
                continue;
            }

            // Container items that exist only as uploads are skipped before the source check.
            if (MusicUtils.isContainerType(tmpItem.category)) {
                if (tmpItem.isUploadOnly()) {
                    continue;
                }
            }
            
            if(tmpItem.source != 2){
                //only cloud pc items can be pinned
            } else {
                // Same selection rule as pinItemsBase: checked entries whose pined flag differs
                // from the target.
                if(tmpItem.checked && ((isPin && !tmpItem.pined) || (!isPin && tmpItem.pined))){
                    itemPinList.add(tmpItem);
                    usedSize += tmpItem.size;
                }
            }
        }
        
        listSize = itemPinList.size();
        if(listSize <= 0){
            return false;
        }
        
        if (isPin) {
            long freeSpace = getDownloadPathFreeSpace();
            // The summed size of every selected entry must fit, otherwise nothing is sent.
            if (usedSize > freeSpace) {
                Toast toast = Toast.makeText(mContext, R.string.message_no_enough_space, Toast.LENGTH_LONG);
                toast.show();
                return false;
            }
            //check network first
            if(!((MainActivity)mContext).checkNetworkIoac(2, -1, null)){
                return false;
            }
        }
        
        // Same key per mode as pinCollection, but each mode sends one batch list to the manager.
        switch(mode){
            case 1:
                
                if(listSize>0){
                    ArrayList<String> idList=new ArrayList<String>();
                    for(BaseListItem item:itemPinList){
                        idList.add(item.objectId);
                        if(isPin){
                            item.status = 8;
                        }else{
                            item.status = 33;
                        }
                        item.updatePined();
                    }
                    if(isPin){
                        mPinManager.pinCollection(idList,mode);        
                    }else{
                        mPinManager.unpinCollection(idList,mode);
                    }
                }
                break;
            case 2:
            case 3:
                if(listSize>0){
                    ArrayList<String> idList=new ArrayList<String>();
                    for(BaseListItem item:itemPinList){
                        idList.add(item.title);
                        if(isPin){
                            item.status = 8;
                        }else{
                            item.status = 33;
                        }
                        item.updatePined();
                    }
                    if(isPin){
                        mPinManager.pinCollection(idList,mode);        
                    }else{
                        mPinManager.unpinCollection(idList,mode);
                    }
                }
                break;
            case 4:
                if(listSize>0){
                    if(isPin){
                        mPinManager.addItemPinRequest(itemPinList);
                    }
                    else{
                        mPinManager.addItemUnpinRequest(itemPinList);
                    }
                    for(BaseListItem item:itemPinList){
                        item.updatePined();
                    }
                }
                break;
                
            default:
                break;
        }
        
        resultOk=true;
        return resultOk;
    }

    /**
     * Free space at the configured download location, compared directly by callers against
     * item.size values and their sums.
     */
    private long getDownloadPathFreeSpace() {
        String downloadRootPath = Sys.getDownloadStorageLocation(mContext);
        return Sys.getSDFreeSpace(downloadRootPath);
    }
}
