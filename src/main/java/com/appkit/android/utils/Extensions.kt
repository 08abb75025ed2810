package com.appkit.android.utils

import app.util.AppUtils

// Plain-function forms of the shared helpers (app.util.AppHelpers).

fun isSameDay(first: Long, second: Long): Boolean = AppUtils.isSameDay(first, second)

fun showAlert(host: Any?, message: String?) = AppUtils.showAlert(host, message)

fun showMessage(host: Any?, message: String?) = AppUtils.showMessage(host, message)
