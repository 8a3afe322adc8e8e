/*
 * Side-menu list fragment that shows the user's name, avatar and status above a fixed list of
 * drawer entries, and passes choices to the host activity through MenuCallback. onCreateView
 * inflates and binds the header views and the status; onActivityCreated, which runs later, fills
 * the adapter and binds the name and avatar into those views. A click on the header or on any
 * entry calls onBeforeAction first, and the invite entry then opens a share chooser instead of
 * calling onActionSelected. The status dialog sends a new or empty status through
 * StatusUpdateTask, whose reply updates the stored status and the button text.
 */
package com.calnoza.lringoplus.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.R;

import adapters.IconListAdapter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Element;

@SuppressLint("ValidFragment")
public class SlideMenuFragment extends ListFragment {
	/**
	 * Starts as the no-op callback and goes back to it in onDetach, so a click is never sent
	 * through a null callback.
	 */
	private MenuCallback callback = noopCallback;
	public IconListAdapter menuAdapter;
	private ProgressBar progressBar;
	View rootView;
	/**
	 * Set on every list click and carried across recreation by onSaveInstanceState; it is restored
	 * here but not applied to the list selection.
	 */
	int curChoice = 0;
	TextView nameText;
	RelativeLayout headerLayout;
	private AlertDialog dialog;
	private Button statusButton;
	private Global_objects app;

	public interface MenuCallback {
		void onBeforeAction();

		void onActionSelected(String tag, String source,
				String details);
	}

