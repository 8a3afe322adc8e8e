package com.calnoza.lringoplus.fragments;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.calnoza.lringoplus.fragments.NewsFeedFragment2.FeedAdapter;

/**
 * Handles the popup built by ItemMenuOpener, acting on the feed item at the opener's captured
 * position.
 */
class ItemMenuItemListener implements PopupMenu.OnMenuItemClickListener {
		final ItemMenuOpener opener;

		ItemMenuItemListener(ItemMenuOpener itemMenuOpener) {
			opener = itemMenuOpener;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			switch (item.getItemId()) {
			// Item ids are matched as literal integers, so they must equal the ids ItemMenuOpener
			// adds. Unmatched ids return false.
			case 2131361852:
				opener.adapter.fragment.saveFeedImage(opener.position);
				return true;
			case 2131361845:

				opener.adapter.fragment.showDeleteDialog(
						FeedAdapter.getItems(opener.adapter).get(opener.position).keyId,
						FeedAdapter.invokeIndexOfId(opener.adapter,
								FeedAdapter.getItems(opener.adapter).get(opener.position).keyId));

				return true;
			case 2131361834:
				NewsFeedFragment2.invokeBlockUser(opener.adapter.fragment,
						FeedAdapter.getItems(opener.adapter).get(opener.position).userId);
				opener.adapter.invokeRemoveItemsByUserId(FeedAdapter
						.getItems(opener.adapter).get(opener.position).userId);
				return true;
			case 2131361843:
				opener.adapter.fragment.downloadFeedFile(opener.position);
				// After the download request, the row at the captured position is removed and the
				// list refreshed.
				FeedAdapter.getItems(opener.adapter).remove(opener.position);
				opener.adapter.fragment.feedAdapter.notifyDataSetChanged();
				return true;
			default:
				return false;
			}
		}
	}
