/*
 * Stand-in for the maker's media library class DlnaDevice: a DLNA device the DLNA service has
 * found (a media server or a renderer).
 */
package com.galdador.cloudmediacorelib.cache.data;

public class DlnaDevice {
    public static final int TYPE_SERVER = 1;
    public static final int TYPE_RENDERER = 2;

    private final String mUuid, mName;
    private final int mType, mMakerServer;

    public DlnaDevice(String uuid, String name, int type, int makerServer) {
        mUuid = uuid;
        mName = name;
        mType = type;
        mMakerServer = makerServer;
    }

    public String getUuid() { return mUuid; }
    public String getDeviceName() { return mName; }
    /** TYPE_SERVER or TYPE_RENDERER. */
    public int getType() { return mType; }
    /** 1: the maker's own media server, 2: a server browsed from its root "0", 0: any other. */
    public int isAcerDevice() { return mMakerServer; }
}
