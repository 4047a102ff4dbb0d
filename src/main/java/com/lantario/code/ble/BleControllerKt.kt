package com.lantario.code.ble
