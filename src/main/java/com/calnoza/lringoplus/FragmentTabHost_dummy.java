package com.calnoza.lringoplus;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab bar with FragmentTabHost's setup, newTabSpec and addTab that manages no fragments: it
 * shows each tab's indicator in its TabWidget (android.R.id.tabs), selects the tab that is tapped
 * or set, and tells the listener the tab's tag; the owner turns its pager from that. The pager's
 * fragments keep their tags to themselves.
 */
public class FragmentTabHost_dummy extends FrameLayout {

	public class TabSpec {
		final String tag;
		View indicator;

		TabSpec(String tag) {
			this.tag = tag;
		}

		public TabSpec setIndicator(View view) {
			indicator = view;
			return this;
		}
	}

	private final List<TabSpec> tabs = new ArrayList<TabSpec>();
	private TabHost.OnTabChangeListener listener;
	private int currentTab = -1;

	public FragmentTabHost_dummy(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setup(Context context, FragmentManager manager, int containerId) {
	}

	public TabSpec newTabSpec(String tag) {
		return new TabSpec(tag);
	}

	/** The first tab added is the current one, as in a TabHost. */
	public void addTab(TabSpec tabSpec, Class<?> fragmentClass, Bundle args) {
		final int index = tabs.size();
		tabs.add(tabSpec);
		getTabWidget().addView(tabSpec.indicator);
		tabSpec.indicator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setCurrentTab(index);
			}
		});
		if (currentTab == -1) {
			setCurrentTab(0);
		}
	}

	public TabWidget getTabWidget() {
		return (TabWidget) findViewById(android.R.id.tabs);
	}

	public void setOnTabChangedListener(TabHost.OnTabChangeListener listener) {
		this.listener = listener;
	}

	public void setCurrentTab(int index) {
		if (index < 0 || index >= tabs.size() || index == currentTab) {
			return;
		}
		currentTab = index;
		getTabWidget().setCurrentTab(index);
		if (listener != null) {
			listener.onTabChanged(tabs.get(index).tag);
		}
	}
}