	private static MenuCallback noopCallback = new MenuCallback() {

		@Override
		public void onBeforeAction() {

		}

		@Override
		public void onActionSelected(String tag, String source,
				String details) {

		}

	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		menuAdapter = new IconListAdapter(getActivity());
		loadMenuItems();
		setListAdapter(menuAdapter);

		if (savedInstanceState != null) {
			curChoice = savedInstanceState.getInt("curChoice", 0);
		}

		bindName();
		bindAvatar();
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// An activity that does not implement MenuCallback fails at attach time with
		// IllegalStateException.
		if (!(activity instanceof MenuCallback)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		callback = (MenuCallback) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		callback = noopCallback;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("curChoice", curChoice);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		app = (Global_objects) getActivity().getApplication();
		app.loadSession();
		rootView = inflater.inflate(R.layout.menu_sidebar, null);
		nameText = (TextView) rootView.findViewById(R.id.text_menu_name);
		progressBar = (ProgressBar) rootView
				.findViewById(R.id.progress_menu_status);
		statusButton = (Button) rootView.findViewById(R.id.button_menu_status);
		headerLayout = (RelativeLayout) rootView
				.findViewById(R.id.layout_avatarhost);
		headerLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callback.onBeforeAction();
				// The details string is the user name and the user id joined by the fixed literal
				// separator.
				callback.onActionSelected("EditProfile", "Slidemenu", app.userName + "rrqqss<>ssqqrr" + app.userId);
			}
		});
		statusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openStatusEditor();
			}
		});
		bindStatus();
		return rootView;
	}

	public void bindName() {
		nameText.setText(app.userName);
	}

	public void bindAvatar() {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		// The header takes a quarter of the screen height; for example, 1920 px gives (1920 * 25)
		// / 100 = 480 px.
		headerLayout.getLayoutParams().height = (metrics.heightPixels * 25) / 100;

		ImageView imageView = (ImageView) rootView
				.findViewById(R.id.img_menu_avatar);
		ViewGroup.LayoutParams layoutParams = imageView
				.getLayoutParams();
		// The avatar is as wide as the screen minus the menu_avatar_padding dimension and as tall
		// as the header.
		layoutParams.width = (int) (metrics.widthPixels - getResources()
				.getDimension(R.dimen.menu_avatar_padding));
		layoutParams.height = (metrics.heightPixels * 25) / 100;
		// A custom avatar is decoded only when imageFlag equals "true" in any case and base64 data
		// exists. Otherwise a gender of "male" picks avatarBitmap, and any other value picks
		// placeholderBitmap.
		if (app.imageFlag.equalsIgnoreCase("true")
				&& app.avatarBase64 != null) {
			byte[] decodedString = Base64.decode(app.avatarBase64, Base64.DEFAULT);
			Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0,
					decodedString.length);
			imageView.setImageBitmap(decodedByte);
		} else {
			if (app.gender.equalsIgnoreCase("male"))
				imageView.setImageBitmap(app.avatarBitmap);
			else
				imageView.setImageBitmap(app.placeholderBitmap);
		}
	}

	/**
	 * Adds six entries in display order, and only Settings starts selected. The tags given here
	 * are what onListItemClick matches on.
	 */
	public void loadMenuItems() {
		menuAdapter.add(new DrawerItem(getString(R.string.menu_settings),
				"Setting", R.drawable.setting, R.drawable.setting, true, false));
		menuAdapter.add(new DrawerItem(getString(R.string.menu_photos),
				"Photos", R.drawable.photos, R.drawable.photos, false, false));
		menuAdapter.add(new DrawerItem(getString(R.string.menu_purchase_credits),"addcoin", R.drawable.addcoin, R.drawable.addcoin, false, false));
		menuAdapter.add(new DrawerItem(getString(R.string.menu_earn_money),
				"EarnMoney", R.drawable.earn_three, R.drawable.earn_three, false,
				false));
		menuAdapter.add(new DrawerItem(getString(R.string.menu_invite_friends),
				"Invite Friends", R.drawable.invite, R.drawable.invite, false, false));
		menuAdapter.add(new DrawerItem(getString(R.string.menu_about), "About",
				R.drawable.about, R.drawable.about, false, false));		
	}

	/**
	 * This is an inner class because it loads its drawables through the fragment's resources, so
	 * it must be built while the fragment is attached.
	 */
	public class DrawerItem {
		public String title;
		public Drawable icon;
		public Drawable selectedIcon;
		public String tag;
		public Boolean selected = false;
		public Boolean highlighted = false;

		public DrawerItem(String title, String tag, int icon, int selectedIcon,
				Boolean selected, Boolean highlighted) {
			this.title = title;
			// Each drawable is resolved against a freshly created theme.
			this.icon = getResources().getDrawable(icon,
					getResources().newTheme());
			this.selectedIcon = getResources().getDrawable(selectedIcon,
					getResources().newTheme());
			this.tag = tag;
			this.selected = selected;
			this.highlighted = highlighted;
		}
	}

	private void shareApp() {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent
				.putExtra(
						Intent.EXTRA_TEXT,
						"Try this android app.  https://play.google.com/store/apps/details?id=com.example.chatapp");
		shareIntent.setType("text/plain");
		startActivity(Intent.createChooser(shareIntent, null));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		callback.onBeforeAction();
		// Tags are compared ignoring case. "EarnMoney" and "addcoin" both become an EarnMoney
		// action with the trimmed original tag as details, and every other tag is passed through
		// with the user name and id as details.
		if (((DrawerItem) menuAdapter.getItem(position)).tag
				.equalsIgnoreCase("Invite Friends")) {
			shareApp();
		} else if (((DrawerItem) menuAdapter.getItem(position)).tag
				.equalsIgnoreCase("EarnMoney")
				|| ((DrawerItem) menuAdapter.getItem(position)).tag
						.equalsIgnoreCase("addcoin")) {
			callback.onActionSelected("EarnMoney", "Slidemenu",
					((DrawerItem) menuAdapter.getItem(position)).tag.trim());
		} else {

			callback.onActionSelected(
					((DrawerItem) menuAdapter.getItem(position)).tag, "Slidemenu",
					app.userName + "rrqqss<>ssqqrr"
							+ app.userId);
		}

		// Updated after dispatch for every entry, the invite entry included.
		curChoice = position;

	}

	public void bindStatus() {
		// A null status or "none" leaves the button text from the layout in place.
		if (app.statusMsg != null) {
			if (!(app.statusMsg.equalsIgnoreCase("none")))
				statusButton.setText(app.statusMsg);
		}
	}

	private void openStatusEditor() {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity(), R.style.AlertDialogCustom);
		final EditText input = new EditText(getActivity());
		// A status of "none" is handled like a missing one, so the editor starts empty.
		if (app.statusMsg != null) {
			if (app.statusMsg.equalsIgnoreCase("none"))
				input.setText("");
			else
				input.setText(app.statusMsg);
		} else {
			input.setText("");
		}

		input.setHint(getActivity().getText(R.string.status_hint));
		input.setMinLines(5);
		// Typed input is capped at 100 characters.
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				100) });
		input.setGravity(Gravity.BOTTOM);
		builder.setView(input);
		builder.setPositiveButton(getString(R.string.dlg_clear),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		builder.setNegativeButton(getString(R.string.dlg_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		dialog = builder.create();

		// show it
		dialog.show();

		// The button handlers are replaced after show so that the dialog
		// is not dismissed automatically
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						String status = input.getText().toString().trim();
						// The trimmed text needs at least 3 characters. For example, "hi" only
						// turns the text red and keeps the dialog open.
						if (status.length() > 2) {
							updateStatus(status);
							dialog.dismiss();
							progressBar.setVisibility(View.VISIBLE);

						} else {
							input.setTextColor(Color.RED);
						}

					}
				});
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// This button sends an empty status to the server and shows the progress
						// bar until the reply arrives.
						updateStatus("");
						dialog.dismiss();
						progressBar.setVisibility(View.VISIBLE);
					}
				});
	}

	public void updateStatus(String status) {
		// The status is escaped and then URI-encoded so that characters such as spaces or & do not
		// break the query string. userId, sessionId and languageCode are inserted as they are.
		String statusText = Uri
				.encode(app.utils.escapeSpecialChars(status));
		String token = app.sessionId;
		String url = app.serverUrl
				+ "/us?ur=" + app.userId + "&sck=" + token
				+ "&smgl=" + app.languageCode + "&smg=" + statusText;
		StatusUpdateTask task = new StatusUpdateTask();
		task.execute(new String[] { url });
	}

	/**
	 * Uses the same download pattern as other tasks: an HTTP GET in doInBackground, then
	 * handleStatusResponse on the main thread, so the reply can update views.
	 */
	public class StatusUpdateTask extends AsyncTask {
		protected String download(String... urls) {
			// Lines are joined without separators; any exception is printed and yields the text
			// read so far, often "", which handleStatusResponse reports as a failure.
			String response = "";

			String url = urls[0];
			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);

			try {
				HttpResponse httpResponse = client.execute(request);

				InputStream content = httpResponse.getEntity().getContent();

				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(content));
				String s = "";
				while ((s = buffer.readLine()) != null) {
					response += s;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return response;
		}

		/**
		 * Only an UpdateStatus reply or a failed request hides the progress bar. The status is
		 * stored in app and persisted under MYSTATUSMSG only when Status is "yes".
		 */
		protected void handleStatusResponse(String xmlString) {
			// An empty reply means the request failed, and that is said.
			if (xmlString.isEmpty()) {
				progressBar.setVisibility(View.GONE);
				Toast.makeText(getActivity(), getString(R.string.bug_title), Toast.LENGTH_SHORT).show();
				return;
			}
			Element xmlElement = app.utils.parseXml(xmlString);
			if (app.utils.getTagText(xmlElement, "requestId")
					.equalsIgnoreCase("UpdateStatus")) {
				progressBar.setVisibility(View.GONE);
				String statusResult = app.utils.getTagText(xmlElement,
						"Status");
				if (statusResult.equalsIgnoreCase("yes")) {
					// The stored and displayed status is the server's unescaped StatusMsg, not the
					// text the user typed.
					String status = app.utils.unescapeSpecialChars(app.utils
							.getTagText(xmlElement, "StatusMsg"));
					app.statusMsg = status;
					statusButton.setText(app.statusMsg);
					app.putStringSetting("MYSTATUSMSG",
							app.statusMsg);
				}
			} else {
				return;
			}
		}

		@Override
		protected Object doInBackground(Object[] urls) {
			return download((String[]) urls);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleStatusResponse((String) result);
		}

	}
}
