package com.utils.android.extensions

import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.util.AppUtils
import com.google.android.material.textfield.TextInputLayout

// Extension forms of the shared helpers (app.util.AppHelpers).

fun hideKeyboard(view: View?) = AppUtils.hideKeyboard(view)

fun TextView.textOf(): String = AppUtils.textOf(this)

fun EditText.inputLayout(): TextInputLayout? = AppUtils.getTextInputLayout(this)

fun String.isValidPassword(): Boolean = AppUtils.isValidPassword(this)

/** The amount in the text, or 0.0 when it holds none. */
fun String.parseDouble(): Double = trim().replace(',', '.').toDoubleOrNull() ?: 0.0

fun View.tint(color: Int) = AppUtils.tint(this, color)
