/*
 * Draws navigation drawer rows from SlideMenuFragment.DrawerItem entries, showing each item's
 * title and an icon that reflects whether the item is selected.
 */
package adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnoza.lringoplus.AppUtils;
import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.R;
import com.calnoza.lringoplus.fragments.SlideMenuFragment;

public class IconListAdapter extends ArrayAdapter
{

	private Global_objects app;
	private AppUtils helper;

	public IconListAdapter(Context context)
	{
		// Resource id 0 gives ArrayAdapter no row layout of its own, so getView must inflate
		// drawer_list_row_item itself whenever no view is passed in.
		super(context, 0);
		helper = new AppUtils();
		app = (Global_objects) context.getApplicationContext();
		app.loadSession();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// If we weren't given a view, inflate one
		if (convertView == null)
		{
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.drawer_list_row_item, null);
		}

		LinearLayout iconListHolder = (LinearLayout) convertView.findViewById(R.id.iconListHolder);
		ImageView itemIcon = (ImageView) convertView.findViewById(R.id.itemIcon);
		TextView title = (TextView) convertView.findViewById(R.id.item_title);

		title.setText(((SlideMenuFragment.DrawerItem)getItem(position)).title);

		// An unselected item gets its plain icon tinted with the app's active theme colour; the
		// selected item shows its selectedIcon unchanged.
		Drawable icon = !((SlideMenuFragment.DrawerItem)getItem(position)).selected ? app.utils.tintDrawable(app,
				((SlideMenuFragment.DrawerItem)getItem(position)).icon, app.activeThemeColor)
				: ((SlideMenuFragment.DrawerItem)getItem(position)).selectedIcon;

		itemIcon.setImageDrawable(icon);

		return convertView;
	}
}
