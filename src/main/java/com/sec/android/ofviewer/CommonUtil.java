/*
 * Builds a non-cancelable AlertDialog.Builder for a permission request. It inflates a custom
 * layout and fills in the request message, putting the app name in place of %s and setting it in a
 * medium font. It also shows the label and icon of the storage permission group, found by scanning
 * all permission groups on the device. Any step that can't find its data leaves that view's layout
 * defaults in place.
 */
package com.sec.android.ofviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class CommonUtil {
	private Context mContext;
	private Activity mActivity;
	/**
	 * The context supplies resources and services; the activity is used only to find layout_root
	 * as the parent for inflation.
	 */
	public CommonUtil(Context context, Activity activity) {
		mContext = context;
		mActivity = activity;
	}
    // Load an application's Drawable resource.
    public static Drawable loadDrawable(PackageManager pm, String packageName, int id) {
        Drawable d = null;
        // Any exception, such as an unknown package or resource id, is swallowed and null is
        // returned.
        try {
            d = pm.getResourcesForApplication(packageName).getDrawable(id, null);
        } catch (Exception e) {
        }
        return d;
    }

	public AlertDialog.Builder populateDialogue() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.runtime_permission_custom_dialogue,
				(ViewGroup) mActivity.findViewById(R.id.layout_root));
		TextView runtimeString = (TextView) layout
				.findViewById(R.id.runtime_permission_string);
		String currentString = mContext.getResources().getString(R.string.request_permission);
		String appName = mContext.getResources().getString(R.string.app_name);
		if (currentString !=null && appName != null){
			if(currentString.contains("%s")){
				// The index is taken before replacement, so the span covers the first %s only.
				// Example: "Allow %s access" with app name "Viewer" gives index1 6, length 6, and
				// a span of 6 to 12 over "Viewer".
				int index1 = currentString.indexOf("%s");
				int length = appName.length();
				currentString = currentString.replace("%s", appName);
				SpannableStringBuilder sb = new SpannableStringBuilder(currentString);
				TypefaceSpan Robomed = new TypefaceSpan("sans-serif-medium");
				sb.setSpan(Robomed, index1, index1+length, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				runtimeString.setText(sb);
			} else {
				runtimeString.setText(currentString);
			}
		}

		ImageView image = (ImageView)layout.findViewById(R.id.storage_icon);
		TextView textview = (TextView) layout.findViewById(R.id.storage_text);

		StorageIconInfo storageInfo = getIconForStorage();
		// Null means no storage group was found; the icon and text then keep their layout
		// defaults.
		if (storageInfo != null && storageInfo.label != null){
			textview.setText(storageInfo.label.toString());
			image.setImageDrawable(storageInfo.icon);
		}
		builder.setView(layout);
		// Back presses and outside touches won't dismiss the dialog.
		builder.setCancelable(false);
		return builder;
	}

	class StorageIconInfo {
		Drawable icon;
		CharSequence label;
		StorageIconInfo(Drawable icon, CharSequence label) {
			this.icon = icon;
			this.label = label;
		}
	}
	/**
	 * Returns the first group named android.permission-group.STORAGE, or null if there is none.
	 */
	private StorageIconInfo getIconForStorage(){
		List<PermissionGroupInfo> permInfoList = mContext.getPackageManager()
				.getAllPermissionGroups(0);
		for (PermissionGroupInfo permGroupInfo : permInfoList) {
			CharSequence label = loadItemInfoLabel(permGroupInfo);
			Drawable icon = loadItemInfoIcon(permGroupInfo);
			if (permGroupInfo.name.equals("android.permission-group.STORAGE")) {
				return new StorageIconInfo(icon, label);
			}
		}
		return null;
	}
	private CharSequence loadItemInfoLabel(PackageItemInfo item) {
		CharSequence label = item.loadLabel(mContext.getPackageManager());
		// Falls back to the raw group name when there is no label.
		return (label != null) ? label : item.name;
	}
	private Drawable loadItemInfoIcon(PackageItemInfo item) {
		// An icon id of 0 means the item has no icon resource, so null is returned without
		// touching PackageManager.
		if (item.icon > 0) {
			return loadDrawable(mContext.getPackageManager(), item.packageName, item.icon);
		}

		return null;
	}
}
