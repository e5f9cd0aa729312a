/*
 * Renders the settings screen from values and callbacks supplied by the caller: the blocking flag,
 * local country, trusted numbers, version and developer strings come in as parameters, and every
 * change goes back out through a callback. Only dialog visibility, the country search text and a
 * save-error flag live in local remembered state. The country picker builds a sorted list of
 * supported phone regions once, filters it with an accent-insensitive query, and hands the chosen
 * country to the caller. The picker stays open with an error when the caller reports that saving
 * failed. Trusted numbers are listed with a remove action, and the privacy section opens a static
 * text dialog.
 */
package app.barrera.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import app.barrera.domain.LocalCountry
import app.barrera.ui.AppDestination
import app.barrera.ui.BarreraBottomNavigation
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.text.Normalizer
import java.util.Locale

// Lowercases and strips diacritics so country searches ignore accents.
private fun countrySearchKey(value: String): String = Normalizer
    .normalize(value.trim().lowercase(), Normalizer.Form.NFD)
    .replace(Regex("\\p{M}+"), "")

/**
 * Stateless with respect to persisted data. The switch, the trusted list and the current-country
 * marker only change after the caller passes new parameters. onLocalCountryChange must return
 * whether the choice was stored, because that result decides whether the picker closes.
 * currentDestination and onDestinationSelected go straight to the bottom navigation bar.
 */
