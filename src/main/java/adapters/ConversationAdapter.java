/*
 * Feeds a ListView of conversations from a list of string maps, one map per row. Each row gets a
 * decoded contact name, the last message text, a relative time, read marks and an avatar. A row
 * whose FULL_NAME is "sponsored" hides the chat balloon and shows the sponsored container instead.
 * getItem and getItemId both return the position, so row data is read through getRowData.
 */
package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.calnoza.lringoplus.AppUtils;
import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ConversationAdapter extends BaseAdapter
{
	private Global_objects app;
	private FragmentActivity activity;
	/**
	 * Raw list whose elements are cast to HashMap<String, String> wherever they are read.
	 */
	private ArrayList items;
	/**
	 * Static, so each new adapter replaces the inflater used by every other instance.
	 */
	private static LayoutInflater inflater = null;
	private AppUtils helper;

	public ConversationAdapter(FragmentActivity activity, ArrayList items)
	{
		this.activity = activity;
		app = (Global_objects) activity.getApplicationContext();
		app.loadSession();

		this.items = items;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		helper = new AppUtils();
	}

	public View createSponsoredView(int position)
	{
		return null;
	}

	/**
	 * Reads the map at position - 1, so the caller passes one more than the list index. For
	 * example, position 1 returns the first conversation's USER_ID, FULL_NAME, IMG_FLAG and
	 * IMG_AVATAR, in that order.
	 */
	public ArrayList getRowData(int position)
	{
		ArrayList<String> notes = new ArrayList<String>();
		notes.add(((HashMap<String, String>) items.get(position - 1)).get("USER_ID"));
		notes.add(((HashMap<String, String>) items.get(position - 1)).get("FULL_NAME"));
		notes.add(((HashMap<String, String>) items.get(position - 1)).get("IMG_FLAG"));
		notes.add(((HashMap<String, String>) items.get(position - 1)).get("IMG_AVATAR"));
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View vi = convertView;
		if (convertView == null)
		{
			vi = inflater.inflate(R.layout.row_view_converstaion_list, null);
		}
		RelativeLayout chatBalloon = (RelativeLayout) vi.findViewById(R.id.chatBalloon);
		LinearLayout sponsoredLayout = (LinearLayout) vi.findViewById(R.id.sponsoredLayout);

		TextView userName = (TextView) vi.findViewById(R.id.contactName);
		TextView lastMessage = (TextView) vi.findViewById(R.id.LastMessage);

		TextView time = (TextView) vi.findViewById(R.id.timeReceived);
		ImageView readByFriend = (ImageView) vi.findViewById(R.id.readByFriend);

		ImageView thumb_image = (ImageView) vi.findViewById(R.id.contactAvatar); // thumb
																					// image

		HashMap<String, String> messages = new HashMap<String, String>();

		messages = (HashMap<String, String>) items.get(position);

		// Any exception thrown while building or attaching the sponsored view is caught and
		// ignored, so the rest of the row is still filled.
		try
		{
			// Cleared first because a recycled row may still hold the view added for an earlier
			// position.
			sponsoredLayout.removeAllViews();
			View newView = null;
			if (((HashMap<String, String>) items.get(position)).get("FULL_NAME").equals("sponsored"))
			{
				newView = createSponsoredView(position);
			}
			sponsoredLayout.addView(newView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 800));
		}
		catch (Exception err)
		{
		}

		if (((HashMap<String, String>) items.get(position)).get("FULL_NAME").equals("sponsored"))
		{

			chatBalloon.setVisibility(View.GONE);

			sponsoredLayout.setVisibility(View.VISIBLE);

		}
		else
		{

			chatBalloon.setVisibility(View.VISIBLE);

			sponsoredLayout.setVisibility(View.GONE);

		}

		// Setting all values in listview
		userName.setText(Uri.decode(messages.get("FULL_NAME")));
		lastMessage.setText(messages.get("LAST_MESSAGE"));
		// Boolean.valueOf gives true only for "true" in any case, and false for null. So the tick
		// shows only on sent messages whose ISREADBYFRIEND is that word.
		readByFriend.setVisibility(messages.get("TYPE").equalsIgnoreCase("sent")
				&& Boolean.valueOf(messages.get("ISREADBYFRIEND")) ? View.VISIBLE : View.GONE);

		// ISREAD "true" tints the row with chatColor; any other value, including a missing key,
		// leaves it white.
		chatBalloon.setBackgroundColor(Boolean.valueOf(messages.get("ISREAD")) ? activity.getResources().getColor(
				R.color.chatColor) : activity.getResources().getColor(R.color.white));

		// With IMG_FLAG "true", IMG_AVATAR is read as Base64 image bytes, decoded to a bitmap and
		// cropped round. Otherwise the shared default avatar from the application object is shown.
		if (messages.get("IMG_FLAG").equalsIgnoreCase("true"))
		{
			byte[] decodedByte = Base64.decode(messages.get("IMG_AVATAR"), Base64.DEFAULT);
			Bitmap avatar = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
			thumb_image.setImageBitmap(helper.toCircle(avatar));
		}
		else thumb_image.setImageBitmap(app.avatarBitmap);

		// The relative time is built from LOCAL_TIME and the application's serverTimeOffset.
		time.setText(app.utils.getRelativeTime(messages.get("LOCAL_TIME"), app.serverTimeOffset));
		return vi;
	}

}
