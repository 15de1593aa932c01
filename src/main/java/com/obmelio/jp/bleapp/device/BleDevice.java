package com.obmelio.jp.bleapp.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import com.obmelio.jp.bleapp.BleApplication;
import com.obmelio.jp.bleapp.LogHelper;
import com.obmelio.jp.bleapp.util.ByteUtils;
import com.obmelio.jp.bleapp.util.ListenerList;
import com.obmelio.jp.bleapp.util.TaskTimers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base for a BLE device: drives the connection state machine, checks characteristics after
 * discovery, runs activation and forwards received data to subclasses. Timer slots: 0 waits for
 * the scan, 1 is the 35 s timeout for the scan, 2 is the delayed connect, 3 is the old-firmware
 * disconnect.
 */
public abstract class BleDevice {

  private final StateListenerList stateListeners = new StateListenerList();

  private final ActivationListenerList activationListeners =
          new ActivationListenerList();

  private final RssiListenerList rssiListeners = new RssiListenerList();

  private final GattTransport transport;

  private Map<GattCharacteristicUuid, Characteristic> characteristics;

  private ConnectionState state;

  private ActivationState activation;

  private Long lastActivityTime = null;

  private Integer rssi;

  /**
   * Connection drops while CONNECTING or CONNECTED are retried at most this many times, so one
   * connect request makes at most 3 attempts.
   */
  private final int maxRetries = 2;

  TaskTimers scheduler = new TaskTimers( BleApplication.getMainHandler(), 4 );

  private int retryCount = 0;

  private final GattTransport.GattCallback gattCallback
          = new GattTransport.GattCallback() {

    @Override
    public void onConnectionStateChanged( int status, int newState ) {
      // Any drop, whatever its status, goes through this state machine, which either retries or
      // settles in a final state.
      if( newState == BluetoothGatt.STATE_DISCONNECTED ) {
        clearRssi();
        switch( state ) {
          case CONNECTING:
          case CONNECTED:
            // Old firmware is never retried, because the old-firmware path disconnects on purpose.
            if( activation == ActivationState.OLD_FW ) {
              setState( ConnectionState.DISCONNECTED );
            } else if( retryCount < maxRetries ) {
              retryCount += 1;
              LogHelper.LogHolder.stateLog.warn("CONNECT.retry = " + retryCount );
              retryConnect();
            } else {
              LogHelper.LogHolder.stateLog.warn("CONNECT.retryOver");
              setState( ConnectionState.DISCONNECTED );
            }
            break;
          // A drop from any other state ends in SLEEP when Bluetooth is off, so a later wakeUp can
          // reconnect; otherwise it ends in DISCONNECTED.
          default:
            setState( BleScanner.getInstance().isBluetoothEnabled()
                    ? ConnectionState.DISCONNECTED
                    : ConnectionState.SLEEP );
        }
      } else if( newState == BluetoothGatt.STATE_CONNECTED ) {
        clearRssi();
      }
    }

    @Override
    public void onDescriptorRead( BluetoothGattDescriptor descriptor, int status ) {
    }

    @Override
    public void onServicesDiscovered( List<Characteristic> gattCharacteristics, int status ) {
      if( status == BluetoothGatt.GATT_SUCCESS ) {
        LogHelper.LogHolder.stateLog.debug("SERVICE DISCOVERED SUCCESS" );

        // The map is rebuilt on every discovery, so characteristics from an earlier connection
        // never carry over. A duplicate uuid keeps the last characteristic in the list.
        characteristics = new HashMap<>();
        for( Characteristic characteristic : gattCharacteristics ) {
          characteristics.put( characteristic.getUuid(), characteristic );
        }
        // A missing required characteristic aborts at once. Slot 3 is cancelled so a pending
        // old-firmware disconnect does not fire again.
        for( GattCharacteristicUuid uuid : getRequiredCharacteristics() ) {
          if( characteristics.get( uuid ) == null ) {
            LogHelper.LogHolder.stateLog.warn("NOT FOUND CHARACTERISTICS = " + uuid );
            transport.disconnect();
            scheduler.cancel( 3 );
            return;
          }
        }

        // This fails when the activation characteristics or any optional ones are missing, which
        // is treated as old firmware.
        if( !hasRequiredCharacteristics() ) {
          // On the first attempt, notifications are turned off and the link drops after 3 s. The
          // drop then takes the OLD_FW-free retry path, so the retry attempt marks OLD_FW and
          // stops.
          if( retryCount == 0 ) {
            sendOldFwNotify();
            scheduler.scheduleOnce( 3, 3000, new Runnable() {
              @Override
              public void run() {
                transport.disconnect();
              }
            } );
          } else {
            setActivation( ActivationState.OLD_FW );
            transport.disconnect();
          }
          return;
        }
        // CONNECTED is set before activation because notifyCharacteristic and writeCharacteristic
        // ignore requests in other states.
        setState( ConnectionState.CONNECTED );
        handleActivation( true );
      } else {
        LogHelper.LogHolder.stateLog.warn("SERVICE DISCOVERED ERROR status = "
                + status );
        transport.disconnect();
        scheduler.cancel( 3 );
      }
    }

    @Override
    public void onDescriptorWrite( BluetoothGattDescriptor descriptor, int status ) {
    }

    @Override
    public void onCharacteristicRead( Characteristic characteristic, int status ) {

      if( status != BluetoothGatt.GATT_SUCCESS ) {
        return;
      }
      byte[] data = characteristic.getValue();
      String hex = "";
      for( byte b : data ) {
        hex = hex + String.format( "%02X ", b );
      }
      LogHelper.LogHolder.packetLog.debug("rcv:" + characteristic.getUuid() +  " [ " + hex + "]" );

      // The activation result is handled before subclass delivery, so the subclass sees data only
      // after the activation state has been updated.
      handleActivationResult( characteristic.getUuid(), characteristic.getValue() );
      onDataReceived( characteristic.getUuid(), characteristic.getValue() );
    }

    @Override
    public void onCharacteristicWrite( Characteristic characteristic, int status ) {
    }

    @Override
    public void onCharacteristicChanged( Characteristic characteristic ) {
      byte[] data = characteristic.getValue();
      String hex = "";
      for( byte b : data ) {
        hex = hex + String.format( "%02X ", b );
      }
      LogHelper.LogHolder.packetLog.debug("rcv:" + characteristic.getUuid() +  " [ " + hex + "]" );

      handleActivationResult( characteristic.getUuid(), characteristic.getValue() );
      onDataReceived( characteristic.getUuid(), characteristic.getValue() );
    }

  };

