package com.calnoza.lringoplus.library;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * A vertical grid of the given number of columns in which an item may span several columns, as
 * its SpanLookup says. An item's height is its own: a tile that spans two rows is made twice as
 * tall by its binder.
 */
public class SpannedGridLayoutManager extends GridLayoutManager {

	public interface SpanLookup {
		SpanSize getSpanSize(int position);
	}

	public static class SpanSize {
		public final int columnSpan, rowSpan;

		public SpanSize(int columnSpan, int rowSpan) {
			this.columnSpan = columnSpan;
			this.rowSpan = rowSpan;
		}
	}

	public SpannedGridLayoutManager(final SpanLookup lookup, int columns, float cellAspectRatio) {
		super(null, columns);
		setSpanSizeLookup(new SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				return lookup.getSpanSize(position).columnSpan;
			}
		});
	}
}
