/*
 * Stand-in for the maker's media library class PacrelableRouteInfo: a parcelable copy of a
 * MediaRouter route (id, name, route type, selected) for the service's clients.
 */
package com.galdador.cloudmediacorelib.cast.cmp;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.media.MediaRouter;

public class PacrelableRouteInfo implements Parcelable {

    private final String mId;
    private final String mName;
    private final int mRouteType;
    private final boolean mSelected;

    public PacrelableRouteInfo(MediaRouter.RouteInfo route) {
        mId = route.getId();
        mName = route.getName();
        mRouteType = PlayToRouteManager.getRouteType(route);
        mSelected = route.isSelected();
    }

    private PacrelableRouteInfo(Parcel in) {
        mId = in.readString();
        mName = in.readString();
        mRouteType = in.readInt();
        mSelected = in.readInt() != 0;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /** The PlayToRouteManager.ROUTE_TYPE_* of the route. */
    public int getRouteType() {
        return mRouteType;
    }

    /** Whether the route was the selected one when this copy was made. */
    public boolean isSelected() {
        return mSelected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeInt(mRouteType);
        dest.writeInt(mSelected ? 1 : 0);
    }

    public static final Creator<PacrelableRouteInfo> CREATOR = new Creator<PacrelableRouteInfo>() {
        @Override
        public PacrelableRouteInfo createFromParcel(Parcel in) {
            return new PacrelableRouteInfo(in);
        }

        @Override
        public PacrelableRouteInfo[] newArray(int size) {
            return new PacrelableRouteInfo[size];
        }
    };

    @Override
    public String toString() {
        return "PacrelableRouteInfo{" + mId + ", " + mName + ", type " + mRouteType + (mSelected ? ", selected}" : "}");
    }
}
