/*
 * Menu screen that lists the connected device's name, address and software revision under a header
 * cell. The list is rebuilt each time refreshPopups runs and whenever the device reports a
 * DEVICE_INFO update. onSetup must have found the list view before either of these happens.
 * refreshPopups marks the playback state's screen type as MENU, and back navigation sets it to
 * PLAYBACK before leaving.
 */
package com.obmelio.jp.bleapp.view.main;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.obmelio.jp.bleapp.BleApplication;
import com.obmelio.jp.bleapp.demo.PlayerDevice;
import com.obmelio.jp.bleapp.demo.PlaybackState;
import com.obmelio.jp.bleapp.view.ListItems.Action;
import com.obmelio.jp.bleapp.view.ListItems.DetailItem;
import com.obmelio.jp.bleapp.view.ListItems.Item;
import com.obmelio.jp.bleapp.view.ListItems.ItemAdapter;
import com.obmelio.jp.bleapp.view.ListItems.TitleItem;
import com.obmelio.jp.onkyodapcontroller.R;

import java.util.ArrayList;
import java.util.List;

public final class MenuActivity extends BaseMainActivity
{
	/**
	 * A title cell drawn with the menu header layout instead of the default one.
	 */
	private class MenuHeaderCell extends TitleItem
	{
		MenuHeaderCell(final String text)
		{
			super(text);
		}
		
		@Override
		protected int getLayoutId()
		{
			return R.layout.layout_menu_cell_header;
		}
	}
	
	/**
	 * A detail cell drawn with the menu text layout. Every row built here passes a null action.
	 */
	private class MenuTextCell extends DetailItem
	{
		MenuTextCell(final String name, final String text, Action action)
		{
			super(name, text, action);
		}

		@Override
		protected int getLayoutId()
		{
			return R.layout.layout_menu_cell_text;
		}
	}
	
	private ListView menuList;
	
	private void updateMenuList()
	{
		List<Item> items = new ArrayList<>();
		
		items.add(new MenuHeaderCell(getString(R.string.menu_subtitle_info)));
		// A row with empty name and text and no action sits between the header and the device
		// rows.
		items.add(new MenuTextCell("",                          "",                           null));
		items.add(new MenuTextCell(getString(R.string.menu_device_name), device.getName(),         null));
		items.add(new MenuTextCell(getString(R.string.menu_device_adr),  device.getAddress(),      null));
		items.add(new MenuTextCell(getString(R.string.menu_device_ver),  device.getDeviceInfo().getSwRevision(), null));
		
		// Each rebuild installs a new adapter over a fresh item list. invalidateViews then forces
		// the visible rows to redraw.
		menuList.setAdapter(new ItemAdapter(this, items));
		menuList.invalidateViews();
	}
	@Override
	protected void onSetup(final Bundle savedInstanceState)
	{
		super.onSetup(savedInstanceState);
		menuList    = (ListView) findViewById(R.id.menu_list);
	}
	
	@Override
	protected void onStateChanged(final PlayerDevice.UpdateType type)
	{
		// Other update types are ignored, because the list shows only device information.
		if (type == PlayerDevice.UpdateType.DEVICE_INFO)
		{
			updateMenuList();
		}
	}
	
	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_menu;
	}
	
	@Override
	protected View createView()
	{
		return super.createView();
	}
	
	/**
	 * The menu press does nothing on this screen.
	 */
	@Override
	protected void onMenuPressed()
	{
		
	}
	
	@Override
	protected void refreshPopups()
	{
		super.refreshPopups();
		
		device.getPlaybackState().setScreenType(PlaybackState.ScreenType.MENU);
		
		leftButton.setImageDrawable(getResources().getDrawable(R.drawable.cmn_return));
		leftButton.setVisibility(View.VISIBLE);
		rightButton.setVisibility(View.GONE);
		
		titleLabel.setText(getResources().getText(R.string.menu_title));
		
		updateMenuList();
	}
	
	@Override
	public void onBackPressed()
	{
		device.getPlaybackState().setScreenType(PlaybackState.ScreenType.PLAYBACK);
		
		// Normally goes back to playback. While the keyboard popup is shown, it instead activates
		// the application and goes to the connection screen.
		if (isKeyboardPopupShown() == false)
		{
			BleApplication.startPlaybackActivity(this);
		}
		else
		{
			BleApplication.activate();
			BleApplication.startConnectionActivity(this);
		}
	}
}