  public BleDevice( Context context, BluetoothDevice bluetoothDevice, String name ) {

    transport = new GattConnection( context, bluetoothDevice, name );
    state = ConnectionState.SLEEP;
    activation = ActivationState.NONE;
    retryCount = 0;
  }

  public BleDevice( ActivationProtocol.ProtocolType protocol, String name, String address ) {
    transport = new DapConnection( protocol, name, address );
    state = ConnectionState.SLEEP;
    activation = ActivationState.NONE;
    retryCount = 0;
  }

  /**
   * Device connection state.
   */
  public enum ConnectionState {

    /**
     * Device is disconnecting
     */
    DISCONNECTING,

    /**
     * Device is disconnected
     */
    DISCONNECTED,

    /**
     * Device is sleeping
     */
    SLEEP,

    /**
     * Notification is off
     */
    NOTIFYOFF,

    /**
     * Device is connecting
     */
    CONNECTING,

    /**
     * Device has connected,
     * gatt service discovered and all required gatt characteristics found
     * (also has all optional gatt characteristics when specified)
     * but not finished activation
     */
    CONNECTED,

    /**
     * Device has connected,
     * gatt service discovered and all required gatt characteristics found
     * (also has all optional gatt characteristics when specified)
     * and activation finished
     */
    ACTIVE
  }

  /**
   * Device activation state.
   */
  public enum ActivationState {
    /**
     * Activation not started
     */
    NONE,

    /**
     * Device firmware lacks the activation characteristics
     */
    OLD_FW,

    /**
     * Waiting activation result response
     */
    ACTIVATE_WAIT,

    /**
     * Activation denied
     */
    ACTIVATE_DENY,

    /**
     * Activation success
     */
    ACTIVATE_PERMIT
  }

  /**
   * Abstract method to get required gatt characteristics.
   *
   * @return Array of required gatt characteristics uuid
   */
  protected abstract GattCharacteristicUuid[] getRequiredCharacteristics();

  /**
   * Method to get optional gatt characteristics.
   *
   * @return Array of optional gatt characteristics uuid, or null when there are none
   */
  protected GattCharacteristicUuid[] getOptionalCharacteristics() {
    return null;
  }

  /**
   * Abstract method to notify activation was permitted (true)
   * or notification was turned off (false).
   */
  protected abstract void onActivationChanged( boolean performNotify );

  /**
   * Abstract method to notify data received from gatt characteristic.
   */
  protected abstract void onDataReceived( GattCharacteristicUuid uuid, byte[] value );

