// Stand-in for the maker's media library interface IDlnaServiceCallback: what the DLNA service
// reports (devices found, media-server replies, renderer replies).
package com.galdador.cloudmediacorelib.service;

interface IDlnaServiceCallback {
    // command 10000 device found, 10001 device gone; devType 1 media server, 2 renderer
    void devNotifyReceived(int command, int devType, int adapter);
    // command 20001 browse started (total = the browse's token), 20000 / 21001 a page of a
    // browse / search is in the table (total = all children), 22001 album art looked up
    void dmsActionPerformed(int command, int total, int tableId, String uuid, int errCode);
    // command = the renderer command answered; errCode 0, a value (position in seconds) or 4000x
    void dmrActionPerformed(int command, String uuid, int errCode);
}
