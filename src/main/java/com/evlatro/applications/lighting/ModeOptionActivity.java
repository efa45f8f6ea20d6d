/*
 * A dialog-like screen where the user picks a mode from three square image buttons. Each button is
 * 250 units times the shared UISetting.ScaleRatio. A tap finishes the activity with RESULT_OK and
 * the chosen mode id in the "Mode" extra. Leaving without a tap reports RESULT_CANCELED.
 */
package com.evlatro.applications.lighting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

public class ModeOptionActivity extends Activity
{
	private final float cButtonDimension = 250;
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// The window feature must be requested before setContentView.
		getWindow().requestFeature( Window.FEATURE_NO_TITLE );
		setContentView( R.layout.mode_option );
		// Set first so that backing out without a choice still reports a cancel instead of the
		// default result.
		setResult( RESULT_CANCELED );
		setup( UISetting.ScaleRatio );
	}

	private void startOperationActivity( int mode )
	{
		Intent resultData = new Intent();
		resultData.putExtra( "Mode", mode );
		// The result is the only output; finish hands it back to whichever activity started this
		// one.
		setResult( RESULT_OK, resultData );
		finish();
	}

	protected void setup( float ratio )
	{
		// Example: a ratio of 0.75 gives 250 * 0.75 = 187.5, which truncates to 187 px for both
		// width and height of every button.
		int buttonDimension = (int)( cButtonDimension * ratio );
		ImageButton btnLight = (ImageButton) findViewById( R.id.btnLight );
		btnLight.getLayoutParams().height = buttonDimension;
		btnLight.getLayoutParams().width = buttonDimension;
		btnLight.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				startOperationActivity( ModeDefinition.MODE_LIGHT );
			}
		} );

		ImageButton btnFlashing = (ImageButton) findViewById( R.id.btnFlashing );
		btnFlashing.getLayoutParams().height = buttonDimension;
		btnFlashing.getLayoutParams().width = buttonDimension;
		btnFlashing.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				startOperationActivity( ModeDefinition.MODE_FLASHING );
			}
		} );

		ImageButton btnMultipleLight = (ImageButton) findViewById( R.id.btnMultipleLight );
		btnMultipleLight.getLayoutParams().height = buttonDimension;
		btnMultipleLight.getLayoutParams().width = buttonDimension;
		btnMultipleLight.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				startOperationActivity( ModeDefinition.MODE_MULTIPLE );
			}
		} );
	}
}
