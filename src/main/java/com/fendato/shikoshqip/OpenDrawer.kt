/*
 * Suspends the caller until the given navigation drawer finishes opening.
 */
package com.fendato.shikoshqip

import androidx.compose.material3.DrawerState

suspend fun OpenDrawer(drawerState: DrawerState){
    drawerState.open()
}
