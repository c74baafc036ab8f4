/*
 * Stand-in for the maker's media library class PlayToBaseFragActivity: the AppCompat base of the
 * player screens. It binds the player service, owns the cloud SDK client, and shows the play-to
 * menu item, button, indicator and route chooser from the routes the service reports.
 */
package com.galdador.cloudmediacorelib.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.cloudmediacorelib.cast.cmp.PacrelableRouteInfo;
import com.galdador.cloudmediacorelib.cast.cmp.PlayToRouteManager;

import java.util.ArrayList;
import java.util.List;

public abstract class PlayToBaseFragActivity extends AppCompatActivity {

    private static final String TAG = "PlayToBaseFragActivity";

    // the player service's route discovery modes (MediaRouter callback flags)
    private static final int MODE_ACTIVE_SCAN = 1;
    private static final int MODE_DISCOVERY = 4;

    private CcdiClient mCcdiClient;
    private CcdiClient.OnSDKInitListener mSDKInitListener;
    private boolean mBound;

    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final List<PacrelableRouteInfo> mRoutes = new ArrayList<>();
    private String mSelectedRouteId;

    private MenuItem mPlayToMenuItem;
    private ImageView mPlayToButton;
    private TextView mIndicatorBar;
    private boolean mPlayToVisible = true;
    private AlertDialog mChooser;
    private ArrayAdapter<String> mChooserAdapter;

    /** The action of the player service to bind while the screen is started. */
    public abstract String getBgpServiceAction();

    public abstract ServiceConnection getBgpServiceConnection();

    /** The user chose a route in the chooser. */
    public abstract void onSelectedRouteId(String routeId);

    /** Asks the player service to look for routes in this MediaRouter callback mode. */
    public abstract void changeMediaCallbackMode(int mode);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCcdiClient = new CcdiClient(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(getBgpServiceAction()).setPackage(getPackageName());
        mBound = bindService(intent, getBgpServiceConnection(), Context.BIND_AUTO_CREATE);
        if (!mBound) {
            Log.w(TAG, "cannot bind " + getBgpServiceAction());
        }
    }

    @Override
    protected void onStop() {
        if (mChooser != null && mChooser.isShowing()) {
            mChooser.dismiss();
        }
        if (mBound) {
            unbindService(getBgpServiceConnection());
            mBound = false;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mCcdiClient != null) {
            try {
                mCcdiClient.deInitSDK();
            } catch (AcerCloudIllegalStateException e) {
                Log.w(TAG, "deInitSDK: " + e.getMessage());
            }
        }
        super.onDestroy();
    }

    public CcdiClient getCcdiClient() {
        return mCcdiClient;
    }

    public void setSDKInitListener(CcdiClient.OnSDKInitListener listener) {
        mSDKInitListener = listener;
    }

    /** Starts the cloud SDK; the listener set before hears the result. */
    public void initSDK() {
        try {
            mCcdiClient.initSDK(mSDKInitListener, false);
        } catch (AcerCloudIllegalArgumentException | AcerCloudIllegalStateException e) {
            Log.e(TAG, "initSDK: " + e.getMessage());
        }
    }

    /** The cloud PC's connection state as last stored (1 unreachable, 2 online, 3 asleep). */
    public int getCloudState() {
        return GlobalPreferencesManager.getInt(this, "cloud_pc_device_connection_state", 2);
    }

    // ---- routes, as the player service reports them ----

