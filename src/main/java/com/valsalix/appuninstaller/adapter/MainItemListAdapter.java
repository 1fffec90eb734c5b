/*
 * Binds each installed-app entry to a list row that shows its icon and label, reusing recycled
 * rows through a ViewHolder kept in the row's tag. getView reads the batch-uninstall preference
 * for every row, so the row checkboxes appear or disappear to match the setting whenever the list
 * redraws.
 */
package com.valsalix.appuninstaller.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.valsalix.appuninstaller.R;
import com.valsalix.appuninstaller.database.PresDatabase;
import com.valsalix.appuninstaller.utility.AppHolder;
import com.valsalix.appuninstaller.widget.InsertCheckBox;

import java.util.ArrayList;
import java.util.List;

public class MainItemListAdapter extends ArrayAdapter<MainItemProperty> {
	private final LayoutInflater inflater;
	private final ArrayList<MainItemProperty> items;
	private final PackageManager packageManager;

	/**
	 * Caches the row's child views, so findViewById runs only when a row is first inflated.
	 */
	private class ViewHolder {
		ImageView icon;
		TextView title;
		InsertCheckBox checkBox;
	}

	public MainItemListAdapter(Context context, List<MainItemProperty> items) {
		super(context, 0, items);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The cast requires callers to pass an ArrayList; any other List type fails here with a
		// ClassCastException.
		this.items = (ArrayList<MainItemProperty>) items;
		packageManager = context.getPackageManager();
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		MainItemProperty item = items.get(position);
		ViewHolder holder;
		if (convertView == null) {
			// Inflated without a parent, so the row root's layout_ attributes from the XML are not
			// applied.
			convertView = inflater.inflate(R.layout.ui_homeactivity_item, null);
			holder = new ViewHolder();
			holder.icon = convertView.findViewById(R.id.apps_list_icon);
			holder.title = convertView.findViewById(R.id.apps_lbl_title);
			holder.checkBox = convertView.findViewById(R.id.itemCheckBox);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.icon.setImageDrawable(item.getAppinfo().loadIcon(packageManager));
		holder.title.setText(item.getTitle());

		// Preferences are reopened before each read, so PresDatabase has a store to read from even
		// if no activity opened it first.
		PresDatabase.openDataBase(AppHolder.app());
		if (PresDatabase.isBatchUninstall())
			holder.checkBox.setVisibility(View.VISIBLE);
		else
			holder.checkBox.setVisibility(View.GONE);
		return convertView;
	}

}
