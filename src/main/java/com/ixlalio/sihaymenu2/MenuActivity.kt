/*
 * Shows one restaurant's menu image, downloaded from a URL, under the restaurant's name. The URL,
 * id and name arrive as intent extras. onCreate records them through AppStateManager so a fresh
 * start of the app can reopen this screen. onDestroy removes that record only when the activity is
 * finishing, so a configuration change keeps it.
 */
package com.ixlalio.sihaymenu2

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.ixlalio.sihaymenu2.ui.theme.SihayMenu2Theme

class MenuActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Absent extras become empty strings rather than null, and those empty values are what
        // gets recorded below.
        val imageUrl = intent.getStringExtra("image_url") ?: ""
        val placeId = intent.getStringExtra("PLACE_ID") ?: ""
        val placeName = intent.getStringExtra("PLACE_NAME") ?: ""

        // Recorded before composing, on every creation including recreation; the restore in
        // MainActivity hands these three values back as the same extras.
        AppStateManager(this).saveMenuState(placeId, placeName, imageUrl)

        setContent {
            SihayMenu2Theme {
                Scaffold(containerColor = ColorBackground) { innerPadding ->
                    Column(
                        modifier = Modifier.fillMaxSize().padding(innerPadding).padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The title takes its natural height and the image, weighted 1f, fills the
                        // rest of the column, scaled with Fit so the whole menu stays visible.
                        Text(
                            placeName,
                            color = ColorTitleGold,
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(bottom = 16.dp)
                        )
                        // La carta del restaurante se descarga desde su URL
                        AsyncImage(
                            model = imageUrl,
                            contentDescription = "Menú de $placeName",
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.fillMaxWidth().weight(1f)
                        )
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Solo al cerrar de verdad, no al recrearse por un cambio de configuración
        if (isFinishing) {
            AppStateManager(this).clearActivityState()
        }
    }
}
