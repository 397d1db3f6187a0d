package com.drarato.mobilesec.protection.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.CMCNotification;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.customview.dialog.activities.ProcessingDialog;
import com.drarato.mobilesec.customview.list.ListArrayAdapter;
import com.drarato.mobilesec.customview.list.ListItem;
import com.drarato.mobilesec.database.tables.DetectedTbl;
import com.drarato.mobilesec.database.tables.ScanTbl;
import com.drarato.mobilesec.database.utils.DatabaseUtils;
import com.drarato.mobilesec.engine.CMCEngine;
import com.drarato.mobilesec.helper.FileHelper;
import com.drarato.mobilesec.language.I18nActivity;
import com.drarato.mobilesec.protection.utils.ProtectionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Safe installer: the handler of APK files. The APK is scanned and shown with its permissions
 * before it is handed to the system installer. The dummy "<ST_PROTECTION_TIME>.apk" that
 * ProtectionSettings opens to make this activity the default handler only finishes it.
 */
public class ProtectionActivity extends I18nActivity {

    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private String filePath;
    private DetectedTbl detectedTbl;
    private String[] permissions;

    private TextView statusView;
    private TextView malwareNameView;
    private View installButton;
    private View quarantineButton;
    private View criticalButton;
    private View allButton;
    private ListView permissionList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        long protectionTime = CMCConfig.getPrefs(this).getLong("ST_PROTECTION_TIME", 0);
        if (data == null || (protectionTime + ".apk").equals(data.getLastPathSegment())) {
            finish();
            return;
        }
        filePath = "file".equals(data.getScheme()) ? data.getPath() : copyToInternal(data);

        setContentView(R.layout.layout_protection);
        statusView = (TextView) findViewById(R.id.protection_content_filestatus);
        malwareNameView = (TextView) findViewById(R.id.protection_content_malwarename);
        installButton = findViewById(R.id.protection_button_install);
        quarantineButton = findViewById(R.id.protection_button_quarantine);
        criticalButton = findViewById(R.id.protection_button_critical);
        allButton = findViewById(R.id.protection_button_all);
        permissionList = (ListView) findViewById(R.id.protection_list_permission);

        PackageManager pm = getPackageManager();
        PackageInfo info = filePath == null ? null : pm.getPackageArchiveInfo(filePath, PackageManager.GET_PERMISSIONS);
        String appName = data.getLastPathSegment();
        if (info != null) {
            // The label can only be loaded once the archive is named as the application's source.
            info.applicationInfo.sourceDir = filePath;
            info.applicationInfo.publicSourceDir = filePath;
            appName = info.applicationInfo.loadLabel(pm).toString();
            permissions = info.requestedPermissions;
        }
        ((TextView) findViewById(R.id.protection_content_appname)).setText(appName);
        ((TextView) findViewById(R.id.protection_content_filepath)).setText(filePath);
        installButton.setVisibility(View.GONE);
        quarantineButton.setVisibility(View.GONE);
        onCriticalClick(criticalButton);

        if (filePath != null) {
            new ScanTask().execute();
        }
    }

    /**
     * A content URI has no file path to scan, so its APK is copied into internal storage first.
     */
    private String copyToInternal(Uri data) {
        try {
            InputStream in = getContentResolver().openInputStream(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            in.close();
            if (FileHelper.writeToInternal(this, "protection.apk", out.toByteArray())) {
                return FileHelper.getInternalFilePath(this, "protection.apk");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void showStatus() {
        int status;
        switch (detectedTbl.statusFile) {
            case DetectedTbl.CLEAR:
                status = R.string.protection_status_safe;
                break;
            case DetectedTbl.DETECTED:
                status = R.string.protection_status_malware;
                break;
            case DetectedTbl.QUARANTINED:
                status = R.string.protection_status_quarantined;
                break;
            default:
                status = R.string.protection_status_deleted;
                break;
        }
        statusView.setText(status);
        malwareNameView.setText(detectedTbl.nameMalware);
        installButton.setVisibility(new File(filePath).exists() ? View.VISIBLE : View.GONE);
        quarantineButton.setVisibility(detectedTbl.statusFile == DetectedTbl.DETECTED ? View.VISIBLE : View.GONE);
    }

    private void showPermissions(boolean isCritical) {
        List<String> groups = ProtectionUtils.getPermissions(this, isCritical, permissions);
        List<String> descriptions = ProtectionUtils.getPermissionGroupDsc(this, groups);
        List<PermissionItem> items = new ArrayList<PermissionItem>();
        for (int i = 0; i < groups.size(); i++) {
            items.add(new PermissionItem(groups.get(i), descriptions.get(i)));
        }
        permissionList.setAdapter(new ListArrayAdapter<PermissionItem>(this, 0, items));
        // The pressed toggle is disabled, so the other one shows what can be switched to.
        criticalButton.setEnabled(!isCritical);
        allButton.setEnabled(isCritical);
    }

    public void onCriticalClick(View v) {
        showPermissions(true);
    }

    public void onAllClick(View v) {
        showPermissions(false);
    }

    /**
     * The APK goes to the system installer. This activity is disabled around the start, as in
     * PackageManagerUtils.installCMCApp, so that it does not catch its own intent.
     */
    public void onInstallClick(View v) {
        PackageManager pm = getPackageManager();
        ComponentName self = new ComponentName(this, ProtectionActivity.class);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getIntent().getData(), APK_TYPE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pm.setComponentEnabledSetting(self, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        startActivity(intent);
        pm.setComponentEnabledSetting(self, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        finish();
    }

    public void onQuarantineClick(View v) {
        detectedTbl.quarantineDetected(this);
        showStatus();
    }

    public void onCloseClick(View v) {
        finish();
    }

    /**
     * Scans the APK as PackageReceiver scans a new package, and records it as a captured file.
     */
    private class ScanTask extends AsyncTask<Void, Void, String> {
        private ProcessingDialog pd;

        @Override
        protected void onPreExecute() {
            pd = new ProcessingDialog(ProtectionActivity.this, R.string.protection_dialog_scanning);
            pd.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            return new CMCEngine(ProtectionActivity.this).detectMalware(filePath);
        }

        @Override
        protected void onPostExecute(String result) {
            ScanTbl scanTbl = new ScanTbl(CMCNotification.REALTIME_SCAN);
            scanTbl.update(1, result != null ? 1 : 0);
            long scanId = DatabaseUtils.insert(ProtectionActivity.this, scanTbl);
            detectedTbl = new DetectedTbl(ProtectionActivity.this, scanId, CMCNotification.REALTIME_SCAN, filePath);
            detectedTbl.update(ProtectionActivity.this, result);
            pd.dismiss();
            showStatus();
        }
    }

    /**
     * One permission group row of item_permission.
     */
    private static class PermissionItem implements ListItem {
        private String group;
        private String description;

        public PermissionItem(String group, String description) {
            this.group = group;
            this.description = description;
        }

        public int getLayout() {
            return R.layout.item_permission;
        }

        public boolean isHeading() {
            return false;
        }

        public void update(Context context, View row) {
            ((ImageView) row.findViewById(R.id.protection_item_icon))
                    .setImageResource(ProtectionUtils.getPermissionGroupIconId(group));
            ((TextView) row.findViewById(R.id.protection_item_label))
                    .setText(ProtectionUtils.getPermissionGroupSimpleName(group));
            ((TextView) row.findViewById(R.id.protection_item_describe)).setText(description);
        }
    }
}
