/*
 * Main screen that lists installed third-party apps and lets the user launch, inspect, sort or
 * uninstall them one at a time or in batches. onCreate opens both preference stores and registers
 * LoadFinishReceiver before a background thread builds items and the adapter and broadcasts
 * ACTION_LOAD_FINISH; the receiver then attaches the adapter and row listeners on the main thread.
 * Uninstalls go to the system uninstaller through ACTION_DELETE intents after a pending flag is
 * set, and onResume, on returning, removes only the entries whose packages are really gone.
 * selectedItem, items and adapter are shared by the load thread, the click handlers and onResume.
 */
package com.valsalix.appuninstaller.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valsalix.appuninstaller.R;
import com.valsalix.appuninstaller.adapter.MainItemListAdapter;
import com.valsalix.appuninstaller.adapter.MainItemProperty;
import com.valsalix.appuninstaller.database.PresDatabase;
import com.valsalix.appuninstaller.database.SharDatabase;
import com.valsalix.appuninstaller.utility.DeviceMemory;
import com.valsalix.appuninstaller.utility.GlobalVariables;
import com.valsalix.appuninstaller.utility.PackagesInfo;
import com.valsalix.appuninstaller.utility.Utility;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HomeActivity extends AppCompatActivity {
    private RelativeLayout bottomBar;
    /**
     * Tracks what the select-all button did last, so the next press does the opposite.
     */
    private boolean allChecked = false;
    Dialog aboutDialog;
    Button aboutOkButton;
    TextView aboutMessage;
    TextView aboutTitle;
    private Dialog contextDialog;
    private Dialog sortDialog;
    private ListView listView;
    private MainItemListAdapter adapter = null;
    /**
     * Set just before the system uninstaller is started and consumed by the next onResume, which
     * checks what was actually removed.
     */
    private boolean pendingBatchUninstall = false;
    private boolean pendingSingleUninstall = false;
    /**
     * Entry targeted by the last row tap, long press or batch step; the context menu and single
     * uninstall act on it.
     */
    private MainItemProperty selectedItem = null;
    /**
     * Entries whose batch uninstall dialog was started; null until the first batch, and emptied
     * once onResume has checked them.
     */
    private ArrayList<MainItemProperty> uninstalledItems = null;
    private ImageButton sortButton;
    private ProgressBar loadingProgress;
    private BroadcastReceiver loadFinishReceiver = null;
    private ProgressBar storageProgress;
    private TextView storageText;
    private TextView appsText;
    private PackagesInfo packagesInfo = null;
    /**
     * Built on the load thread in loadInstalledApps and backing the adapter; sorting and position
     * lookups all go through this list.
     */
    private ArrayList<MainItemProperty> items = null;

    private final View.OnClickListener uninstallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            uninstallSelected();
        }
    };

    private final View.OnClickListener toggleSelectAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            toggleSelectAll();
        }
    };

    private final View.OnClickListener showSortListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showSortDialog();
        }
    };

    private final View.OnClickListener sortOptionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The values 1 and 2 stored below match the switches in loadInstalledApps and
            // showSortDialog, so the choice survives a restart.
            boolean checked = ((RadioButton) view).isChecked();
            switch (view.getId()) {
                case R.id.radio1:
                    if (checked)
                        Collections.sort(items, MainItemProperty.COMPARE_BY_TITLE_ASCENDING);
                    // Setting the adapter again makes the list redraw from the list just sorted in
                    // place.
                    listView.setAdapter(adapter);
                    SharDatabase.setSortOrder(1);
                    sortDialog.dismiss();
                    break;
                case R.id.radio2:
                    if (checked)
                        Collections.sort(items, MainItemProperty.COMPARE_BY_TITLE_DESCENDING);
                    listView.setAdapter(adapter);
                    SharDatabase.setSortOrder(2);
                    sortDialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Runs on the main thread once the load thread has broadcast ACTION_LOAD_FINISH, showing the
     * list and wiring row clicks; it relies on loadInstalledApps assigning adapter before that
     * broadcast.
     */
    private class LoadFinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A load started by an earlier instance of this screen may finish first; wait for ours.
            if (adapter == null)
                return;
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // In batch mode a tap only records the entry; in single mode it goes straight
                    // to the system uninstaller, and onResume later drops the row if the package
                    // is gone.
                    selectedItem = items.get(position);
                    if (!PresDatabase.isBatchUninstall()) {
                        pendingSingleUninstall = true;
                        uninstallSelectedItem();
                    }
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                    selectedItem = items.get(position);
                    showContextMenu();
                    // Consumed, so lifting the finger does not also click the row.
                    return true;
                }
            });
            // Refreshes storage and, now that the adapter exists, the app count.
            updateStorageInfo();
            loadingProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows free versus total internal storage and the app count. From onCreate the adapter is
     * still null, so updateAppCount throws there and the empty catch leaves the count text
     * unchanged until LoadFinishReceiver calls this again.
     */
    private void updateStorageInfo() {
        try {
            float availableSpaceInBytes = DeviceMemory.getAvailableInternalMemorySize();
            float size = DeviceMemory.getTotalInternalMemorySize();
            // Percent of space still free, in float math so byte counts cannot overflow: 8 GB free
            // of 32 GB gives 25.
            int progressValue = (int) (availableSpaceInBytes * 100 / size);
            // When both sizes are zero, the storage text and bar are left as they are.
            if (availableSpaceInBytes != 0 || size != 0) {
                String availableSize = DeviceMemory.formatSize(availableSpaceInBytes, true);
                String availableTotal = DeviceMemory.formatSize(size, true);
                storageText.setText(getString(R.string.homeactivity_storage) + ": " + availableSize + "/"
                        + availableTotal);
                storageProgress.setProgress(progressValue);
            }
            updateAppCount();
        } catch (Exception e) {
        }
    }

    /**
     * Builds a new about dialog on each call, then fills and shows it.
     */
    public void about() {
        aboutDialog = new Dialog(this, R.style.FullHeightDialog);
        aboutDialog.setContentView(R.layout.ui_about_activity);
        aboutDialog.setCancelable(true);
        setupAboutDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_homeactivity_view);

        // Both stores must be open before anything below reads a preference, including the sort
        // order read by the load thread.
        SharDatabase.openDataBase(this);
        PresDatabase.openDataBase(this);

        loadingProgress = findViewById(R.id.pbCircular);
        listView = findViewById(R.id.appkiller_list);
        packagesInfo = new PackagesInfo(this);

        // Dialogs are built once here and reused; their buttons are looked up and rewired each
        // time they are shown.
        contextDialog = new Dialog(this, R.style.FullHeightDialog);
        contextDialog.setContentView(R.layout.ui_custom_alert_contextmenu);
        contextDialog.setCancelable(true);

        sortDialog = new Dialog(this, R.style.FullHeightDialog);
        sortDialog.setContentView(R.layout.ui_custom_sort_contextmenu);
        sortDialog.setCancelable(true);

        storageProgress = findViewById(R.id.storage_custom_progress);
        storageText = findViewById(R.id.storage_custome_progress_text);
        appsText = findViewById(R.id.apps_text);

        Button uninstallButton = findViewById(R.id.btn_uninstall);
        uninstallButton.setOnClickListener(uninstallClickListener);

        ImageButton selectAllButton = findViewById(R.id.layout_fourth_3_b1);
        selectAllButton.setOnClickListener(toggleSelectAllListener);

        sortButton = findViewById(R.id.layout_fourth_1_b1);
        sortButton.setOnClickListener(showSortListener);

        bottomBar = findViewById(R.id.layout_bottombar);

        // Registered before the load starts, so the finish broadcast cannot arrive unheard; it
        // also needs listView and sortButton found above.
        registerReceivers();
        updateStorageInfo();

        // FIRST_RUN reads false only before the defaults exist; writing them and then setting it
        // true makes this block run once.
        if (!SharDatabase.getFirstRun()) {
            SharDatabase.createDataBase();
            SharDatabase.setFirstRun(true);
        }

        loadAppsInBackground();

        loadAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        try {
            // unregisterReceiver throws if the receiver is not registered; the catch makes sure
            // onDestroy still reaches super.
            unregisterReceiver(loadFinishReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.iExit:
                finish();
                break;
            case R.id.iAbout:
                about();
                break;
            case R.id.iSetting:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.iRateUs:
                Utility.rateApp(this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On return from the system uninstaller the user may have cancelled, so the row is removed
        // only when the package is no longer installed.
        if (pendingSingleUninstall) {
            pendingSingleUninstall = false;
            boolean installed = Utility.isPackageInstalled(this, selectedItem.getPackageName());
            if (!installed) {
                adapter.remove(selectedItem);
                adapter.notifyDataSetChanged();
            }
            updateAppCount();
        }
        if (pendingBatchUninstall) {
            pendingBatchUninstall = false;
            // Each recorded package is checked separately, since the user may accept some dialogs
            // and cancel others; one notify covers all removals.
            if (uninstalledItems.size() > 0) {
                for (MainItemProperty item : uninstalledItems) {
                    boolean installed = Utility.isPackageInstalled(this, item.getPackageName());
                    if (!installed)
                        adapter.remove(item);
                }
                adapter.notifyDataSetChanged();
            }
            updateAppCount();
            uninstalledItems.clear();
        }
        // Every resume in batch mode shows the action bar and unchecks all rows, so selections do
        // not carry over after leaving the screen.
        if (PresDatabase.isBatchUninstall()) {
            bottomBar.setVisibility(View.VISIBLE);
            clearCheckedItems();
        } else
            bottomBar.setVisibility(View.GONE);
    }

    private void uninstallSelected() {
        // The checked ids serve directly as indexes into items, and they are read here before
        // clearCheckedItems unchecks the rows below.
        long[] selectedIds = listView.getCheckItemIds();
        if (selectedIds == null || selectedIds.length == 0)
            return;

        pendingBatchUninstall = true;
        uninstalledItems = new ArrayList<MainItemProperty>();
        clearCheckedItems();

        // Walks the checked entries from last to first, starting one uninstall dialog per package;
        // an entry whose intent fails to start is not added to uninstalledItems, so onResume does
        // not recheck it.
        for (int x = selectedIds.length-1; x >= 0; x--) {
            try {
                selectedItem = items.get((int) selectedIds[x]);
                Intent uninstall = new Intent(Intent.ACTION_DELETE);
                uninstall.setData(Uri.parse("package:" + selectedItem.getPackageName()));
                uninstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(uninstall);
                uninstalledItems.add(selectedItem);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        updateStorageInfo();
    }

    /**
     * Does nothing for this app's own package; otherwise starts the cached launch intent, or shows
     * a toast when the package has no launcher entry.
     */
    private void launchSelected() {
        if (selectedItem.getPackageName().equals(getPackageName())) {
            return;
        }
        Intent launchIntent = selectedItem.getIntent();
        if (launchIntent == null)
            Toast.makeText(this, R.string.homeactivity_nointerface, Toast.LENGTH_SHORT).show();
        else {
            startActivity(launchIntent);
        }
    }

    /**
     * Fills the reusable context dialog with the selected app's label and icon and rewires its
     * four buttons, each of which reads selectedItem when clicked.
     */
    private void showContextMenu() {
        ImageView icon = contextDialog.findViewById(R.id.ui_cust_alertcontext_logo);
        TextView title = contextDialog.findViewById(R.id.ui_cust_alertcontext_lbl);
        title.setText(selectedItem.getTitle());
        icon.setImageDrawable(selectedItem.getAppinfo().loadIcon(getPackageManager()));

        Button cancel = contextDialog.findViewById(R.id.custome_alert_Ok);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contextDialog.dismiss();
            }
        });
        Button launch = contextDialog.findViewById(R.id.custome_alert_context_launch);
        launch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contextDialog.dismiss();
                launchSelected();
            }
        });

        Button uninstall = contextDialog.findViewById(R.id.custome_alert_context_uninstall);
        uninstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before the uninstaller starts, so the following onResume rechecks this
                // package.
                pendingSingleUninstall = true;
                contextDialog.dismiss();
                uninstallSelectedItem();
            }
        });

        Button viewDetail = contextDialog.findViewById(R.id.custome_alert_context_viewdetail);
        viewDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contextDialog.dismiss();
                openAppDetails();
            }
        });

        contextDialog.show();
    }

    /**
     * Shows the spinner and builds the list off the main thread at background priority;
     * LoadFinishReceiver hides the spinner when the load is done.
     */
    private void loadAppsInBackground() {
        loadingProgress.setVisibility(View.VISIBLE);

        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    loadInstalledApps();
                }
            });
            thread.start();
        } catch (Exception e) {

        }
    }

    /**
     * Listens for the load-finish broadcast and registers the list and the sort button for context
     * menus.
     */
    private void registerReceivers() {
        IntentFilter loadFinishFilter = new IntentFilter(GlobalVariables.ACTION_LOAD_FINISH);
        loadFinishReceiver = new LoadFinishReceiver();
        registerReceiver(loadFinishReceiver, loadFinishFilter);

        registerForContextMenu(listView);
        registerForContextMenu(sortButton);
    }

    /**
     * Checks or unchecks every row, alternating on each press.
     */
    private void toggleSelectAll() {
        if (allChecked) {
            clearCheckedItems();
            allChecked = false;
        } else {
            checkAllItems();
            allChecked = true;
        }
    }

    private void showSortDialog() {
        // Until the list is shown, the load thread is still filling items; sorting must wait.
        if (listView.getAdapter() == null)
            return;
        RadioButton ascendingButton = sortDialog.findViewById(R.id.radio1);
        RadioButton descendingButton = sortDialog.findViewById(R.id.radio2);
        ascendingButton.setOnClickListener(sortOptionListener);
        descendingButton.setOnClickListener(sortOptionListener);

        // Only 1 and 2 preselect a button; any other stored value leaves both unchecked.
        int sortOrder = SharDatabase.getSortOrder();
        switch (sortOrder) {
            case 1:
                ascendingButton.setChecked(true);
                break;
            case 2:
                descendingButton.setChecked(true);
                break;
        }
        sortDialog.show();
    }

    /**
     * Hands the selected package to the system uninstaller. The result is seen only through
     * onResume, and a failure to start is printed and otherwise ignored.
     */
    private void uninstallSelectedItem() {
        try {
            Intent uninstall = new Intent(Intent.ACTION_DELETE);
            uninstall.setData(Uri.parse("package:" + selectedItem.getPackageName()));
            uninstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(uninstall);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void openAppDetails() {
        // Above API 16 the public app-details settings action is used; older versions target the
        // settings component directly and pass the package name under two extra keys.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            Uri uri = Uri.parse("package:" + selectedItem.getPackageName());
            startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri));
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", selectedItem.getPackageName());
            intent.putExtra("pkg", selectedItem.getPackageName());
            startActivity(intent);
        }
    }

    /**
     * Unchecks every row; ListView keeps checked state by position.
     */
    private void clearCheckedItems(){
        for (int i = 0, count = listView.getCount(); i < count; i++)
            listView.setItemChecked(i, false);
    }

    /**
     * Runs on the load thread. Keeps only packages that pass Utility.isThirdPartyPackage, have a
     * non-empty name and an ApplicationInfo from packagesInfo, and are not this app itself, then
     * sorts them by the stored order.
     */
    private void loadInstalledApps() {
        items = new ArrayList<MainItemProperty>();
        List<PackageInfo> packageInfos = getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
        for (PackageInfo packageInfo : packageInfos) {
            if (packageInfo == null)
                continue;
            if (!Utility.isThirdPartyPackage(packageInfo))
                continue;
            String packageName = packageInfo.packageName;
            if (packageName.equals(""))
                continue;
            ApplicationInfo applicationInfo = packagesInfo.getInfo(packageName);
            if (applicationInfo == null || packageName.equals("com.valsalix.appuninstaller"))
                continue;
            MainItemProperty item = new MainItemProperty(this, applicationInfo);
            items.add(item);
        }
        int sortOrder = SharDatabase.getSortOrder();
        switch (sortOrder) {
            case 1:
                Collections.sort(items, MainItemProperty.COMPARE_BY_TITLE_ASCENDING);
                break;
            case 2:
                Collections.sort(items, MainItemProperty.COMPARE_BY_TITLE_DESCENDING);
                break;
        }

        // Assigned before the broadcast, so LoadFinishReceiver finds a non-null adapter for this
        // load.
        adapter = new MainItemListAdapter(this, items);

        sendBroadcast(new Intent(GlobalVariables.ACTION_LOAD_FINISH));
    }

    private void setupAboutDialog() {
        aboutMessage = aboutDialog.findViewById(R.id.lbl_custom_alert_about_message);
        aboutTitle = aboutDialog.findViewById(R.id.lbl_custom_alert_about_title);
        aboutMessage.setText(R.string.alert_dialog_about_text);
        aboutTitle.setText(R.string.actionbarapp_menu_about);
        aboutOkButton = aboutDialog.findViewById(R.id.custome_alert_Ok);
        aboutOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                aboutDialog.dismiss();
            }
        });
        aboutDialog.show();
    }

    /**
     * Requests an ad with default targeting for the banner in the layout.
     */
    private void loadAd() {
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Counts the rows currently in the adapter, so it reflects removals made in onResume; it
     * throws while adapter is still null.
     */
    private void updateAppCount() {
        appsText.setText(getString(R.string.homeactivity_apps) + ": " + adapter.getCount());
    }

    /**
     * Marks every row checked; uninstallSelected later reads these through getCheckItemIds.
     */
    private void checkAllItems(){
        for (int i = 0, count = listView.getCount(); i < count; i++)
            listView.setItemChecked(i, true);
    }
}
