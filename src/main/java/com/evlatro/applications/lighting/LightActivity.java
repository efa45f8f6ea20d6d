/*
 * A screen that switches the flash on and off from a toggle button, through the
 * FlashLightController instance it takes when the activity object is built. ActivityBase calls its
 * hooks: the content view, the scaled button and header, the title text, and the mode id it
 * reports. Each change of the toggle goes straight to the controller. Destroying the screen
 * switches the flash off, so the light does not stay lit once the screen is gone.
 */
package com.evlatro.applications.lighting;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

public class LightActivity extends ActivityBase
{

	// Private Member Data
	private FlashLightController mFlashLightController																		= FlashLightController.getIntance();

	@Override
	protected void setupContentView()
	{
		setContentView( R.layout.light );
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Runs after the base teardown, whatever state the toggle was in.
		mFlashLightController.setFlashOn( false );
	}

	// Override Methods
	@Override
	public void _onActivityResult( int requestCode, int resultCode, Intent data )
	{

	}

	@Override
	protected String getTitleText()
	{
		return getResources().getString( R.string.AlwaysOnMode );
	}

	@Override
	protected void setup( float ratio )
	{
		BitmapDrawable bmpPowerBtn = (BitmapDrawable) getResources().getDrawable( R.drawable.on );
		
		ToggleButton onOffButton = (ToggleButton) findViewById( R.id.onOffToggleButton );
		// The button is 1.2 times the scaled "on" bitmap. For example, a 100 px wide bitmap with
		// ratio 0.5 gives 100 * 0.5 * 1.2 = 60 px, and the int cast drops any fraction.
		onOffButton.getLayoutParams().width = (int) ( bmpPowerBtn.getBitmap().getWidth() * ratio * 1.2 );
		onOffButton.getLayoutParams().height = (int) ( bmpPowerBtn.getBitmap().getHeight() * ratio * 1.2 );
		
		// The controller holds no copy of the toggle state, so each change is passed on at once.
		onOffButton.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
			{
				mFlashLightController.setFlashOn( isChecked );
			}
		} );
	}

	@Override
	protected void setupHeader( float ratio, int offsetY )
	{
		ImageView modeIcon = (ImageView) this.findViewById( R.id.modeIcon );
		( (RelativeLayout.LayoutParams) modeIcon.getLayoutParams() ).topMargin = offsetY;
		// The icon is pushed down by offsetY and then fitted to the always_on drawable at the same
		// ratio as the rest of the screen.
		ScaleTool.scaleFit( (BitmapDrawable) getResources().getDrawable( R.drawable.always_on ), modeIcon, ratio );
	}

	@Override
	protected boolean ShowControlButtons()
	{
		return true;
	}

	@Override
	public void onExit()
	{

	}

	@Override
	protected int getModeId()
	{
		// MainMenuActivity maps this id back to this class when it picks which screen to start.
		return ModeDefinition.MODE_LIGHT;
	}

}
