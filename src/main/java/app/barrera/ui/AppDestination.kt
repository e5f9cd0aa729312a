/*
 * Defines the four bottom-navigation destinations, each pairing a Spanish label with a drawable
 * icon.
 */
package app.barrera.ui

import androidx.annotation.DrawableRes
import app.barrera.R

enum class AppDestination(val label: String, @DrawableRes val iconResId: Int) {
    HOME("Inicio", R.drawable.ic_nav_home),
    RULES("Reglas", R.drawable.ic_nav_rules),
    ACTIVITY("Actividad", R.drawable.ic_nav_activity),
    SETTINGS("Ajustes", R.drawable.ic_nav_settings),
}
