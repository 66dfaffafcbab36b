/*
 * Tests BluetoothInterface under Robolectric, driving it against shadowed adapters, activities,
 * devices and sockets and checking what it reports through a callback proxy. The proxy turns every
 * callback except info into a tagged string in a blocking queue, so each assertion on next()
 * expects a particular callback to be the next one made, possibly from another thread. Permission
 * prompts are answered by building PermissionRequestActivity from the intent the library starts
 * and passing it a result by hand. The main looper must be idled before posted work and broadcasts
 * run.
 */
package com.galnorio.bluetoothlibrary

import android.Manifest.permission
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.os.ParcelUuid

import com.galnorio.bluetoothlibrary.bridge.BluetoothInterface
import com.galnorio.bluetoothlibrary.core.PermissionRequestActivity

import java.io.IOException
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BluetoothInterfaceTest {
    /**
     * Tests that grant all five expect init to report granted:true without a dialog to dismiss.
     */
    private val allPermissions = arrayOf(
        permission.ACCESS_FINE_LOCATION, permission.BLUETOOTH, permission.BLUETOOTH_ADMIN,
        permission.BLUETOOTH_SCAN, permission.BLUETOOTH_CONNECT,
    )
    /**
     * The proxy fills the queue, possibly from the reader thread, and next() drains it in order.
     */
    private val events = LinkedBlockingQueue<String>()
    private val proxy = object : BluetoothInterface.CallbackProxy {
        // Info messages are dropped, so they never take a place in the queue the assertions read.
        override fun onReceivedInfo(message: String) {}
        override fun onReceivedError(message: String) { events.add("error:$message") }
        override fun onDiscoverDevice(name: String, address: String, device: BluetoothDevice) { events.add("found:$name@$address") }
        override fun onReceivedBluetoothData(data: String) { events.add("data:$data") }
        override fun onAllPermissionGranted(result: Boolean) { events.add("granted:$result") }
    }
    private lateinit var activity: Activity
    private lateinit var adapter: BluetoothAdapter
    private lateinit var bluetooth: BluetoothInterface

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        adapter = BluetoothAdapter.getDefaultAdapter()
        // Each test gets a new interface with the proxy already registered.
        bluetooth = BluetoothInterface(activity)
        bluetooth.registerCallbackProxy(proxy)
    }

    /**
     * Waits up to five seconds and returns null on timeout, so a missing callback fails the
     * assertion instead of hanging.
     */
    private fun next() = events.poll(5, TimeUnit.SECONDS)

    /**
     * Runs the work queued on the main looper, such as posted dialog callbacks and delivered
     * broadcasts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun initWithAllPermissionsAsksToEnableBluetoothWhileItIsOff() {
        shadowOf(activity.application).grantPermissions(*allPermissions)
        shadowOf(adapter).setEnabled(false)

        bluetooth.init()

        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        assertEquals(1, request.requestCode)
        // Even with Bluetooth off, the permission result is reported as granted.
        assertEquals("granted:true", next())
        assertFalse(bluetooth.isBluetoothEnabled())

        shadowOf(adapter).setEnabled(true)
        assertTrue(bluetooth.isBluetoothEnabled())
        // Once Bluetooth is on, checking again must start no further enable request.
        bluetooth.checkIfBluetoothEnabled()
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun missingPermissionsAreRequestedAfterTheDialogAndTheAnswerIsReported() {
        // Runs the flow once granting and once denying, with destroy between the rounds.
        for (granted in listOf(true, false)) {
            bluetooth.init()
            ShadowAlertDialog.getLatestAlertDialog().dismiss()
            // Dismissing the dialog only leads to the permission activity once idle() runs the
            // posted work.
            idle()

            val intent = shadowOf(activity).nextStartedActivity
            // The intent must resolve, which means the activity is declared in the test manifest.
            assertNotNull(activity.packageManager.resolveActivity(intent, 0))
            // With no saved state, onCreate asks for the permissions carried in the intent.
            val controller = Robolectric.buildActivity(PermissionRequestActivity::class.java, intent).setup()
            val request = shadowOf(controller.get()).lastRequestedPermission
            assertTrue(permission.BLUETOOTH_CONNECT in request.requestedPermissions)

            val answer = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            // Every permission gets the same answer: all granted reports true and any denial
            // reports false.
            controller.get().onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { answer }
            )
            assertEquals("granted:$granted", next())
            assertTrue(controller.get().isFinishing)
            bluetooth.destroy()
        }
    }

    @Test
    fun belowAndroid12OnlyLocationIsRequestedAndBluetoothIsThenAskedFor() {
        // Makes the library see Android 11 (API 30) for this test.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        shadowOf(activity.application).grantPermissions(permission.BLUETOOTH, permission.BLUETOOTH_ADMIN)
        shadowOf(adapter).setEnabled(false)
        bluetooth.init()
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        idle()

        val controller = Robolectric.buildActivity(PermissionRequestActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        val request = shadowOf(controller.get()).lastRequestedPermission
        // Android 11 denies the permissions that it does not know, such as BLUETOOTH_CONNECT.
        val known = setOf(permission.ACCESS_FINE_LOCATION, permission.BLUETOOTH, permission.BLUETOOTH_ADMIN)
        // If the request holds location and BLUETOOTH_CONNECT, the answers are GRANTED and DENIED,
        // yet the test still expects granted:true.
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) {
                if (request.requestedPermissions[it] in known) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            })

        assertEquals("granted:true", next())
        // With permissions settled and Bluetooth off, an enable request must follow.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun discoveredDevicesAreReportedUntilDestroy() {
        shadowOf(activity.application).grantPermissions(*allPermissions)
        bluetooth.init()
        // Drops the permission event from init, so the queue holds only discovery results.
        events.clear()

        bluetooth.startDeviceDiscovery()
        assertTrue(adapter.isDiscovering)

        val named = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(named).setName("Speaker")
        found(named)
        // This device has no name set, and the test expects it to be reported as Unknown Device.
        found(ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB"))
        assertEquals("found:Speaker@00:11:22:33:44:55", next())
        assertEquals("found:Unknown Device@66:77:88:99:AA:BB", next())

        bluetooth.destroy()
        found(named)
        // poll() without a timeout checks the queue at once, so any event after destroy fails the
        // test.
        assertNull(events.poll())
    }

    private fun found(device: BluetoothDevice) {
        // Sends ACTION_FOUND as the system would, then idles so registered receivers run before
        // returning.
        activity.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        idle()
    }

    private val serialPort = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    private fun deviceWithUuid(): BluetoothDevice {
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        // Caches one service UUID on the device; without it, connectToDevice is expected to report
        // an error.
        shadowOf(device).setUuids(arrayOf(ParcelUuid(serialPort)))
        return device
    }

    @Test
    fun connectedDevicePassesWhatThePeerSends() {
        val device = deviceWithUuid()
        // The test reaches the peer through this socket's shadow, so it relies on connectToDevice
        // using the same socket for this device and UUID.
        val socket = device.createRfcommSocketToServiceRecord(serialPort)

        bluetooth.connectToDevice(device)

        val peer = shadowOf(socket).inputStreamFeeder
        peer.write("hello".toByteArray())
        // Each write is awaited before the next one, so the two arrive as separate reads and
        // separate events.
        assertEquals("data:hello", next())
        peer.write("world".toByteArray())
        assertEquals("data:world", next())
        assertTrue(socket.isConnected)
        peer.close()
    }

    @Test
    fun failedConnectionReportsTheExceptionWithItsStackFrames() {
        val device = deviceWithUuid()
        val socket = device.createRfcommSocketToServiceRecord(serialPort)
        socket.close()
        // The closed socket is given a connect exception, so connecting fails with this exact
        // message.
        shadowOf(socket).setConnectException(IOException("peer refused"))

        bluetooth.connectToDevice(device)

        val error = next()
        // The prefix and the exception text come first, then a newline before the stack frames.
        assertTrue(error, error.startsWith("error:IOException> connect to device failed: peer refused\n"))
        // The exception was created in this method, so its frames name it, and finding that name
        // shows the frames were written out.
        assertTrue(error, "failedConnectionReportsTheExceptionWithItsStackFrames" in error)
        // The frames must be joined as text, not printed as the array's default toString.
        assertFalse(error, "[Ljava.lang.StackTraceElement" in error)
    }

    @Test
    fun deviceWithoutCachedServiceUuidsIsReportedAsAnError() {
        bluetooth.connectToDevice(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"))

        // Without cached UUIDs the test expects this exact message, with the device address and no
        // IOException prefix.
        assertEquals("error:connect to device failed: no service UUID is known for 00:11:22:33:44:55", next())
    }
}
