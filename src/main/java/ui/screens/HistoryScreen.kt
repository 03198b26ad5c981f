/*
 * Renders the view model's disruptor activations as a six-column table, one row per entry, each
 * row tinted by a colour the view model picks from the row's status text. The activations state is
 * collected from the view model, so the table is recomposed each time it emits. A scroll state
 * shared between the effect and the table body keeps the newest rows in view. When there are no
 * entries, a centred placeholder message takes the place of the body.
 */
package ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import ui.components.table
import ui.components.tableBody
import ui.components.tableHeader
import ui.components.tableRow
import viewmodel.HistoryViewModel

@Composable
fun historyScreen(viewModel: HistoryViewModel) {
    val disruptorActivations by viewModel.disruptorActivations.collectAsState()
    // Created here rather than inside the table body so the effect below can drive the same scroll
    // state the body uses.
    val scroll = rememberScrollState()

    // Jump to the end whenever the number of activations changes.
    LaunchedEffect(disruptorActivations.size) {
        // Scroll state clamps the target to its maximum, so this lands on the bottom. Because the
        // effect is keyed on the size, a status change to an existing entry does not scroll.
        scroll.scrollTo(Int.MAX_VALUE)
    }

    table(modifier = Modifier.fillMaxWidth().fillMaxHeight()) {
        // mapOf keeps insertion order, so these keys set the column order. It and the 1f weights
        // must match the Text cells in each row, or headers and cells drift apart.
        tableHeader(
            mapOf(
                "Username" to 1f,
                "Trigger" to 1f,
                "Disruptor" to 1f,
                "Status" to 1f,
                "Requested at" to 1f,
                "Triggered at" to 1f
            )
        )
        if (disruptorActivations.isNotEmpty()) {
            tableBody(scroll) {
                // Each entry's key is ignored; only the activation value is drawn.
                disruptorActivations.forEach { (_, activation) ->
                    val color = viewModel.getColor(activation.statusState)
                    tableRow(modifier = Modifier.background(color = color)) {
                        Text(
                            modifier = Modifier.weight(1f),
                            text = activation.usernameState,
                            textAlign = TextAlign.Center
                        )
                        Text(
                            modifier = Modifier.weight(1f),
                            text = activation.triggerTypeState,
                            textAlign = TextAlign.Center
                        )
                        Text(
                            modifier = Modifier.weight(1f),
                            text = activation.disruptorTypeState,
                            textAlign = TextAlign.Center
                        )
                        Text(
                            modifier = Modifier.weight(1f),
                            text = activation.statusState,
                            textAlign = TextAlign.Center
                        )
                        Text(
                            modifier = Modifier.weight(1f),
                            text = activation.requestedAtState,
                            textAlign = TextAlign.Center
                        )
                        // A null trigger time shows as an empty cell.
                        Text(
                            modifier = Modifier.weight(1f),
                            text = activation.triggeredAtState ?: "",
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        } else {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "The last 100 disruptor activations will be shown here."
                )
            }
        }
    }
}