    public void onRouteAdded(final PacrelableRouteInfo route) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                putRoute(route);
            }
        });
    }

    public void onRouteChanged(final PacrelableRouteInfo route) {
        onRouteAdded(route);
    }

    public void onRouteRemoved(final PacrelableRouteInfo route) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                int i = indexOf(route.getId());
                if (i >= 0) {
                    mRoutes.remove(i);
                }
                updatePlayToViews();
            }
        });
    }

    public void onRouteSelected(final PacrelableRouteInfo route) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mSelectedRouteId = route.getId();
                putRoute(route);
            }
        });
    }

    public void onRouteUnselected(final PacrelableRouteInfo route) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (route.getId().equals(mSelectedRouteId)) {
                    mSelectedRouteId = null;
                }
                putRoute(route);
            }
        });
    }

    /** The whole route list (answer to updateRouteInfo); handled on the given handler's thread. */
    public void onGetRouteListFromServiced(final List<PacrelableRouteInfo> routes, Handler handler) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                mRoutes.clear();
                mSelectedRouteId = null;
                for (PacrelableRouteInfo route : routes) {
                    mRoutes.add(route);
                    if (route.isSelected()) {
                        mSelectedRouteId = route.getId();
                    }
                }
                updatePlayToViews();
            }
        };
        (handler != null ? handler : mUiHandler).post(r);
    }

    /** The player service went away: no routes to offer. */
    public void onServiceDisConnected() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mRoutes.clear();
                mSelectedRouteId = null;
                updatePlayToViews();
            }
        });
    }

    /** The selected route, or this device while the service has reported none. */
    public PacrelableRouteInfo getSelectedRoute() {
        int i = mSelectedRouteId == null ? -1 : indexOf(mSelectedRouteId);
        return i >= 0 ? mRoutes.get(i) : new PacrelableRouteInfo(PlayToRouteManager.newLocalRoute(this));
    }

    private void putRoute(PacrelableRouteInfo route) {
        int i = indexOf(route.getId());
        if (i >= 0) {
            mRoutes.set(i, route);
        } else {
            mRoutes.add(route);
        }
        if (route.isSelected()) {
            mSelectedRouteId = route.getId();
        }
        updatePlayToViews();
    }

    private int indexOf(String id) {
        for (int i = 0; i < mRoutes.size(); i++) {
            if (mRoutes.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    // ---- the play-to views ----

    public void setPlayToVisibility(boolean visible) {
        mPlayToVisible = visible;
        updatePlayToViews();
    }

    public void setPlayToMenuItem(MenuItem item) {
        mPlayToMenuItem = item;
        if (item != null) {
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    showRouteChooser();
                    return true;
                }
            });
        }
        updatePlayToViews();
    }

    public void setPlayToButton(ImageView button) {
        mPlayToButton = button;
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRouteChooser();
                }
            });
        }
        updatePlayToViews();
    }

    /** Adds the bar that names the device playing, shown while a route other than this device is selected. */
    public void setupIndicatorBar() {
        if (mIndicatorBar == null) {
            mIndicatorBar = new TextView(this);
            mIndicatorBar.setBackgroundColor(0xcc000000);
            mIndicatorBar.setTextColor(Color.WHITE);
            mIndicatorBar.setGravity(Gravity.CENTER);
            int pad = (int) (6 * getResources().getDisplayMetrics().density);
            mIndicatorBar.setPadding(pad, pad, pad, pad);
        }
        if (mIndicatorBar.getParent() == null) {
            addContentView(mIndicatorBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        updatePlayToViews();
    }

    private void updatePlayToViews() {
        boolean choice = mRoutes.size() > 1;
        PacrelableRouteInfo selected = getSelectedRoute();
        boolean remote = selected.getRouteType() >= 0;
        if (mPlayToMenuItem != null) {
            mPlayToMenuItem.setVisible(choice && mPlayToVisible);
        }
        if (mPlayToButton != null) {
            mPlayToButton.setVisibility(choice ? View.VISIBLE : View.INVISIBLE);
            mPlayToButton.setActivated(remote);
            mPlayToButton.setContentDescription("Play to: " + selected.getName());
        }
        if (mIndicatorBar != null) {
            mIndicatorBar.setText("Playing on " + selected.getName());
            mIndicatorBar.setVisibility(remote ? View.VISIBLE : View.GONE);
        }
        if (mChooser != null && mChooser.isShowing()) {
            fillChooser();
        }
    }

    /** Lists the routes; choosing one other than the selected hands its id to onSelectedRouteId. */
    private void showRouteChooser() {
        if (mChooser != null && mChooser.isShowing()) {
            return;
        }
        mChooserAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice);
        mChooser = new AlertDialog.Builder(this)
                .setTitle("Play to")
                .setSingleChoiceItems(mChooserAdapter, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which >= 0 && which < mRoutes.size()) {
                            String id = mRoutes.get(which).getId();
                            if (!id.equals(mSelectedRouteId)) {
                                onSelectedRouteId(id);
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        mChooser.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                changeMediaCallbackMode(MODE_DISCOVERY);
            }
        });
        mChooser.show();
        fillChooser();
        changeMediaCallbackMode(MODE_ACTIVE_SCAN);
    }

    private void fillChooser() {
        mChooserAdapter.clear();
        int checked = -1;
        for (int i = 0; i < mRoutes.size(); i++) {
            mChooserAdapter.add(mRoutes.get(i).getName());
            if (mRoutes.get(i).getId().equals(mSelectedRouteId)) {
                checked = i;
            }
        }
        mChooserAdapter.notifyDataSetChanged();
        if (mChooser.getListView() != null && checked >= 0) {
            mChooser.getListView().setItemChecked(checked, true);
        }
    }
}
