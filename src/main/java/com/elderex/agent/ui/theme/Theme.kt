/*
 * Defines fixed colours and builds dark and light Material 3 colour schemes from them; both
 * schemes share the green primary, white onPrimary and darker green secondary.
 */
package com.elderex.agent.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

// Palette shared by the dark and light colour schemes.
val WaGreen = Color(0xFF00A884)
val WaGreenDark = Color(0xFF005C4B)
val WaBgDark = Color(0xFF0B141A)
val WaSurfaceDark = Color(0xFF202C33)
val WaTextPrimary = Color(0xFFE9EDEF)
val WaTextSecondary = Color(0xFF8696A0)
val WaDivider = Color(0xFF222D34)

/**
 * Surface and surfaceVariant get the same colour here, so variant containers look the same as
 * ordinary surfaces.
 */
val WaDarkColors: ColorScheme = darkColorScheme(
    primary = WaGreen,
    onPrimary = Color.White,
    secondary = WaGreenDark,
    background = WaBgDark,
    onBackground = WaTextPrimary,
    surface = WaSurfaceDark,
    onSurface = WaTextPrimary,
    surfaceVariant = WaSurfaceDark,
    onSurfaceVariant = WaTextSecondary,
    outline = WaDivider
)

/**
 * Sets only six roles with literal or shared colours; every other role keeps the lightColorScheme
 * default.
 */
val WaLightColors: ColorScheme = lightColorScheme(
    primary = WaGreen,
    onPrimary = Color.White,
    secondary = WaGreenDark,
    background = Color(0xFFEFEAE2),
    surface = Color.White,
    onSurface = Color(0xFF111B21)
)
