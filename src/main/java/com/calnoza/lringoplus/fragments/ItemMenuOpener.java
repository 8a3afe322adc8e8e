/*
 * Click listener for a feed row's menu button; it keeps the adapter and the row position given at
 * construction. On a click it records the row's key id as the fragment's context title and that
 * id's index as the context position, then builds a popup. Rows whose user id matches the
 * signed-in user, ignoring case, get only delete. Other rows get save, block and report.
 * ItemMenuItemListener handles the chosen item.
 */
package com.calnoza.lringoplus.fragments;

import android.view.View;
import android.widget.PopupMenu;

import com.calnoza.lringoplus.R;
import com.calnoza.lringoplus.fragments.NewsFeedFragment2.FeedAdapter;

class ItemMenuOpener implements View.OnClickListener {
		final int position;
		final FeedAdapter adapter;

		ItemMenuOpener(final FeedAdapter adapter, final int position) {
			this.position = position;
			this.adapter = adapter;
		}

		@Override
		public void onClick(View v) {
			/* Update the context menu's list name and detail info */
			NewsFeedFragment2.setContextTitle(adapter.fragment,
					FeedAdapter.getItems(adapter).get(position).keyId);
			NewsFeedFragment2.setContextPosition(adapter.fragment,
					FeedAdapter.invokeIndexOfId(adapter,
							FeedAdapter.getItems(adapter).get(position).keyId));

			PopupMenu popup = new PopupMenu(adapter.fragment
					.getActivity(), v);
			if (FeedAdapter.getItems(adapter).get(position).userId
					.equalsIgnoreCase(adapter.app.userId)) {
				popup.getMenu().add(0, R.id.feed_item_menu_delete, 0,
						adapter.fragment.getString(R.string.delete));

			} else {
				popup.getMenu().add(0, R.id.feed_item_menu_save, 0,
						adapter.fragment.getString(R.string.save));
				// The group and order arguments 0, 1 and 2 make the menu show save, block and
				// report in that order.
				popup.getMenu().add(1, R.id.action_block, 1,
						adapter.fragment.getString(R.string.block));
				popup.getMenu().add(2, R.id.feed_item_menu_report, 2,
						adapter.fragment.getString(R.string.report));
			}

			popup.setOnMenuItemClickListener(new ItemMenuItemListener(
					ItemMenuOpener.this));

			popup.show();
		}

	}
