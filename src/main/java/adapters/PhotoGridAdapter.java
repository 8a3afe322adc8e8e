/*
 * Shows gallery bitmaps from PictureGalleryFragment.GalleryItem entries in square cells sized so
 * that three fit across the screen width.
 */
package adapters;

import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.calnoza.lringoplus.R;
import com.calnoza.lringoplus.fragments.PictureGalleryFragment;

public class PhotoGridAdapter extends ArrayAdapter<PictureGalleryFragment.GalleryItem>
{
	FragmentActivity activity;

	public PhotoGridAdapter(FragmentActivity activity)
	{
		super(activity, 0);
		this.activity = activity;
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent)
	{
		// If we weren't given a view, inflate one
		if (convertView == null)
		{
			convertView = LayoutInflater.from(getContext())
					.inflate(R.layout.gallery_item, null);
		}

		// Metrics are read on every call, so the cell size follows the current display width, for
		// instance after rotation.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		// Configure its image view
		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.gallery_item_imageView);

		// Each side is a third of the display width minus 2 pixels; for a display 1080 pixels wide
		// that is 360 - 2 = 358.
		imageView.getLayoutParams().height = displayMetrics.widthPixels / 3
				- 2;
		imageView.getLayoutParams().width = displayMetrics.widthPixels / 3
				- 2;

		imageView.setImageBitmap(getItem(position).bitmap);
		return convertView;
	}
}
