/*
 * Feeds a ListView of friends from a list of string maps. Each map fills one row with a full name,
 * an optional status line, an account icon and an avatar that is either decoded from Base64 or
 * picked by gender. Rows are recycled through a ViewHolder kept as the view tag, so findViewById
 * runs once per inflated row. getRowData gives callers one friend's fields in a fixed order.
 */
package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.calnoza.lringoplus.AppUtils;
import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.R;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendListAdapter extends BaseAdapter
{
	/**
	 * Overwritten on each getView call, so it holds the USER_ID of the row bound most recently.
	 */
	private String currentUserId;
	public Global_objects app;
	private FragmentActivity activity;
	private ArrayList items;
	/**
	 * Static, so each new adapter replaces the inflater used by every other instance.
	 */
	private static LayoutInflater inflater = null;
	private AppUtils helper;

	public FriendListAdapter(FragmentActivity activity, ArrayList items)
	{
		this.activity = activity;
		this.items = items;
		app = (Global_objects) activity.getApplicationContext();
		app.loadSession();

		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		helper = app.utils;
	}
	
	/**
	 * Reads the map at position - 1, so position 1 returns the first friend. The list holds the
	 * twelve field values below plus a trailing empty string, thirteen entries in all.
	 */
	public ArrayList getRowData(int position)
	{
		ArrayList<String> notes = new ArrayList<String>();
		notes.add(((HashMap<String, String>) items.get(position - 1)).get("USER_ID"));
		notes.add(((HashMap<String, String>) items.get(position - 1)).get("FULL_NAME"));
		notes.add(((HashMap<String, String>) items.get(position - 1)).get("LANGUAGE"));
		notes.add(((HashMap<String, String>) items.get(position - 1)).get("LOGINSTATUS"));
		notes.add(((HashMap<String, String>) items.get(position - 1)).get("IMAGEFLAG"));
		notes.add(((HashMap<String, String>) items.get(position - 1)).get("AVATAR"));
		notes.add(((HashMap<String, String>) items.get(position - 1)).get("YEAR"));
		notes.add(((HashMap<String, String>) items.get(position - 1)).get("GENDER"));
		notes.add(((HashMap<String, String>) items.get(position - 1)).get("COUNTRY"));
		notes.add(((HashMap<String, String>) items.get(position - 1)).get("PHOTOCOUNT"));
		notes.add(((HashMap<String, String>) items.get(position - 1)).get("FRIENDCOUNT"));
		notes.add(((HashMap<String, String>) items.get(position - 1)).get("STATUSMSG"));
		notes.add("");
		return notes;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Caches a row's child views so a recycled row skips the findViewById lookups.
	 */
	static class ViewHolder
	{
		TextView nameView;
		TextView statusView;
		ImageView avatarView;
		ImageView badgeView;
		ImageView accountIcon;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Avatar circles here use a new AppUtils made on each call, replacing the app.utils
		// instance set in the constructor.
		helper = new AppUtils();
		View vi = convertView;
		ViewHolder holder;
		if (vi == null)
		{
			vi = inflater.inflate(R.layout.row_view_friend_list, null);
			holder = new ViewHolder();
			holder.nameView = (TextView) vi.findViewById(R.id.title);
			holder.avatarView = (ImageView) vi.findViewById(R.id.icon);
			holder.badgeView = (ImageView) vi.findViewById(R.id.badge);
			holder.accountIcon = (ImageView) vi.findViewById(R.id.accountIcon);
			holder.statusView = (TextView) vi.findViewById(R.id.statusMsg);
			vi.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) vi.getTag();
		}

		HashMap<String, String> messages = new HashMap<String, String>();

		messages = (HashMap<String, String>) items.get(position);

		holder.nameView.setText(messages.get("FULL_NAME"));
		currentUserId = messages.get("USER_ID");

		// The text is replaced only for a real status. When the value is null or "none", text from
		// a recycled row may remain, but the next statement hides it.
		if (messages.get("STATUSMSG") != null && !messages.get("STATUSMSG").equalsIgnoreCase("none"))
		{
			holder.statusView.setText(messages.get("STATUSMSG"));
		}
		// Visible only when STATUSMSG is non-null, non-empty and not "none" in any case; for
		// example, "" or "NONE" hides it.
		holder.statusView.setVisibility((messages.get("STATUSMSG") == null || messages.get("STATUSMSG").isEmpty()
				|| messages.get("STATUSMSG").equalsIgnoreCase("none")) ? View.GONE : View.VISIBLE);

		holder.accountIcon.setVisibility(messages.get("ACCOUNTTYPE").equalsIgnoreCase("true") ? View.VISIBLE
				: View.GONE);
		// IMAGEFLAG "true" means AVATAR holds Base64 image bytes, which are decoded and cropped
		// round. Otherwise a GENDER of "Male" in any case selects the default avatar, and any
		// other value selects the placeholder bitmap.
		if (messages.get("IMAGEFLAG").equalsIgnoreCase("true"))
		{
			byte[] decodedByte = Base64.decode(messages.get("AVATAR"), Base64.DEFAULT);
			Bitmap avatar = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
			holder.avatarView.setImageBitmap(helper.toCircle(avatar));
		}
		else
		{
			holder.avatarView.setImageBitmap(messages.get("GENDER").equalsIgnoreCase("Male") ? app.avatarBitmap
					: app.placeholderBitmap);
		}

		return vi;
	}

}
