/*
 * Runs a chained multi-device flash mode in which phones linked over Bluetooth take turns lighting
 * their flash. Each device lights for one interval, timed by a Timer whose ticks drive a progress
 * bar on the UI thread. When the interval runs out, the device turns off and sends a
 * comma-separated flash command, either down through its server link or back up through its client
 * link. Received commands go through handleReceiveCmd, which takes the sender's interval,
 * direction and device count and restarts the local flash. Connection callbacks switch the layout
 * between first-device and joined-device controls and offer a rejoin when a link drops.
 */
package com.evlatro.applications.lighting;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.evlatro.bluetooth.BluetoothConnectionController;
import com.evlatro.bluetooth.BluetoothConnectionHandler;
import com.evlatro.bluetooth.BluetoothConnectionSingleton;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the BluetoothConnectionHandler for its own controller, so connection events and received
 * commands come back to the methods below.
 */
public class MultipleLightActivity extends  ActivityBase 
									implements BluetoothConnectionHandler
{
	/**
	 * Request codes given to startActivityForResult and matched again in _onActivityResult.
	 */
	private final static int REQUEST_ALLOW_JOIN = 101;
	private final static int REQUEST_JOIN_AGAIN = 102;
	/**
	 * First field of every command string; handleReceiveCmd acts only on this header value.
	 */
	private final static int BLUETOOTH_HEADER_FLASH = 1;
	
    private FlashLightController mFlashLightController;

	private BluetoothConnectionController mBluetoothConnectionController = null;
	
	
  	//cache variable
    private boolean mIsOnFlashLight = false;
    
    /**
     * Created anew by each keepCheckProgress call and cancelled when an interval ends or the light
     * is switched off.
     */
    private Timer mFlashingTimer = null;
    /**
     * Milliseconds elapsed in the current interval; raised on the timer thread and read on the UI
     * thread.
     */
    private int mIntervalCount = 0;
    /**
     * Length of one light period in milliseconds; zero or less keeps the light on.
     */
    private int mInterval;
    private final int cTimerInterval = 100;
    /**
     * Round number of the current pass; only the first device raises it, and a server-side message
     * carrying a different number is ignored.
     */
    private int mFlashId = 0;
    /**
     * Cleared once this device connects as a client and set again only in onExit.
     */
    private boolean mIsFirstDevice = true;
    /**
     * Device position counter carried in the fifth command field.
     */
    private int mNoOfDeviceCount = 1;
    private int mDirection = 0; 	// 0:TOP->Bottom , 1:Bottom -> Top
    /**
     * Set when the user releases the seek bar, so the next incoming command keeps the local
     * interval instead of overwriting it; that local value then goes out with this device's next
     * command.
     */
    private boolean mIsWaitingForUpdateInterval = false;
    
    
    public void onStart()
	{
		super.onStart();
		
        // Passes this activity both as the context and as the handler.
        mBluetoothConnectionController = new BluetoothConnectionController(this, this);
	}

    @Override
	protected void onResume() 
	{
		super.onResume();
        // Zero animation ids suppress the screen transition.
        overridePendingTransition(0,0);
	}

    
	public void onStop()
    {
    	super.onStop();		
    }
    
    public void onDestroy()
    {
    	super.onDestroy();
    	// A running flashing cycle ends with the screen.
    	if (mFlashingTimer != null) setOnOffButton(false);
    }
    
    @Override
    protected String getTitleText() 
    {
    	return  this.getResources().getString(R.string.MultipleLightMode);
    }
    
    
    
    private void sendFlashCommand(boolean isServer, int direction, int noOfDevice)
    {
    	
    	// Builds "header,id,interval,direction,count"; for example, id 7, interval 1500, going
    	// down with count 2 gives "1,7,1500,0,2". handleReceiveCmd splits on the commas in this
    	// same order.
    	String strCmd = Integer.toString(BLUETOOTH_HEADER_FLASH)
						+ "," 
						+ Integer.toString(mFlashId)
						+ "," 
						+ Integer.toString(mInterval)
						+ "," 
						+ Integer.toString(direction)
						+ "," 
						+ Integer.toString(noOfDevice);
    	
    	// isServer picks the link: true sends down to the device that joined this one, false sends
    	// up to the device this one joined.
    	BluetoothConnectionSingleton.sendBTMessage(isServer, strCmd);
    	
    }
    
    private void ansycUpdateSeekBar()
    {
    	  // The timer thread cannot touch views, so the change is posted to the UI thread.
    	  this.runOnUiThread(new Runnable() 
          {
              public void run() 
              {
      	        	//update seek bar
      	            SeekBar flashIntervalSeekBar = (SeekBar)findViewById(R.id.multiFlashingIntervalSeekBar);
      	            // A programmatic progress change also reaches the seek bar listener, which
      	            // stores the value as the saved interval and refreshes the label.
      	            flashIntervalSeekBar.setProgress(mInterval);
              }
          });
    }
    
    private void ansycUpdatePogress() 
    {
    	 
    	  //update progress bar
        this.runOnUiThread(new Runnable() 
        {
            public void run() 
            {
            	
            	// Each timer tick adds 100 ms. With mInterval 2000, tick 20 gives 100% and tick 21
            	// gives 2100/2000, which is 105%. That exceeds 100, so the light turns off and the
            	// turn is handed on. An interval of 0 or less is always on: the light stays on.
            	int percentage = (int) (mIntervalCount/(float)mInterval * 100);
            	
            	if(percentage > 100 && mInterval > 0){
            		
            		//reset
            		percentage = 0;
            		mIntervalCount = 0;
            		
            		mFlashLightController.setFlashOn(false);
            		// Stops ticking until the next startFlashing creates a fresh Timer, so this
            		// device stays dark while the others take their turn.
            		mFlashingTimer.cancel();
            		
            		
            		//master
            		if(mIsFirstDevice){
            			
            			//update flash number
            			mFlashId +=1;
            			// Wraps the round number: 60000 becomes 60001 and is reset to 1, so 0 is
            			// never reused.
            			if ( mFlashId > 60000) mFlashId = 1; 
            			
            			// The first device starts each round by sending down with direction 0 and
            			// count 1.
            			sendFlashCommand(true, 0, 1);
            		} 
            		else {
            			
            			//send to next device
            			if(mDirection == 0){
            				
            				//a device below is connected (state 3: connected), pass the command on to it
                    		if(BluetoothConnectionSingleton.Server.getState() == 3){
                    			
                    			// Post-increment sends the current count, then advances the local
                    			// one.
                    			sendFlashCommand(true, 0, mNoOfDeviceCount++);
                    		}
                    		else{
                    			//last device, send back up towards the master
                    			sendFlashCommand(false, 1, mNoOfDeviceCount);
                    		}
                		}
            			else
                		{
            				//pass the command back up towards the master
                			sendFlashCommand(false, 1, mNoOfDeviceCount);
                		}
            		}
            		
            	}
            	
             	// Runs on every tick, so after a reset the bar drops back to 0.
             	ProgressBar progress = (ProgressBar)findViewById(R.id.multiFlashingProgressBar);
            	progress.setProgress(percentage);
            }
        });
    }
    
    /**
     * Called both from the toggle and from received commands; it restarts the count, so a command
     * arriving mid-period begins a full new period.
     */
    private void startFlashing(int interval){
    	//turn on light immediate
    	mFlashLightController.setFlashOn(true);
    	
    	//handle Progress Bar
    	mInterval = interval;
    	mIntervalCount = 0;
    	// Each start cancels the previous Timer and makes a new one.
    	keepCheckProgress();
    }
    
    private void keepCheckProgress()
    {
    	
    	//Check Progress, if 100% turn off light
	  	if (mFlashingTimer != null) mFlashingTimer.cancel();
	  	// A cancelled Timer cannot be scheduled again, hence a new instance.
	  	mFlashingTimer = new Timer();
    	// First tick after 100 ms, then one every 100 ms.
    	mFlashingTimer.schedule(new TimerTask() 
    	{
			@Override
			public void run() 
			{
				mIntervalCount+= cTimerInterval;	// update progress per timer tick
				ansycUpdatePogress();

			}
    	}, cTimerInterval, cTimerInterval);
    }
    
    private void setOnOffButton(boolean isTurnOn){
    	
		if(isTurnOn){	   
			
			// Uses the saved setting, which the seek bar keeps in step with the current interval.
			startFlashing(mSettingSingleton.mMultiplyFlashingInterval);
		}
		else{
	
			//stop timer, turn off light
			mFlashingTimer.cancel();
			mFlashLightController.setFlashOn(false);
		}
    }
    
    private void updateFlashingIntervalTextView(int value){
		
		// Stored in the shared settings, so startFlashing reads it and onExit saves it.
		mSettingSingleton.mMultiplyFlashingInterval = value;
		
        //update label
        TextView flashingIntervalTextView = (TextView)findViewById(R.id.multiFlashingIntervalTextView);
        String secStr = this.getResources().getString(R.string.sec);
        
        String flashingIntervalStr = this.getResources().getString(R.string.multiFlashingInterval);
		
		//a value of zero or less means always on
        String strValue;
        if(value <=0) 
    		strValue = this.getResources().getString(R.string.alwaysOn);
        else strValue = String.valueOf( value/(float)1000) + " " + secStr;
        
        flashingIntervalTextView.setText(flashingIntervalStr + " (" +  strValue + ")");
	}
    
    private void startAllowJoinActivity(){
    	          	
	    // The listening screen's result decides whether this device becomes the first device.
	    Intent serverIntent = new Intent(this, ServerListeningActivity.class);
	    startActivityForResult(serverIntent, REQUEST_ALLOW_JOIN);
    }
    
    private void startJoinActivity(){
    	          	
	    Intent serverIntent = new Intent(this, DeviceListActivity.class);
	    // A picked device's address comes back in EXTRA_DEVICE_ADDRESS; any other result reopens
	    // the rejoin prompt.
	    startActivityForResult(serverIntent, REQUEST_JOIN_AGAIN);
    }
    
   
    public void updateConnectionStausUI()
	{
    	// 0 means no link, 1 only the server link up, 2 only the client link up, 3 both; if either
    	// singleton is null it stays 0.
    	int status = 0;
    	if (BluetoothConnectionSingleton.Server!=null && BluetoothConnectionSingleton.Client!=null){
    		// state 3: connected
    		if(BluetoothConnectionSingleton.Server.getState() == 3 &&
    				BluetoothConnectionSingleton.Client.getState() == 3  	)
    			status = 3;		// All connected
    		else{
	    		if(BluetoothConnectionSingleton.Server.getState() == 3)
	    			status = 1;
	    		else if(BluetoothConnectionSingleton.Client.getState() == 3)
	    			status = 2;
    		}
    	}
    	
    	
		//show correct status image
		for (int i = 0; i < 4; i++)
		{
			ImageView iView;
			switch (i)
			{
				case 0:
					iView = (ImageView)findViewById(R.id.connectionStatus_noConnection);
					break;
				case 1:
					iView = (ImageView)findViewById(R.id.connectionStatus_masterConnected);
					break;
				case 2:
					iView = (ImageView)findViewById(R.id.connectionStatus_ClientConnectMaster);
					break;
				default:
					iView = (ImageView)findViewById(R.id.connectionStatus_allConected);
					break;
			}
				
			// Exactly one of the four images is visible: the one whose index equals status.
			iView.setVisibility( status == i ? View.VISIBLE : View.GONE);
		}           	
	}
    
    
    public void _onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	
    	// The controller sees every result before this screen reacts to it.
    	mBluetoothConnectionController.injectOnActivityResult(requestCode, resultCode, data);
    	
    	switch (requestCode) 
    	{
			case REQUEST_ALLOW_JOIN:
			{
				if (resultCode == Activity.RESULT_OK)
					onConnected(true);				// join as first device
			
				break;
			}
			case REQUEST_JOIN_AGAIN: {
					
            		switch (resultCode)
            		{
            			case Activity.RESULT_OK:
              			  
              			  	// Get the device MAC address
              			  	String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
              			  	// Get the BluetoothDevice object
              			  	BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
              			  	// Attempt to connect to the device
              			  	BluetoothConnectionSingleton.Client.connect(device);
              			  	// The outcome of the connection arrives later through onConnected or
              			  	// onDisconnected.
              			  	break;
            				
        				default:
        					// Cancelling the picker brings the rejoin prompt back until the user
        					// picks a device or answers no, which finishes the screen.
        					showJoinAgainConfimDialog();
        					break;
            		}
				
				break;
			}
			
    	}
    	
    	// Refreshed after every result, whichever request it answers.
    	updateConnectionStausUI();
    }
    
    public void handleReceiveCmd(boolean isServerMsg, byte[] readBuf, int length)
	{
    	
    	// construct a string from the valid bytes in the buffer
        String readMessage = new String(readBuf, 0, length);
    	// Fields are header, round id, interval, direction and device count, as built by
    	// sendFlashCommand.
    	String [] arrStr = readMessage.split(",");

    	switch(Integer.valueOf(arrStr[0])){
    	
    		//Flashing Cmd
    		case BLUETOOTH_HEADER_FLASH:
    	
    			// A server message comes from the device below; a client message comes from the
    			// device above.
    			if (isServerMsg)
    		    { 
    		    	//Master processing
    				
    		    	if (mFlashId == Integer.valueOf(arrStr[1]))
    		    	{
	    				// Only a command with the current round id is used on this side, so
	    				// messages from stale rounds are dropped.
	    				if(mIsWaitingForUpdateInterval)mIsWaitingForUpdateInterval = false;
	    				else mInterval = Integer.valueOf(arrStr[2]);
	    				
	    				mDirection = Integer.valueOf(arrStr[3]);
	    				mNoOfDeviceCount = Integer.valueOf(arrStr[4]);
    		    		
    		    		//update UI
    		    		ansycUpdateSeekBar();

    		    		// The first device resumes only while its toggle is on, so switching it
    		    		// off stops the chain at the first device.
    		    		if(mIsFirstDevice){
    		    			if (mIsOnFlashLight){
    		    				startFlashing(mInterval);
    		    			}
    		    		}
    		    		else{
    		    			//***Receive message from bottom device
    		    			
    		    			startFlashing(mInterval);
    		    		}
    		    	
    		    	}
    		    	
    		    }
    		    else
    		    {
    		    	//Client processing
    		    	mFlashId = Integer.valueOf(arrStr[1]);
    		    	
    		    	// The device above sets the round, so its id, direction and count are taken
    		    	// without any check.
    		    	mDirection = Integer.valueOf(arrStr[3]);
    				mNoOfDeviceCount = Integer.valueOf(arrStr[4]);
    				
    		    	if(mIsWaitingForUpdateInterval)mIsWaitingForUpdateInterval = false;
    				else mInterval = Integer.valueOf(arrStr[2]);
    				
    		    	//update UI
    		    	ansycUpdateSeekBar();
    		    	
    		    	//start flashing
    		    	startFlashing(mInterval);
    		    	
    		    }
    		// Commands with any other header are ignored.
    		break;
    	}
	}
    
    public void onConnected(boolean isServer){

		//prompt message
		Toast.makeText(this, "Connected", Toast.LENGTH_SHORT).show();
		
		//hide allow join button
		((Button)findViewById(R.id.multi_allowJoinButton)).setVisibility(View.GONE);
		
		//update status icon
		updateConnectionStausUI();
		
		//show common layout
		LinearLayout commonLayout = (LinearLayout)findViewById(R.id.multiCommonLayout);
		commonLayout.setVisibility(View.VISIBLE);
		
		//show correct layout
		if(!isServer) mIsFirstDevice = false;
		((LinearLayout)findViewById(R.id.multiMasterDeviceLayoutLayout)).setVisibility(mIsFirstDevice ? View.VISIBLE : View.GONE);
		((LinearLayout)findViewById(R.id.multiSlaveDeviceLayoutLayout)).setVisibility(!mIsFirstDevice ? View.VISIBLE : View.GONE);
		
		//show allow join button
		if(BluetoothConnectionSingleton.Server != null)
			if(BluetoothConnectionSingleton.Server.getState() !=  3)
				((Button)findViewById(R.id.multi_allowJoinButton)).setVisibility(View.VISIBLE);
	
	}
    
    public void onDisconnected(boolean isServer)
    {
    	//prompt message
		Toast.makeText(this, "Disconnected", Toast.LENGTH_SHORT).show();
		
		updateConnectionStausUI();
		
		// Losing the server link ends the screen on the first device; on a joined device it shows
		// the allow-join button again so another device can attach below.
		if(isServer){
			//server process
			if(mIsFirstDevice){
				finish();
			}else{
				//server disconnected, preprare for server connect again
				if(BluetoothConnectionSingleton.Server != null)
					if(BluetoothConnectionSingleton.Server.getState() !=  3)
						((Button)findViewById(R.id.multi_allowJoinButton)).setVisibility(View.VISIBLE);
			}
		}
		else{
			//client process
			showJoinAgainConfimDialog();
		}
    }
    
    /**
     * Any message reported by the Bluetooth layer is followed by the rejoin prompt.
     */
    public void onToast(String msg){
    	//make toast
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        
        //show join again confirm message
        showJoinAgainConfimDialog();
    }
    
    /**
     * Yes opens the device picker under REQUEST_JOIN_AGAIN; no finishes the activity.
     */
    private void showJoinAgainConfimDialog(){
	    
		//show alert dialog
		new AlertDialog.Builder(this)            
        .setMessage(this.getResources().getString(R.string.AreYouSureToJoinAgain))
    	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int whichButton) {

    	    	//try join other server
    	    	startJoinActivity();
    	    }
    	})
    	.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int whichButton) {
    	    	finish();
    	    }
    	}).show();
    }


    @Override
    protected int getModeId()
    {
    	return ModeDefinition.MODE_MULTIPLE;
    }

    @Override
	protected void setupContentView()
	{
		setContentView(R.layout.multiple_light);
	}
	
	@Override
	protected void setup(float ratio)
	{
		// Shared controller that every flash on/off call in this screen goes through.
		mFlashLightController = FlashLightController.getIntance();
	    
	    ((Button)findViewById(R.id.multi_allowJoinButton))
		     .setOnClickListener(new View.OnClickListener() 
		     {
		    	 public void onClick(View v) 
				 {
		    		 startAllowJoinActivity();
				 }
		     });
	    
		BitmapDrawable bmpPowerBtn = (BitmapDrawable)this.getResources().getDrawable(R.drawable.on);
		ToggleButton onOffButton = (ToggleButton)findViewById(R.id.multi_onOffToggleButton);
        // Sizes the toggle to 1.2 times the scaled power bitmap; for example, a 100 px bitmap at
        // ratio 1.5 gives 180 px.
        onOffButton.getLayoutParams().width = (int)(bmpPowerBtn.getBitmap().getWidth() * ratio * 1.2);
        onOffButton.getLayoutParams().height = (int)(bmpPowerBtn.getBitmap().getHeight() * ratio * 1.2);
		onOffButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
        {
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) 
			{
				// Kept so handleReceiveCmd can tell whether the first device should keep the chain
				// going.
				mIsOnFlashLight = isChecked;
				setOnOffButton(mIsOnFlashLight);
			}
        });
		
        //load flashing interval setting
        SeekBar flashIntervalSeekBar = (SeekBar)findViewById(R.id.multiFlashingIntervalSeekBar);
        //updateLabel
        updateFlashingIntervalTextView(mSettingSingleton.mMultiplyFlashingInterval);
        //set the seek bar to the correct position
        flashIntervalSeekBar.setProgress(mSettingSingleton.mMultiplyFlashingInterval);
        
        // The listener is attached after the initial setProgress above, so loading the setting
        // does not trigger it.
        flashIntervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
        {
			public void onStopTrackingTouch(SeekBar seekBar) 
			{
				mIsWaitingForUpdateInterval = true;

			}
			
			public void onStartTrackingTouch(SeekBar seekBar) 
			{				
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			{

				// Takes effect on the next startFlashing and goes out in the next command sent.
				mInterval = progress;
				updateFlashingIntervalTextView(progress);
		
			}
        });
	}

	@Override
	protected void setupHeader(float ratio, int top)
	{		
		//fixed image position layout
		for (int i = 0; i < 4; i++)
		{
			BitmapDrawable bmpStatus;
			ImageView iView;
			switch (i)
			{
				case 0:
					bmpStatus = (BitmapDrawable)this.getResources().getDrawable(R.drawable.no_connection);
					iView = (ImageView)findViewById(R.id.connectionStatus_noConnection);
					break;
				case 1:
					bmpStatus = (BitmapDrawable)this.getResources().getDrawable(R.drawable.master_connection);
					iView = (ImageView)findViewById(R.id.connectionStatus_masterConnected);
					break;
				case 2:
					bmpStatus = (BitmapDrawable)this.getResources().getDrawable(R.drawable.master_connection);
					iView = (ImageView)findViewById(R.id.connectionStatus_ClientConnectMaster);
					break;
				default:
					bmpStatus = (BitmapDrawable)this.getResources().getDrawable(R.drawable.all_connected);
					iView = (ImageView)findViewById(R.id.connectionStatus_allConected);
					break;
			}
			
			
			// All four status images are scaled by the same ratio and given the same top offset;
			// images 1 and 2 use the same bitmap.
			ScaleTool.scaleFit(bmpStatus, iView ,ratio);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)iView.getLayoutParams();
			params.topMargin = top;
			
		}
		
		updateConnectionStausUI();
	}

	@Override
	protected boolean ShowControlButtons() {
		
		return true;
	}

	@Override
	public void setControlPanelVisible(boolean isVisible) {
		
		((LinearLayout)findViewById(R.id.controlPanel)).setVisibility(isVisible ? View.VISIBLE : View.GONE);
		
	}

	@Override
	public void onExit() {
		
		// Reset so the next visit starts as the first device.
		mIsFirstDevice = true;
		SettingSingleton.getIntance(this).save();
		
		// Detaches the receive listener, then stops and drops both links, so a later session must
		// create new ones.
		BluetoothConnectionSingleton.BluetoothReceiveCmdListener = null;
		
    	if (BluetoothConnectionSingleton.Server!=null)
    	{
    		BluetoothConnectionSingleton.Server.stop();
    		BluetoothConnectionSingleton.Server = null;
    	}
    	
    	if (BluetoothConnectionSingleton.Client!=null)
    	{
    		BluetoothConnectionSingleton.Client.stop();
    		BluetoothConnectionSingleton.Client = null;
    	}
    	
		// Bluetooth is switched off only when that setting is enabled.
		if (SettingSingleton.getIntance(this).mEnableTurnOffBluetooth)
	    {
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothAdapter != null)
				bluetoothAdapter.disable();
		    		    
	    }
	}
	
}
