/*
 * Suspends the caller until the given navigation drawer finishes closing.
 */
package com.fendato.shikoshqip

import androidx.compose.material3.DrawerState

suspend fun CloseDrawer4(drawerState: DrawerState){
    drawerState.close()
}