  /**
   * Set current activation state and inform to this instance user
   */
  private void setActivation( ActivationState activation ) {
    if( this.activation != activation ) {
      LogHelper.LogHolder.stateLog.debug("##! ACTIVATE " + this.activation + " -> " + activation );
      this.activation = activation;
      activationListeners.notifyActivationChanged( this, activation );
    }
  }

  /**
   * Set current device state and inform to this instance user
   */
  private void setState( ConnectionState state ) {
    // SLEEP may not be replaced by DISCONNECTED or DISCONNECTING. Otherwise the disconnect
    // triggered by sleep() would overwrite SLEEP and wakeUp would no longer reconnect.
    if( this.state != state && ( this.state != ConnectionState.SLEEP
            || ( state != ConnectionState.DISCONNECTED && state != ConnectionState.DISCONNECTING
            )) ) {
      LogHelper.LogHolder.stateLog.debug("##! STATE " + this.state + " -> " + state );
      this.state = state;
      stateListeners.notifyStateChanged( this, state );
    }
  }

  /**
   * Start activation process when activation is required
   */
  private void handleActivation(boolean performNotify) {
    if( performNotify ) {
      if( DeviceStore.getInstance().isActivated(transport.getAddress())
          || isDemo() ) {

        setActivation(ActivationState.ACTIVATE_PERMIT);
        notifyCharacteristic(GattCharacteristicUuid.ACTIVATION_RESULT, performNotify);
        writeWithoutResponse(GattCharacteristicUuid.ACTIVATION_REQUEST, ByteUtils.byteToBytes(0));

      } else {

        // ACTIVATE_WAIT returns without calling onActivationChanged; that call comes later from
        // handleActivationResult.
        setActivation(ActivationState.ACTIVATE_WAIT);
        notifyCharacteristic(GattCharacteristicUuid.ACTIVATION_RESULT, performNotify);
        writeWithoutResponse(GattCharacteristicUuid.ACTIVATION_REQUEST, ByteUtils.byteToBytes(1));
        // wait for the activation result before informing
        return;
      }
    } else {
      notifyCharacteristic(GattCharacteristicUuid.ACTIVATION_RESULT, performNotify);
    }
    onActivationChanged( performNotify);
  }

  /**
   * Validate activation result and update activation state
   * when the result was received from ACTIVATION_RESULT
   */
  private void handleActivationResult(GattCharacteristicUuid uuid, byte[] value ) {
    if( uuid == GattCharacteristicUuid.ACTIVATION_RESULT ) {
      // Only a first byte of 1 permits. An empty value or any other first byte denies and
      // disconnects.
      if( value.length >= 1 && value[0] == 1 ) {
        // DapConnection devices are not stored as activated, because they are always permitted
        // anyway.
        if( !isDemo() ) {
          DeviceStore.getInstance().addActivatedDevice(transport.getAddress(), transport.getName());
        }
        setActivation(ActivationState.ACTIVATE_PERMIT);
        onActivationChanged(true);
      } else {
        setActivation(ActivationState.ACTIVATE_DENY);
        disconnect();
      }
    }
  }

  /**
   * Start connecting, or return to 'CONNECTED' from 'NOTIFYOFF'
   */
  private boolean requestConnect() {
    LogHelper.LogHolder.stateLog.debug("req CONNECT" );
    switch( state ) {
      case ACTIVE:
      case CONNECTED:
      case CONNECTING:
        break;
      case NOTIFYOFF:
        setState( ConnectionState.CONNECTED );
        handleActivation( true );
        break;
      // From any idle state, the retry count and timers are reset. Every second, the code checks
      // whether the scanner has seen this address, and only then stops scanning and connects. The
      // attempt is given up after 35 s if the scanner has not seen the address by then.
      default:
        retryCount = 0;
        scheduler.cancelAll();
        transport.setCallback( gattCallback );
        setState( ConnectionState.CONNECTING );
        setActivation( ActivationState.NONE );
        scheduler.scheduleRepeating( 0, 0, 1000, new Runnable() {
          @Override
          public void run() {
            if( state == ConnectionState.CONNECTING
                    && BleScanner.getInstance().getScannedDevices()
                    .containsKey(getAddress()) ) {

              // Slot 0 is cancelled so polling stops, and slot 1 so the timeout no longer applies
              // once the device has been found.
              scheduler.cancel(0);
              scheduler.cancel(1);
              BleScanner.getInstance().stopScan();
              LogHelper.LogHolder.stateLog.debug("start CONNECT");
              retryConnect();

            }

          }
        } );
        scheduler.scheduleOnce( 1, 35000, new Runnable() {
          @Override
          public void run() {
            disconnect();
          }
        } );
        break;
    }
    return true;
  }

