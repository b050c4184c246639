/*
 * Hosts the Compose UI, applying a light Material theme built from Teal, Navy and Canvas and
 * showing ManagerApp with the event id from the launching intent. requestedEvent is Compose state,
 * so when onNewIntent delivers a new intent while the activity is alive, ManagerApp recomposes
 * with the new id without the activity being recreated.
 */
package vn.galbenex.manager.local

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

class MainActivity : ComponentActivity() {
    /**
     * Null when the intent carries no event_id extra.
     */
    private var requestedEvent by mutableStateOf<String?>(null)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedEvent = intent.getStringExtra("event_id")
        setContent {
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = Teal,
                    onPrimary = Color.White,
                    primaryContainer = Color(0xFFDDF2EF),
                    onPrimaryContainer = Navy,
                    secondary = Teal,
                    secondaryContainer = Color(0xFFDDF2EF),
                    onSecondaryContainer = Navy,
                    background = Canvas,
                    onBackground = Navy,
                    surface = Color.White,
                    onSurface = Navy,
                    surfaceTint = Teal,
                ),
            ) {
                ManagerApp(requestedEvent = requestedEvent)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this one rather than the original launch
        // intent.
        setIntent(intent)
        requestedEvent = intent.getStringExtra("event_id")
    }
}
