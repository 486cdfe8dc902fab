/*
 * Declares an activity that adds nothing to AppCompatActivity and overrides nothing.
 */
package com.belrorex.al_watan

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity()
