/*
 * Wraps the platform Bluetooth adapter for one Activity. It listens for discovered devices, checks
 * and requests the runtime permissions each API level calls for, prompts the user to switch
 * Bluetooth on, and opens an RFCOMM connection on an IO coroutine. Every result and log line flows
 * out through a single CallbackProxy, so registerCallbackProxy should come before init, or the
 * early messages and the permission result are dropped. init registers the discovery receiver and
 * starts the permission check. destroy unregisters that receiver and is valid only after init,
 * since unregistering a receiver that was never registered throws.
 */
package com.galnorio.bluetoothlibrary.bridge

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

import com.galnorio.bluetoothlibrary.core.BluetoothCommunicationThread
import com.galnorio.bluetoothlibrary.core.PermissionRequestActivity

import java.io.IOException
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BluetoothInterface(var activity: Activity) {
    /**
     * Null on a device with no Bluetooth hardware, and startDeviceDiscovery then does nothing.
     */
    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

    /**
     * Receives all info, error, discovery and permission events; while it is null they are
     * silently discarded.
     */
    internal var callbackProxy : CallbackProxy? = null
    /**
     * Request code sent with the enable-Bluetooth intent from checkIfBluetoothEnabled.
     */
    private val requestEnableBluetooth = 1

    fun init(){
        printInfo("BluetoothInterface.Init")

        // The receiver is registered before the permission check, so devices found by a later
        // startDeviceDiscovery reach onDiscoverDevice.
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        activity.registerReceiver(receiver, filter)
        
        checkPermissions()  // Yêu cầu quyền ngay khi khởi tạo
    }

    fun destroy(){
        activity.unregisterReceiver(receiver)
    }

    /**
     * Built when the object is constructed, so it already exists by the time init registers it. A
     * missing name or address is replaced with a placeholder, so the callback always gets non-null
     * strings. Reading them can throw SecurityException when the connect permission is absent;
     * that is logged instead of escaping onReceive.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                val action: String? = intent.action
                if (BluetoothDevice.ACTION_FOUND == action) {
                    val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    device?.let { dev ->
                        callbackProxy?.onDiscoverDevice(dev.name ?: "Unknown Device", dev.address ?: "Unknown Address", dev)
                    }
                }
            } catch (e: SecurityException) {
                printError("SecurityException> ${e.message}\n" + e.stackTrace.joinToString("\n"))
            }
        }
    }

    fun startDeviceDiscovery() {
        bluetoothAdapter?.let { adapter ->
            try {
                // A running scan is cancelled first, so each call begins a fresh scan.
                if (adapter.isDiscovering) {
                    adapter.cancelDiscovery()
                }

                if (adapter.startDiscovery()) {
                    printInfo("start scanning bluetooth devices...")
                } else {
                    printError("start scanning bluetooth failed!")
                }
            } catch (e: SecurityException) {
                printError("SecurityException> ${e.message}\n" + e.stackTrace.joinToString("\n"))
            }
        }
    }

    /**
     * Builds the list of missing permissions by API level. For example, on API 31 (S) only
     * location, BLUETOOTH_SCAN and BLUETOOTH_CONNECT are checked, because S_V2 is 32. On API 33
     * all five are checked, and below 31 only location is. The return value reports whether
     * nothing was missing.
     */
    private fun checkPermissions(): Boolean {
        val permissionRequired = ArrayList<String>()
        
        if (activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionRequired.add(android.Manifest.permission.ACCESS_FINE_LOCATION)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2 &&
            activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            permissionRequired.add(android.Manifest.permission.BLUETOOTH)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2 && 
            activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            permissionRequired.add(android.Manifest.permission.BLUETOOTH_ADMIN)
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            permissionRequired.add(android.Manifest.permission.BLUETOOTH_SCAN)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            permissionRequired.add(android.Manifest.permission.BLUETOOTH_CONNECT)
        }

        // While any permission is missing, the enable-Bluetooth prompt and the granted callback
        // are deferred to the dialog flow. That flow reports through onAllPermissionGranted and
        // calls checkIfBluetoothEnabled once all are granted.
        if (permissionRequired.size > 0) {
            showLocationBluetoothPermissionDialog(permissionRequired)
            return false
        }
        checkIfBluetoothEnabled()
        callbackProxy?.onAllPermissionGranted(true)
        return true
    }

    fun checkIfBluetoothEnabled(){
        // Below API 31 the intent is sent without a permission check. From 31 on, the method
        // returns silently unless BLUETOOTH_CONNECT is granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // A null adapter also counts as not enabled, since null != true, so the prompt is
            // launched in that case too.
            if (BluetoothAdapter.getDefaultAdapter()?.isEnabled != true) {
                activity.startActivityForResult(
                    Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                    requestEnableBluetooth
                )
            }
        } else {
            if (activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return
            }
            if (BluetoothAdapter.getDefaultAdapter()?.isEnabled != true) {
                activity.startActivityForResult(
                    Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                    requestEnableBluetooth
                )
            }
        }
    }

    /**
     * The dialog only explains; the actual request runs when the dialog is dismissed by any means,
     * such as OK, back or a touch outside.
     */
    private fun showLocationBluetoothPermissionDialog(permissionRequired: ArrayList<String>) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("This app needs bluetooth and location permission")
        builder.setMessage("Please grant bluetooth/location access so this app can detect beacons in the background")
        builder.setPositiveButton(android.R.string.ok, null)
        builder.setOnDismissListener {
            printInfo("showLocationBluetoothPermissionDialog.A")
            // Rechecked at dismiss time, so anything the user granted meanwhile is skipped. If
            // nothing remains missing, no request starts and onAllPermissionGranted is not called
            // from here.
            val notGrantedPermissions = permissionRequired.filter {
                ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
            }
            if (notGrantedPermissions.isNotEmpty()) {
                printInfo("showLocationBluetoothPermissionDialog.B")
                // Only the permissions of this list that are still missing are requested, so
                // none that the device's API level lacks. BLUETOOTH_ADMIN is never requested
                // here, even when the check above found it missing.
                val permissions = arrayOf(
                    android.Manifest.permission.BLUETOOTH,
                    android.Manifest.permission.BLUETOOTH_CONNECT,
                    android.Manifest.permission.BLUETOOTH_SCAN,
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                ).filter { it in notGrantedPermissions }.toTypedArray()
                PermissionRequestActivity.start(activity, permissions) { isAllGranted ->
                    printInfo("showLocationBluetoothPermissionDialog.PermissionRequestActivity:$isAllGranted")
                    // Enabling Bluetooth is offered only when every requested permission came back
                    // granted; the proxy hears the result either way.
                    if (isAllGranted) checkIfBluetoothEnabled()
                    callbackProxy?.onAllPermissionGranted(isAllGranted)
                }
            }
        }
        builder.show()
    }

    /**
     * Each call launches a separate IO coroutine, so the blocking connect never runs on the
     * caller's thread.
     */
    fun connectToDevice(device: BluetoothDevice) {
        // Sử dụng coroutine để kết nối với thiết bị trong một luồng nền
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Mặc định kết nối với UUID đầu tiên
                val uuid: UUID = device.uuids?.firstOrNull()?.uuid ?: return@launch printError(
                    "connect to device failed: no service UUID is known for ${device.address}"
                )
                var mmSocket: BluetoothSocket? = null
                var mmThread: BluetoothCommunicationThread? = null
                try {
                    mmSocket = device.createRfcommSocketToServiceRecord(uuid)
                    // connect blocks until the link is up or throws IOException.
                    mmSocket.connect()
                    printInfo("connect to device successfully: ${device.name}")

                    // Khởi tạo và bắt đầu BluetoothCommunicationThread
                    mmThread = BluetoothCommunicationThread(
                        mmSocket,
                        callbackProxy
                    )
                    // The thread is created only after a successful connect and receives the proxy
                    // as it is at this moment.
                    mmThread.start()
                } catch (e: IOException) {
                    printError("IOException> connect to device failed: ${e.message}\n" + e.stackTrace.joinToString("\n"))
                    // Closing the socket releases the failed RFCOMM channel. mmThread is non-null
                    // here only if it was created before the failure.
                    try {
                        mmThread?.cancel()
                        mmSocket?.close()
                    } catch (e2: IOException) {
                        printError("IOException> can't close connection: ${e2.message}\n" + e2.stackTrace.joinToString("\n"))
                    }
                } catch (e: Exception) {
                    // A SecurityException thrown inside the inner try lands here, because it is an
                    // Exception. The outer catch sees only one raised while reading device.uuids.
                    mmThread?.cancel()
                    printError("Exception> ${e.message}\n" + e.stackTrace.joinToString("\n"))
                }
            } catch (e: SecurityException) {
                printError("SecurityException> ${e.message}\n" + e.stackTrace.joinToString("\n"))
            }
        }
    }

    /**
     * Replaces any previous proxy; a communication thread that has already started keeps the proxy
     * it was given.
     */
    fun registerCallbackProxy(proxy: CallbackProxy){
        callbackProxy = proxy
    }

    fun isBluetoothEnabled(): Boolean {
        // Reads the default adapter afresh and returns false when the device has none.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled
    }

    /**
     * Both log helpers are no-ops until a proxy is registered.
     */
    internal fun printInfo(message: String) {
        callbackProxy?.onReceivedInfo(message)
    }

    internal fun printError(message: String) {
        callbackProxy?.onReceivedError(message)
    }

    /**
     * Implemented by the host. onReceivedBluetoothData is not called in this class; the proxy
     * reaches it through the communication thread created on connect.
     */
    interface CallbackProxy {
        fun onReceivedInfo(message: String)
        fun onReceivedError(message: String)
        fun onDiscoverDevice(name: String, address: String, device: BluetoothDevice)
        fun onReceivedBluetoothData(data: String)
        fun onAllPermissionGranted(result: Boolean)
    }
}
