/*
 * Application entry point that initialises the shared BLE controller once when the process starts
 * and keeps a bundled asset page URL.
 */
package com.lantario.code

import android.app.Application

import com.lantario.code.ble.BleController

/**
 * @description 应用单例
 *
 */
class MyApp: Application() {

    var mainUrl = "file:///android_asset/dist/index.html"

    override fun onCreate() {
        super.onCreate()
        BleController.initBle(this)
    }
}
