/*
 * Supplies the one Material 3 color scheme, built from fixed colors, that every screen wraps its
 * content in.
 */
package com.ixlalio.sihaymenu2.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Tema oscuro de la app: las pantallas dibujan su propio fondo negro y acentos ámbar.
private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFFFF6D00),
    secondary = Color(0xFF39FF14),
    background = Color(0xFF121212),
    surface = Color(0xFF121212)
)

@Composable
fun SihayMenu2Theme(content: @Composable () -> Unit) {
    // Always the dark scheme, whatever the system's light or dark setting.
    MaterialTheme(colorScheme = DarkColorScheme, content = content)
}
