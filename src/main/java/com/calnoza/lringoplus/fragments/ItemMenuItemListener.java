/*
 * Acts on a choice from the popup menu that ItemMenuOpener builds for a feed row, using the
 * adapter and row position captured by that opener. Each branch looks up the row through
 * FeedAdapter.getItems and calls into the owning NewsFeedFragment2. The choices are report,
 * showDeleteDialog with the row's key id and its index, block the poster and drop their rows, or
 * hide the row and remove it locally.
 */
package com.calnoza.lringoplus.fragments;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.calnoza.lringoplus.R;
import com.calnoza.lringoplus.fragments.NewsFeedFragment2.FeedAdapter;

class ItemMenuItemListener implements PopupMenu.OnMenuItemClickListener {
		final ItemMenuOpener opener;

		ItemMenuItemListener(ItemMenuOpener itemMenuOpener) {
			opener = itemMenuOpener;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			switch (item.getItemId()) {
			// The item ids are the ones ItemMenuOpener adds. Unmatched ids return false.
			case R.id.feed_item_menu_report:
				opener.adapter.fragment.reportFeed(opener.position);
				return true;
			case R.id.feed_item_menu_delete:

				// Passes the row's key id together with the index that invokeIndexOfId returns for
				// that id, rather than the raw position.
				opener.adapter.fragment.showDeleteDialog(
						FeedAdapter.getItems(opener.adapter).get(opener.position).keyId,
						FeedAdapter.invokeIndexOfId(opener.adapter,
								FeedAdapter.getItems(opener.adapter).get(opener.position).keyId));

				return true;
			case R.id.action_block:
				// The user id is read before invokeRemoveItemsByUserId runs, because removal can
				// shift the row at the captured position.
				NewsFeedFragment2.invokeBlockUser(opener.adapter.fragment,
						FeedAdapter.getItems(opener.adapter).get(opener.position).userId);
				opener.adapter.invokeRemoveItemsByUserId(FeedAdapter
						.getItems(opener.adapter).get(opener.position).userId);
				return true;
			case R.id.feed_item_menu_save:
				opener.adapter.fragment.hideFeed(opener.position);
				// After the hide request, the row at the captured position is removed and the
				// list refreshed.
				FeedAdapter.getItems(opener.adapter).remove(opener.position);
				opener.adapter.fragment.feedAdapter.notifyDataSetChanged();
				return true;
			default:
				return false;
			}
		}
	}
