package com.obmelio.jp.bleapp.device;

import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;

import com.obmelio.jp.bleapp.BleApplication;

import java.util.LinkedList;
import java.util.List;

public abstract class GattTransport {

  private final Object commandLock = new Object();

  private final Object ioLock = new Object();

  // Set by signalIo under ioLock, so a signal sent before the IO thread waits is kept
  private boolean ioSignalled;

  protected final Handler handler = BleApplication.getMainHandler();

  protected GattCallback callback;

  LinkedList<GattCommand> commandQueue = new LinkedList<>();

  private Thread ioThread;

  GattTransport() {
  }

  public void release() {
    disconnect();
  }

  public abstract String getName();

  public abstract String getAddress();

  public abstract boolean connect();

  public abstract void disconnect();

  public abstract void readCharacteristic( Characteristic characteristic );

  public abstract void writeCharacteristic( GattCharacteristicUuid uuid,
                                            Characteristic characteristic, byte[] value );

  public abstract void writeValue( Characteristic characteristic, byte[] value );

  public abstract void setNotification( Characteristic characteristic, boolean enabled );

  public void setCallback( GattCallback callback ) {
    this.callback = callback;
  }

  protected void startIoThread() {
    if( ioThread != null && ioThread.isAlive() ) {
      ioThread.interrupt();
    }
    synchronized( ioLock ) {
      ioSignalled = false;
    }
    final Runnable ioRunnable = new Runnable() {
      @Override
      public void run() {
        try {
          // Runs one command at a time: it takes the next command, calls execute, then waits
          // until signalIo is called. Every command must therefore end with signalIo, or the queue
          // stalls.
          while( !ioThread.isInterrupted() ) {
            // block until first command present
            takeNextCommand().execute();
            synchronized( ioLock ) {
              // block until command finished or aborted
              while( !ioSignalled ) {
                ioLock.wait();
              }
              ioSignalled = false;
            }
          }
        } catch( InterruptedException ie ) {
          // do nothing, only hide this exception
        }
      }
    };
    ioThread = new Thread( ioRunnable );
    ioThread.setName( "BLE IO" );
    ioThread.start();
  }

  protected void stopIoThread() {
    if( ioThread != null ) {
      ioThread.interrupt();
    }
  }

  /**
   * Wakes the IO thread so it takes the next command. A signal sent before the thread waits is
   * kept until it does.
   */
  protected void signalIo() {
    synchronized( ioLock ) {
      ioSignalled = true;
      ioLock.notify();
    }
  }

  protected void enqueue( GattCommand command ) {
    synchronized( commandLock ) {
      // keep the first queued command for this uuid, drop a later queued one
      if( command.getUuid() != null ) {

        boolean exists = false;
        for( GattCommand c : commandQueue ) {
          // Uuids are compared by reference. When a second queued command with this uuid is found,
          // that later one is removed, so at most two entries per uuid are queued once the new
          // command is appended.
          if( c.getUuid() == command.getUuid() ) {
            if( !exists ) {
              exists = true;
            } else {
              commandQueue.remove( c );
              break;
            }
          }
        }
      }
      commandQueue.add( command );
      commandLock.notify();
    }
  }

  /**
   * Returns and removes the next command from the command queue or waits until the next command is available.
   *
   * @return the next command in the queue
   * @throws InterruptedException if the calling thread was interrupted while waiting.
   */
  protected GattCommand takeNextCommand() throws InterruptedException {
    synchronized( commandLock ) {
      while( commandQueue.peekFirst() == null ) {
        // The loop guards against spurious wakeups; enqueue notifies on each add.
        commandLock.wait();
      }
      return commandQueue.pollFirst();
    }
  }

  public interface GattCommand {

    GattCharacteristicUuid getUuid();

    boolean execute();
  }

  public interface GattCallback {

    void onConnectionStateChanged( int status, int newState );

    void onDescriptorRead( BluetoothGattDescriptor descriptor, int status );

    void onDescriptorWrite( BluetoothGattDescriptor descriptor, int status );

    void onCharacteristicChanged( Characteristic characteristic );

    void onCharacteristicRead( Characteristic characteristic, int status );

    void onCharacteristicWrite( Characteristic characteristic, int status );

    void onServicesDiscovered( List<Characteristic> characteristicList, int status );
  }
}
