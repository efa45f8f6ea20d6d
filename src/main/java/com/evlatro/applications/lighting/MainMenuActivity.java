/*
 * Acts as the launcher that reopens the last used mode screen and reacts to what that screen
 * returns. On creation it loads the shared SettingSingleton and starts the activity for the saved
 * mode, using the mode number as the request code. When a mode screen returns, the "Request" extra
 * decides the next step: start EndingActivity under request code 9999, switch modes, fall back to
 * light mode, or reopen the saved mode. Each successful mode start stores the mode and saves the
 * settings, and destroy saves them again.
 */
package com.evlatro.applications.lighting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class MainMenuActivity extends Activity
{

	// Private Member Data
	private Intent						  mPrevActiveActivity	   = null;
	private SettingSingleton			  mSettingSingleton		   = null;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// The window feature and full-screen flags are set before setContentView, which Android
		// requires for requestWindowFeature.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		this.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
		setContentView( R.layout.main_menu );
		setup();
		// Settings must be loaded before mMode is read on the next line.
		mSettingSingleton = SettingSingleton.getIntance( this );
		mSettingSingleton.loadSettings();
		
		// Start the activity specified in mode
		startOperationActivity( mSettingSingleton.mMode );
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Disable the transition animation
		overridePendingTransition( 0, 0 );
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
		mSettingSingleton.save();
	}

	// Override Methods
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// 9999 is only used for EndingActivity, so its return closes this menu whatever the result
		// code is.
		if ( requestCode == 9999 )
		{
			finish();
		}
		else if ( resultCode == RESULT_OK )
		{
			String request = data.getStringExtra( "Request" );
			if ( request.equals( "quit" ) )
			{
				Intent intent = new Intent( this, EndingActivity.class );
				startActivityForResult( intent, 9999 );
			}
			else if ( request.equals( "changeMode" ) )
			{
				// A missing extra gives 0, which is MODE_SETTING. startOperationActivity has no
				// case for it, so nothing starts and the stored mode stays unchanged.
				int newMode = data.getIntExtra( "Mode", 0 );
				startOperationActivity( newMode );
			}
			else if ( request.equals( "bluetoothNotAvailable" ) )
			{
				startOperationActivity( ModeDefinition.MODE_LIGHT );
			}
			else
			{
				startOperationActivity( mSettingSingleton.mMode );
			}
		}
		else
		{
			// Any result other than RESULT_OK, such as a cancel, reopens the saved mode, so the
			// menu is never left showing on its own.
			startOperationActivity( mSettingSingleton.mMode );
		}
	}

	// Private Methods
	private void setup()
	{

	}

	private boolean startOperationActivity( int mode )
	{
		Intent nextActiveActiity = null;
		switch ( mode )
		{
			case ModeDefinition.MODE_LIGHT:
				nextActiveActiity = new Intent( this, LightActivity.class );
				break;
			case ModeDefinition.MODE_FLASHING:
				nextActiveActiity = new Intent( this, FlashingActivity.class );
				break;
			case ModeDefinition.MODE_MULTIPLE:
				nextActiveActiity = new Intent( this, MultipleLightActivity.class );
				break;
			default:
				break;
		}
		// An unknown mode returns false without touching or saving the settings.
		if ( nextActiveActiity != null )
		{
			mSettingSingleton.mMode = mode;
			mSettingSingleton.save();
			// The mode number doubles as the request code. onActivityResult tells codes apart only
			// against 9999.
			startActivityForResult( nextActiveActiity, mode );
			return true;
		}
		else
		{
			return false;
		}
	}
}