  /**
   * Connect after a short delay if still 'CONNECTING'
   */
  private boolean retryConnect() {
    // The connect call is delayed 500 ms and skipped if the state has left CONNECTING in the
    // meantime, for example after a disconnect or sleep.
    setState( ConnectionState.CONNECTING );
    scheduler.scheduleOnce( 2, 500, new Runnable() {
      @Override
      public void run() {
        if( state == ConnectionState.CONNECTING ) {
          transport.setCallback( gattCallback );
          transport.connect();
        }

      }
    } );
    return true;
  }

  /**
   * Turn off player status notification, used for old firmware
   */
  private boolean sendOldFwNotify() {
    // characteristics must be filled in, so this is only called after discovery.
    Characteristic gattCharacteristic = characteristics.get( GattCharacteristicUuid.PLAYBACK_STATUS );
    if( gattCharacteristic != null ) {
      LogHelper.LogHolder.packetLog.debug("sendNotifyOldFw  " );
      transport.setNotification( gattCharacteristic, false );
      return true;
    }
    LogHelper.LogHolder.packetLog.warn("sendNotifyOldFw false " );
    return false;
  }

  /**
   * Check activation and optional gatt characteristics whether found or not
   */
  private boolean hasRequiredCharacteristics() {
    if( characteristics.get( GattCharacteristicUuid.ACTIVATION_REQUEST ) == null
            || characteristics.get( GattCharacteristicUuid.ACTIVATION_RESULT ) == null ) {
      return false;
    }
    GattCharacteristicUuid[] optionals = getOptionalCharacteristics();
    if( optionals != null ) {
      for( GattCharacteristicUuid uuid : optionals ) {
        if( characteristics.get( uuid ) == null ) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Save the player with the scanner and change state to 'ACTIVE'
   */
  protected void activate() {
    BleScanner.getInstance().rememberDevice( this );
    setState(ConnectionState.ACTIVE);
  }

  public void setRssi( int rssi ) {
    this.lastActivityTime = System.currentTimeMillis();
    // The timestamp is refreshed even when the RSSI does not change. Listeners hear only about
    // real changes.
    if( this.rssi == null || this.rssi != rssi ) {
      this.rssi = rssi;
      rssiListeners.notifyRssiChanged( this, this.rssi );
    }
  }

  public void addActivationListener( ActivationListener listener ) {
    this.activationListeners.add( listener );
  }

  public void addStateListener( StateListener listener ) {
    this.stateListeners.add( listener );
  }

  public void addRssiListener( RssiListener listener ) {
    this.rssiListeners.add( listener );
  }

  public boolean isActiveWithin( long interval ) {
    // A device that has never had an RSSI set counts as active.
    return lastActivityTime == null
            || (System.currentTimeMillis() - lastActivityTime) <= interval;
  }

  public boolean readCharacteristic( GattCharacteristicUuid uuid ) {
    switch( state ) {
      case ACTIVE:
      case CONNECTED:
        Characteristic gattCharacteristic = characteristics.get( uuid );
        if( gattCharacteristic != null ) {
          transport.readCharacteristic( gattCharacteristic );
          LogHelper.LogHolder.packetLog.debug("read " + uuid.toString() );
          return true;
        }
      // Reached both in other states and when the uuid is missing, because the found case falls
      // through.
      default:
    }
    LogHelper.LogHolder.packetLog.warn("read false " + uuid.toString() );
    return false;
  }

  public boolean notifyCharacteristic( GattCharacteristicUuid uuid, boolean performNotify ) {
    switch (state) {
      case ACTIVE:
      case CONNECTED:
      // NOTIFYOFF is allowed so enterNotifyOff can turn notifications off after the state has
      // changed.
      case NOTIFYOFF:
        Characteristic gattCharacteristic = characteristics.get(uuid);
        if (gattCharacteristic != null) {
          LogHelper.LogHolder.packetLog.debug("notify " + uuid.toString());
          transport.setNotification(gattCharacteristic, performNotify);
          return true;
        }
    }
    LogHelper.LogHolder.packetLog.warn("notify false " + uuid.toString() );
    return false;
  }

  public boolean writeCharacteristic( boolean useResponse, GattCharacteristicUuid uuid, byte[] value ) {
    switch (state) {
      case ACTIVE:
      case CONNECTED:
        Characteristic gattCharacteristic = characteristics.get(uuid);
        if (gattCharacteristic != null) {
          String hex = "";
          for( byte b : value ) {
            hex = hex + String.format( "%02X ", b );
          }
          LogHelper.LogHolder.packetLog.debug("write:" + gattCharacteristic.getUuid() + " [ " + hex + "]");
          if( useResponse ) {
            transport.writeCharacteristic( uuid, gattCharacteristic, value );
          } else {
            transport.writeValue( gattCharacteristic, value );
          }

          return true;
        }
    }
    LogHelper.LogHolder.packetLog.debug("write false" + uuid.toString() );
    return false;
  }


  public ConnectionState getState() {
    return state;
  }

  public void removeActivationListener( ActivationListener listener ) {
    this.activationListeners.remove( listener );
  }

  public void removeStateListener( StateListener listener ) {
    this.stateListeners.remove( listener );
  }

  public void removeRssiListener( RssiListener listener ) {
    this.rssiListeners.remove( listener );
  }

  public boolean writeWithoutResponse( GattCharacteristicUuid uuid, byte[] value ) {
    return writeCharacteristic( false, uuid,value );
  }

  public String getName() {
    return transport.getName();
  }

  public boolean writeWithResponse( GattCharacteristicUuid uuid, byte[] value ) {
    return writeCharacteristic( true, uuid, value );
  }

  public String getAddress() {
    return transport.getAddress();
  }

  public Integer getRssi() {
    return rssi;
  }

  public void clearRssi() {
    rssi = null;
  }

  public void resetRssi() {
    rssi = null;
    // Unlike clearRssi, this version informs listeners, passing null.
    rssiListeners.notifyRssiChanged( this, rssi );
  }

  public void refreshActivity() {
    // Refreshes only after setRssi has started tracking activity.
    if (lastActivityTime != null) {
      lastActivityTime = System.currentTimeMillis();
    }
  }

  public boolean isDemo() {
    return transport instanceof DapConnection;
  }

  public void connect() {
    requestConnect();
  }

  public void wakeUp() {
    switch( state ) {
      case SLEEP:
      case NOTIFYOFF:
        requestConnect();
      default:
    }
  }

  public void sleep() {
    switch( state ) {
      case NOTIFYOFF:
      case ACTIVE:
      case CONNECTING:
      case CONNECTED:
        // SLEEP is set before disconnecting, so setState keeps SLEEP instead of taking
        // DISCONNECTING.
        setState( ConnectionState.SLEEP );
        disconnect();
      default:
    }
  }

  public void enterNotifyOff() {
    switch( state ) {
      case ACTIVE:
        setState( ConnectionState.NOTIFYOFF );
        handleActivation( false );
      default:
    }
  }

  public void disconnect() {
    LogHelper.LogHolder.stateLog.debug("req DISCONNECT" );
    // All timers are cancelled first so a scheduled connect or retry cannot reopen the link. The
    // state becomes DISCONNECTING and is settled later by the connection callback.
    scheduler.cancelAll();
    transport.disconnect();
    if( characteristics != null ) {
      characteristics = null;
    }
    setState( ConnectionState.DISCONNECTING );
  }

  public boolean isActive() {
    return state == ConnectionState.ACTIVE;
  }

  public ActivationState getActivation() {
    return activation;
  }

  public void release() {
    LogHelper.LogHolder.stateLog.debug("DEALLOC" );
    scheduler.cancelAll();
    transport.release();
    if( characteristics != null ) {
      characteristics = null;
    }
    // Set directly without informing listeners.
    state = ConnectionState.DISCONNECTED;
  }

  public interface ActivationListener {

    void onActivationChanged( BleDevice device, ActivationState activation );
  }

  public interface StateListener {

    void onStateChanged( BleDevice device, ConnectionState state );
  }

  public interface RssiListener {

    void onRssiChanged( BleDevice device, Integer rssi );
  }

  private class ActivationListenerList extends ListenerList<ActivationListener> {
    /**
     * Invokes all {@link BleDevice.ActivationListener}
     */
    public void notifyActivationChanged( BleDevice device, ActivationState activation ) {
      for( ActivationListener listener : getListeners() ) {
        listener.onActivationChanged( device, activation );
      }
    }
  }

  private class StateListenerList extends ListenerList<StateListener> {
    /**
     * Invokes all {@link StateListener}
     */
    public void notifyStateChanged( BleDevice device, ConnectionState state ) {
      for( StateListener listener : getListeners() ) {
        listener.onStateChanged( device, state );
      }
    }
  }

  private class RssiListenerList extends ListenerList<RssiListener> {
    /**
     * Invokes all {@link RssiListener}
     */
    public void notifyRssiChanged( BleDevice device, Integer rssi ) {
      for( RssiListener listener : getListeners() ) {
        listener.onRssiChanged( device, rssi );
      }
    }
  }
}
