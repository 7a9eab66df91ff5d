/*
 * Shows fault indicators for battery, brakes, controller, hall sensor, motor, throttle and
 * communication, all read from the app's shared Status. onViewCreated looks up the views,
 * registers this fragment as a callback with mApp, and refreshes every indicator and the title.
 * onDestroyView removes that callback. Each handled message refreshes one indicator group, then
 * the title is recomputed from all eight flags. A tap on the background pops the back stack.
 */
package com.evritix.ebike.fragment;

import android.app.Fragment;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evritix.ebike.EBikeApp;
import com.evritix.ebike.R;
import com.evritix.ebike.protocal.Constants;
import com.evritix.ebike.protocal.Status;

public class StatusFragment extends Fragment
                          implements Handler.Callback,
                                    View.OnClickListener {
  private EBikeApp mApp = null;
  private ImageView mImgBattery = null;
  private ImageView mImgBarkes = null;
  private ImageView mImgController = null;
  private ImageView mImgMotor = null;
  private ImageView mImgThrottle = null;
  private ImageView mImgErrComm = null;
  private ImageView mImgTitBarkes = null;
  private ImageView mImgTitBattery = null;
  private ImageView mImgTitCtrl = null;
  private ImageView mImgTitHall = null;
  private ImageView mImgTitMotor = null;
  private ImageView mImgTitThrottle = null;
  private TextView mTxtTitle = null;
  private View mView = null;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mApp = EBikeApp.get(getActivity());
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_status, container, false);
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // Remembered so onClick pops the back stack only for a tap on the page itself.
    mView = view;
    mTxtTitle = (TextView)view.findViewById(R.id.txt_title);
    mImgBarkes = (ImageView)view.findViewById(R.id.img_barkes);
    mImgBattery = (ImageView)view.findViewById(R.id.img_battery);
    mImgController = (ImageView)view.findViewById(R.id.img_controller);
    mImgMotor = (ImageView)view.findViewById(R.id.img_motor);
    mImgThrottle = (ImageView)view.findViewById(R.id.img_throttle);
    mImgErrComm = (ImageView)view.findViewById(R.id.img_error_communication);
    mImgTitBarkes = (ImageView)view.findViewById(R.id.img_error_title_barkes);
    mImgTitBattery = (ImageView)view.findViewById(R.id.img_error_title_battery);
    mImgTitCtrl = (ImageView)view.findViewById(R.id.img_error_title_controller);
    mImgTitHall = (ImageView)view.findViewById(R.id.img_error_title_hall);
    mImgTitMotor = (ImageView)view.findViewById(R.id.img_error_title_motor);
    mImgTitThrottle = (ImageView)view.findViewById(R.id.img_error_title_throttle);
    
    AssetManager mgr = getActivity().getAssets();
    Typeface font = Typeface.createFromAsset(mgr,
               "fonts/dinmittelschriftstd.ttf");
    mTxtTitle.setTypeface(font);
    
    view.setOnClickListener(this);
    view.setOnTouchListener(mApp.TTV);
    // This registration is paired with removeCallback in onDestroyView. The update methods use
    // view fields that are assigned only in this method, just above.
    mApp.addCallback(this);
    
    // every indicator is refreshed, so no short-circuit evaluation
    boolean err=false;
    // For example, if only the hall flag is true, err turns true at updateHallError, and the title
    // becomes a red "ERROR STATE".
    err |= updateBatteryError();
    err |= updateBrakeError();
    err |= updateCommunicationError();
    err |= updateControllerError();
    err |= updateHallError();
    err |= updateMotorError();
    err |= updateThrottleError();
    
    if(err) {
      mTxtTitle.setText("ERROR STATE");
      mTxtTitle.setTextColor(Color.RED);
    }
    else {
      mTxtTitle.setText("NORMAL STATE");
      mTxtTitle.setTextColor(Color.WHITE);
    }

  }
  
  @Override
  public void onDestroyView() {
    // Matches the addCallback in onViewCreated, so each view creation is balanced by exactly one
    // removal.
    mApp.removeCallback(this);
    
    super.onDestroyView();
  }
  
  @Override
  public void onClick(View v) {
    if(v == mView) {
      getFragmentManager().popBackStack();
    }
  }


  /**
   * Each code refreshes only its own indicator, and CMD_Low_voltage and CMD_Current_abnormal both
   * refresh the battery one.
   * The return value is true only for the listed codes, so other messages are reported as not
   * handled.
   */
  @Override
  public boolean handleMessage(Message msg) {
    boolean handle = false;
    switch(msg.what) {
    case Constants.CMD_Low_voltage:
    case Constants.CMD_Current_abnormal:
      updateBatteryError();
      handle = true;
      break;
      
    case Constants.CMD_Hall_sensor:
      updateHallError();
      handle = true;
      break;
      
    case Constants.CMD_Motor:
      updateMotorError();
      handle = true;
      break;
      
    case Constants.CMD_brake:
      updateBrakeError();
      handle = true;
      break;
      
    case Constants.CMD_Throttle:
      updateThrottleError();
      handle = true;
      break;
      
    case Constants.CMD_Controller:
      updateControllerError();
      handle = true;
      break;
      
    case Constants.CMD_communication:
      updateCommunicationError();
      handle = true;
      break;
    }
    
    // The title reflects every group, as on open, whichever message came.
    Status s = mApp.getStatus();
    // This reads the same eight flags that onViewCreated combines through the update methods. For
    // example, low voltage false and current abnormal true still gives a red "ERROR STATE".
    boolean err = s.isLowVoltageError() || s.isCurrentAbnormal() || s.isBrakeError() || s.isControllerError()
        || s.isHallError() || s.isMotorError() || s.isThrottleError() || s.isCommunicationError();
    if(err) {
      mTxtTitle.setText("ERROR STATE");
      mTxtTitle.setTextColor(Color.RED);
    }
    else {
      mTxtTitle.setText("NORMAL STATE");
      mTxtTitle.setTextColor(Color.WHITE);
    }
    
    return handle;
  }
  
  /**
   * Each update method follows the same pattern: read one flag from getStatus(), swap the on/off
   * drawable, show the title image only while the flag is true, and return the flag so callers can
   * combine the results.
   */
  private boolean updateBrakeError() {
    boolean err=false;
    
    err = mApp.getStatus().isBrakeError();
    mImgBarkes.setImageResource(err ?
                          R.drawable.error_barkes_on :
                          R.drawable.error_barkes_off);
    mImgTitBarkes.setVisibility(err ? View.VISIBLE : View.GONE);
    
    return err;
  }
  
  private boolean updateBatteryError() {
    boolean err=false;
    
    // Both battery flags feed one indicator. For example, low voltage false and current abnormal
    // true gives err true, so error_battery_on is shown and its title image becomes visible.
    err |= mApp.getStatus().isLowVoltageError();
    err |= mApp.getStatus().isCurrentAbnormal();
    mImgBattery.setImageResource(err ?
                          R.drawable.error_battery_on :
                          R.drawable.error_battery_off);
    mImgTitBattery.setVisibility(err ? View.VISIBLE : View.GONE);
    
    return err;
  }
  
  private boolean updateControllerError() {
    boolean err=false;
    
    err = mApp.getStatus().isControllerError();
    mImgController.setImageResource(err ?
                          R.drawable.error_controller_on :
                          R.drawable.error_controller_off);
    mImgTitCtrl.setVisibility(err ? View.VISIBLE : View.GONE);
    
    return err;
  }
  
  private boolean updateMotorError() {
    boolean err=false;
    
    err = mApp.getStatus().isMotorError();
    mImgMotor.setImageResource(err ?
                          R.drawable.error_motor_on :
                          R.drawable.error_motor_off);
    mImgTitMotor.setVisibility(err ? View.VISIBLE : View.GONE);
    
    return err;
  }
  
  private boolean updateThrottleError() {
    boolean err=false;
    
    err = mApp.getStatus().isThrottleError();
    mImgThrottle.setImageResource(err ?
                          R.drawable.error_throttle_on :
                          R.drawable.error_throttle_off);
    mImgTitThrottle.setVisibility(err ? View.VISIBLE : View.GONE);
    
    return err;
  }
  
  private boolean updateHallError() {
    boolean err=false;
    
    err = mApp.getStatus().isHallError();
    // The hall fault has no image to swap; it only shows or hides its title image.
    mImgTitHall.setVisibility(err ? View.VISIBLE : View.GONE);
    
    return err;
  }
  
  private boolean updateCommunicationError() {
    boolean err=false;
    
    err = mApp.getStatus().isCommunicationError();
    // The communication fault is shown by a single image, so only its visibility changes.
    mImgErrComm.setVisibility(err ? View.VISIBLE : View.GONE);
    
    return err;
  }
}