@Composable
fun SettingsScreen(
    versionName: String,
    developerName: String,
    blockInternationalCalls: Boolean,
    localCountry: LocalCountry,
    trustedNumbers: List<String>,
    currentDestination: AppDestination,
    onDestinationSelected: (AppDestination) -> Unit,
    onRemoveTrustedNumber: (String) -> Unit,
    onBlockInternationalCallsChange: (Boolean) -> Unit,
    onLocalCountryChange: (LocalCountry) -> Boolean,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read during composition because a CompositionLocal cannot be read inside the non-composable
    // click lambda that opens the mail link.
    val uriHandler = LocalUriHandler.current
    // These UI-only flags are held with remember, not rememberSaveable, so they reset to their
    // initial values whenever this composable leaves composition or the activity is recreated.
    var showPrivacyPolicy by remember { mutableStateOf(false) }
    var showCountryPicker by remember { mutableStateOf(false) }
    var countrySaveFailed by remember { mutableStateOf(false) }
    var countryQuery by remember { mutableStateOf("") }
    // Country names are always shown and searched in Spanish, whatever the device locale.
    // Remembering the value keeps one Locale instance across recompositions.
    val locale = remember { Locale.forLanguageTag("es") }
    // Keyed on localCountry, so the display name is recomputed only when the caller passes a
    // different country. If the name is blank, the raw region code is shown instead.
    val localCountryName = remember(localCountry) {
        Locale("", localCountry.regionCode)
            .getDisplayCountry(locale)
            .ifBlank { localCountry.regionCode }
    }
    // Has no keys, so the list is built once while the screen stays composed. It is sorted by the
    // lowercase Spanish display name, with the region code as a tiebreaker so that equal names
    // still get a fixed order.
    val countries = remember {
        PhoneNumberUtil.getInstance().supportedRegions
            .map(LocalCountry::fromRegionCode)
            .sortedWith(
                compareBy<LocalCountry> {
                    Locale("", it.regionCode)
                        .getDisplayCountry(locale)
                        .lowercase(locale)
                }.thenBy { it.regionCode },
            )
    }
    // Recomputed only when the query text changes, because the full country list is stable.
    val visibleCountries = remember(countries, countryQuery) {
        // countrySearchKey trims, lowercases, decomposes to NFD and strips combining marks. For
        // example, " Perú " becomes "peru", so typing "peru" still finds the accented name.
        val query = countrySearchKey(countryQuery)
        // A query that is empty after trimming, including one made only of spaces, shows every
        // country.
        if (query.isEmpty()) {
            countries
        } else {
            countries.filter { country ->
                val name = countrySearchKey(
                    Locale("", country.regionCode).getDisplayCountry(locale),
                )
                // A country matches on any of three tests. The accent-free name contains the
                // query, or the lowercase region code contains it, or the calling code contains it
                // after one leading "+" is dropped. For example, "+56" is reduced to "56" and
                // compared against calling codes, and "pe" matches names containing "pe" as well
                // as the code "PE".
                name.contains(query) ||
                    country.regionCode.lowercase().contains(query) ||
                    country.callingCode.contains(query.removePrefix("+"))
            }
        }
    }

    // Both tapping outside the dialog and pressing the confirm button just hide it. The policy
    // text is static, so there is nothing to save.
    if (showPrivacyPolicy) {
        AlertDialog(
            onDismissRequest = { showPrivacyPolicy = false },
            title = { Text("Política de privacidad") },
            text = { Text(privacyPolicyText) },
            confirmButton = {
                TextButton(onClick = { showPrivacyPolicy = false }) {
                    Text("Entendido")
                }
            },
        )
    }

    // Dismissing the picker clears the error flag but leaves the query as it is. Opening the
    // picker from the settings list clears the query.
    if (showCountryPicker) {
        AlertDialog(
            onDismissRequest = {
                showCountryPicker = false
                countrySaveFailed = false
            },
            title = { Text("País del plan") },
            text = {
                Column {
                    Text(
                        "El país seleccionado determina cómo Barrera interpreta " +
                            "los números locales y las reglas sin prefijo " +
                            "internacional. Los números de confianza conservarán " +
                            "su identidad original.",
                    )
                    // The error line appears only after onLocalCountryChange has returned false.
                    // The extra spacer keeps it apart from the explanation text above it.
                    if (countrySaveFailed) {
                        Spacer(Modifier.height(12.dp))
                        Text(
                            "No se pudo guardar el país.",
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    // Each keystroke updates countryQuery, which makes visibleCountries recompute
                    // with the new filter.
                    OutlinedTextField(
                        value = countryQuery,
                        onValueChange = { countryQuery = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("Buscar país o código") },
                    )
                    Spacer(Modifier.height(8.dp))
                    // The message is shown above the list, which stays in the layout but renders
                    // no rows when nothing matches.
                    if (visibleCountries.isEmpty()) {
                        Text("No se encontraron países.")
                    }
                    // The height cap keeps the lazy list bounded inside the dialog. The list
                    // scrolls within 320dp instead of growing the dialog.
                    LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                        // Lazy list keys must be unique. Each entry comes from a distinct
                        // supported region code, so the region code serves as the key.
                        items(
                            visibleCountries,
                            key = { it.regionCode },
                        ) { country ->
                            val displayName = Locale("", country.regionCode)
                                .getDisplayCountry(locale)
                                .ifBlank { country.regionCode }
                            // Each row shows the Spanish name, falling back to the code when
                            // blank, with the code and calling code below it. For example, region
                            // CL with calling code 56 shows "CL · +56".
                            ListItem(
                                headlineContent = { Text(displayName) },
                                supportingContent = {
                                    Text(
                                        "${country.regionCode} · +${country.callingCode}",
                                    )
                                },
                                trailingContent = {
                                    if (country == localCountry) {
                                        // The marker uses == against the current localCountry, so
                                        // it relies on LocalCountry's equality.
                                        Text("Actual")
                                    }
                                },
                                modifier = Modifier.clickable {
                                    // The caller's Boolean result drives the dialog. On true the
                                    // picker closes and any earlier error is cleared.
                                    if (onLocalCountryChange(country)) {
                                        showCountryPicker = false
                                        countrySaveFailed = false
                                    } else {
                                        // On failure the dialog stays open with the same query and
                                        // list, so the user can pick again.
                                        countrySaveFailed = true
                                    }
                                },
                            )
                            HorizontalDivider()
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showCountryPicker = false
                        countrySaveFailed = false
                    },
                ) {
                    Text("Cerrar")
                }
            },
        )
    }

    // innerPadding is applied before the screen's own 16dp padding, so content clears the bottom
    // navigation bar. The scroll modifier comes last, so scrolling happens inside both paddings.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        bottomBar = {
            BarreraBottomNavigation(
                currentDestination = currentDestination,
                onDestinationSelected = onDestinationSelected,
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // Header row for the screen title, laid out with SpaceBetween across the full width.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text("Ajustes", style = MaterialTheme.typography.headlineMedium)
            }

            Spacer(Modifier.height(20.dp))
            Text(
                "PROTECCIÓN",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(8.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                // Shows the current country as name, code and calling code, and opens the picker
                // on tap.
                ListItem(
                    headlineContent = { Text("País local") },
                    supportingContent = {
                        Text(
                            "$localCountryName (${localCountry.regionCode}) " +
                                "· +${localCountry.callingCode}",
                        )
                    },
                    trailingContent = { Text("Editar") },
                    modifier = Modifier.clickable {
                        // The error flag and the query are reset before the dialog is shown, so
                        // every opening starts with a clean search and no stale error.
                        countrySaveFailed = false
                        countryQuery = ""
                        showCountryPicker = true
                    },
                )
            }
            Spacer(Modifier.height(8.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                // The switch is controlled: it shows blockInternationalCalls and forwards each
                // toggle to the caller. It only flips visually once the caller supplies the new
                // value.
                ListItem(
                    headlineContent = { Text("Bloquear números internacionales") },
                    supportingContent = {
                        Text(
                            "Bloquea llamadas de números con un prefijo internacional. " +
                                "Los números de confianza tienen prioridad.",
                        )
                    },
                    trailingContent = {
                        Switch(
                            checked = blockInternationalCalls,
                            onCheckedChange = onBlockInternationalCallsChange,
                        )
                    },
                )
            }

            Spacer(Modifier.height(24.dp))
            Text(
                "NÚMEROS DE CONFIANZA",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(8.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Column {
                    // With no trusted numbers, a hint is shown in place of the list.
                    if (trustedNumbers.isEmpty()) {
                        Text(
                            "No hay números de confianza. Puedes añadirlos desde Actividad reciente.",
                            modifier = Modifier.padding(20.dp),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    } else {
                        // Each number gets a remove button that passes that number's string back
                        // to the caller. The list itself is only updated when the parameter
                        // changes.
                        trustedNumbers.forEachIndexed { index, number ->
                            ListItem(
                                headlineContent = { Text(number) },
                                supportingContent = {
                                    Text("Solo las reglas con \"Todas las llamadas\" pueden anularlo.")
                                },
                                trailingContent = {
                                    TextButton(
                                        onClick = { onRemoveTrustedNumber(number) },
                                    ) {
                                        Text("Quitar")
                                    }
                                },
                            )
                            // Dividers go only between rows. With three numbers, dividers follow
                            // indexes 0 and 1 but not the last row.
                            if (index < trustedNumbers.lastIndex) {
                                HorizontalDivider()
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "Los números de confianza tienen prioridad sobre las reglas " +
                    "de bloqueo y el bloqueo internacional.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            Spacer(Modifier.height(24.dp))
            Text(
                "PRIVACIDAD",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(8.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Column {
                    // Opens the static privacy text dialog by setting the local flag.
                    SettingsItem(
                        "Política de privacidad",
                        "Consulta cómo Barrera utiliza y conserva los datos en tu dispositivo.",
                        onClick = { showPrivacyPolicy = true },
                    )
                }
            }

            Spacer(Modifier.height(24.dp))
            Text(
                "ACERCA DE",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(8.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                // Static app description followed by the version and developer strings supplied by
                // the caller.
                Column(modifier = Modifier.padding(20.dp)) {
                    Text("Barrera", style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Bloqueador de llamadas basado en reglas.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(16.dp))
                    Text(
                        "Versión $versionName",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        "Desarrollado por $developerName",
                        style = MaterialTheme.typography.bodyMedium,
                    )

                    Spacer(Modifier.height(10.dp))
                    Text("Contacto", style = MaterialTheme.typography.bodyMedium)
                    Text(
                        "contacto@ejemplo.example",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.clickable {
                            // runCatching absorbs the exception openUri throws when no app can
                            // handle the mail link, so in that case the tap does nothing instead
                            // of crashing.
                            runCatching { uriHandler.openUri("mailto:contacto@ejemplo.example") }
                        },
                    )
                }
            }
            Spacer(Modifier.height(32.dp))
        }
    }
}

// Text shown in the privacy policy dialog.
private const val privacyPolicyText = """BARRERA | POLÍTICA DE PRIVACIDAD
Versión preliminar para pruebas · 23 de septiembre de 2026

Responsable: Ejemplo SpA
Contacto: contacto@ejemplo.example

1. DATOS QUE UTILIZA BARRERA

Cuando Android entrega una llamada entrante al servicio de filtrado de Barrera, la aplicación utiliza el número telefónico disponible para evaluarlo según tus reglas y preferencias.

Barrera guarda localmente las reglas de bloqueo y sus patrones, los números de confianza, el país local seleccionado y la preferencia de bloqueo internacional.

También conserva un historial de las llamadas evaluadas por Barrera. Ese historial puede incluir el número telefónico, la fecha y hora, la decisión de permitir o bloquear, las reglas coincidentes y los motivos de la decisión.

2. PARA QUÉ SE UTILIZAN

Estos datos se utilizan para evaluar llamadas, aplicar las reglas configuradas y mostrar el historial y las estadísticas de Barrera.

Barrera no solicita acceso a tus contactos, a tu ubicación ni al registro completo de llamadas del teléfono.

3. ALMACENAMIENTO Y COMUNICACIONES

Los datos indicados se guardan en el almacenamiento interno de la aplicación. Barrera no requiere una cuenta de usuario ni conexión a Internet para evaluar las llamadas que Android le entrega.

La versión actual no incorpora sincronización con servidores propios, servicios de analítica ni publicidad dentro de la aplicación.

Barrera no implementa un cifrado adicional para sus archivos de datos. Algunos valores se codifican en Base64, lo que no constituye cifrado.

4. CONSERVACIÓN Y ELIMINACIÓN

En la versión actual, Barrera no elimina automáticamente el historial por antigüedad. Puedes borrarlo desde la sección Actividad sin eliminar tus reglas de bloqueo.

Puedes eliminar reglas individualmente y retirar números de confianza desde las funciones correspondientes de la aplicación.

Tus preferencias se conservan hasta que las cambias o eliminas los datos de Barrera mediante las opciones del dispositivo.

5. FUNCIONAMIENTO DEL FILTRADO

La autorización de Android permite que Barrera actúe como aplicación de filtrado de llamadas. Las llamadas que recibe y el resultado del filtrado también dependen del sistema operativo y de la configuración del teléfono.

6. CONTACTO

Para consultas sobre la privacidad de Barrera, escribe a contacto@ejemplo.example."""

/**
 * Clickable list row with a title, a description and a fixed trailing label. The whole row runs
 * onClick.
 */
@Composable
private fun SettingsItem(
    title: String,
    description: String,
    onClick: () -> Unit,
) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(description) },
        trailingContent = {
            Text("Editar")
        },
        modifier = Modifier.clickable(onClick = onClick),
    )
}
