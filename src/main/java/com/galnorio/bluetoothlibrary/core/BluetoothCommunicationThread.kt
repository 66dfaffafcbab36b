/*
 * Reads a connected Bluetooth socket on its own thread until end of stream or an IOException,
 * passes each chunk to the callback proxy as text, and reports read or close failures as error
 * text with one stack frame per line.
 */
package com.galnorio.bluetoothlibrary.core

import android.bluetooth.BluetoothSocket

import com.galnorio.bluetoothlibrary.bridge.BluetoothInterface

import java.io.IOException

/**
 * Reads a connected socket and hands each piece that the peer sends, as text, to the host.
 */
class BluetoothCommunicationThread(
    private val mmSocket: BluetoothSocket,
    private val callbackProxy: BluetoothInterface.CallbackProxy?
) : Thread() {

    override fun run() {
        val buffer = ByteArray(1024)
        try {
            while (true) {
                val bytes = mmSocket.inputStream.read(buffer)
                // A negative count means end of stream, which ends the loop with no error
                // reported.
                if (bytes < 0) break
                // Only the bytes this read filled are decoded, and a single read yields at most
                // 1024 of them.
                callbackProxy?.onReceivedBluetoothData(String(buffer, 0, bytes))
            }
        } catch (e: IOException) {
            callbackProxy?.onReceivedError("IOException> input stream was disconnected: ${e.message}\n" + e.stackTrace.joinToString("\n"))
        }
    }

    fun cancel() {
        try {
            mmSocket.close()
        } catch (e: IOException) {
            callbackProxy?.onReceivedError("IOException> can't close connection: ${e.message}\n" + e.stackTrace.joinToString("\n"))
        }
    }
}
