/*
 * Entry activity that runs the integrity check before setting any UI, then hosts CloudWebApp edge
 * to edge.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On failure this only schedules the exit, so onCreate still continues.
        AppSecurity.checkIntegrityOrExit(this)
        enableEdgeToEdge()
        setContent {
            CloudWebApp()
        }
    }
}
