/*
 * Lists the applications currently held by the device service's application manager, taking a
 * single snapshot in onCreate. Each application becomes a map that SimpleAdapter binds into the
 * item layout. A row shows the hex-formatted app id, a display name and an optional icon. The
 * nested binder lets the adapter put Drawable values, or no icon at all, straight into the
 * ImageView. If the service has no application manager, no adapter is set and the list stays
 * empty.
 */
package com.velnenor.drabefen.service;

import android.app.ListActivity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.velnenor.drabefen.server11.R;
import com.velnenor.drabefen.vncserver.service.TmServerDeviceService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import unnamed.ApplicationManager;
import unnamed.AppInfo2;

/**
 * Activity displaying all currently available DrabeFen applications. The list is static and will
 * not change while it is being displayed.
 */
public class AppListViewerActivity extends ListActivity {

    private static class ListItemViewBinder implements SimpleAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View v, Object data, String textRepresentation) {
            // Returning true tells SimpleAdapter this view is handled. Returning false falls back
            // to the adapter's own binding, which is how the two text views get their strings.
            if (v instanceof ImageView) {
                ImageView imageView = (ImageView)v;
                // Data is null when the row's map has no "iconData" entry. Clearing the image
                // stops a reused row view from keeping the icon of an earlier item.
                if (data == null) {
                    imageView.setImageDrawable(null);
                    return true;
                } else if (data instanceof Drawable) {
                    imageView.setImageDrawable((Drawable)data);
                    return true;
                }
            }
            return false; // Allow default handling.
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.applist_viewer);

        TmServerDeviceService service = TmServerDeviceService.getInstance();

        ApplicationManager appList = service.getAppList();
        if (appList != null) {
            SparseArray<AppInfo2> drabeFenAppList = appList.getApplications();
            // SparseArray is walked by index from 0 to size-1, so rows appear in ascending app-id
            // order.
            int size = drabeFenAppList.size();

            ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>(size);
            for (int i = 0; i < size; i++) {
                AppInfo2 item = drabeFenAppList.valueAt(i);
                // The capacity of three matches the three keys put below.
                Map<String, Object> map = new HashMap<String, Object>(3);
                int appId = item.getSession().getId();
                map.put("appID", ApplicationManager.formatHex(appId));
                String appPackageName = item.getPackageName();
                String appComponentName = item.getComponentName();
                // For component "Foo" and package "com.x" the name is "Foo (com.x)". An empty or
                // null package gives just "Foo".
                String displayName = TextUtils.isEmpty(appPackageName) ? appComponentName :
                        appComponentName + " " + "(" + appPackageName + ")";
                map.put("name", displayName);
                Drawable icon = item.getIcon();
                // Each row gets a new Drawable made from the icon's constant state, not the icon
                // object itself. Icons without a constant state are left out, so the row's image
                // is cleared by the binder.
                if (icon != null && icon.getConstantState() != null) {
                    Drawable d = icon.getConstantState().newDrawable();
                    map.put("iconData", d);
                }
                list.add(map);
            }

            // The two arrays pair by position: appID goes to text1, name to text2 and iconData to
            // icon. The item layout must contain these three ids.
            String[] from = {"appID", "name", "iconData"};
            int[] to = { android.R.id.text1, android.R.id.text2, android.R.id.icon };
            SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.applist_viewer_item,
                    from, to);
            adapter.setViewBinder(new ListItemViewBinder());
            this.setListAdapter(adapter);
        }
    }
}
