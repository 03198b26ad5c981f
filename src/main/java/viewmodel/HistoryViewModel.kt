/*
 * Keeps a live map of disruptor activation display states for the UI. On start it loads the
 * activations for userId from the repository and keys each state by activationId. It then collects
 * the injected shared flow, adding or replacing entries as models arrive. Each state carries
 * callbacks that rewrite its own entry, and every change assigns a fresh copy of the map to the
 * backing StateFlow.
 */
package viewmodel

import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewModelScope
import data.repositories.DisruptorActivationRepository
import io.github.oshai.kotlinlogging.KotlinLogging
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import model.DisruptorActivationModel
import model.DisruptorActivationStatus
import ui.screens.states.DisruptorActivationStateImpl
import ui.theme.errorLight

class HistoryViewModel(
    private val disruptorActivationRepository: DisruptorActivationRepository,
    private val flow: MutableSharedFlow<DisruptorActivationModel>
) : AppViewModel() {

    private val logger = KotlinLogging.logger {}

    /**
     * Keys are activationId values; entries are only added or replaced, never removed.
     */
    private val _disruptorActivations = MutableStateFlow<Map<String, DisruptorActivationStateImpl>>(mapOf())
    val disruptorActivations: StateFlow<Map<String, DisruptorActivationStateImpl>> = _disruptorActivations.asStateFlow()


    /**
     * valueOf needs an exact enum name such as "ACTIVE", which maps to green; any other string
     * throws IllegalArgumentException.
     */
    fun getColor(status: String): Color {
        return when (DisruptorActivationStatus.valueOf(status)) {
            DisruptorActivationStatus.PENDING -> Color.Yellow
            DisruptorActivationStatus.ACTIVE -> Color.Green
            DisruptorActivationStatus.FINISHED -> Color.LightGray
            DisruptorActivationStatus.ERROR -> errorLight
        }
    }

    /**
     * Throws if activationId has no entry; the time is written as plain HH:mm:ss, without the
     * "Instant" label from getTriggeredAtLabel.
     */
    private fun onTriggeredChange(activationId: String, triggeredAt: Instant) {
        val disruptorActivations = _disruptorActivations.value.toMutableMap()
        val activation = _disruptorActivations.value[activationId]!!
        disruptorActivations.replace(
            activationId,
            activation.copy(
                triggeredAt = toHhMmSs(triggeredAt)
            )
        )
        _disruptorActivations.value = disruptorActivations
    }

    /**
     * Follows the same copy, replace and assign steps; the callbacks pass the status captured when
     * the state was built.
     */
    private fun onStatusChange(activationId: String, status: DisruptorActivationStatus) {
        val disruptorActivations = _disruptorActivations.value.toMutableMap()
        val activation = _disruptorActivations.value[activationId]!!
        disruptorActivations.replace(
            activationId,
            activation.copy(
                status = status.name,
            )
        )
        _disruptorActivations.value = disruptorActivations
    }

    /**
     * Uses the system default zone, so one Instant can show different clock times on machines in
     * different zones.
     */
    private fun toHhMmSs(instant: Instant): String =
        DateTimeFormatter.ofPattern("HH:mm:ss")
            .format(ZonedDateTime.ofInstant(instant, ZoneId.systemDefault()))

    // Activations triggered within five seconds of the request are labelled "Instant"
    private fun getTriggeredAtLabel(requestedAt: Instant, triggeredAt: Instant): String {
        // Duration.seconds drops the fraction, so a 5.9-second gap counts as "Instant" while 6
        // seconds shows the time; a negative gap also reads "Instant".
        val duration = Duration.between(requestedAt, triggeredAt)
        return if (duration.seconds <= 5) "Instant"
        else toHhMmSs(triggeredAt)
    }

    /**
     * A missing trigger time becomes an empty string; the callbacks capture this model's values,
     * so onTriggeredAtChange throws if triggeredAt was null.
     */
    internal fun DisruptorActivationModel.toState(): DisruptorActivationStateImpl {
        return DisruptorActivationStateImpl(
            username = username,
            disruptorType = disruptorType.label,
            triggerType = triggerType.label,
            status = status.name,
            requestedAt = toHhMmSs(requestedAt),
            triggeredAt = triggeredAt
                ?.let { getTriggeredAtLabel(requestedAt, it) }
                ?: "",
            onStatusChange = { onStatusChange(activationId, status) },
            onTriggeredAtChange = { onTriggeredChange(activationId, triggeredAt!!) }
        )
    }

    init {
        viewModelScope.launch {
            // States are built inline here, and triggeredAt stays null when absent; for a
            // duplicate activationId, associate keeps the last one.
            _disruptorActivations.value =
                disruptorActivationRepository
                    .getAll(userId)
                    .associate { activation ->
                        activation.activationId to DisruptorActivationStateImpl(
                            username = activation.username,
                            disruptorType = activation.disruptorType.label,
                            triggerType = activation.triggerType.label,
                            status = activation.status.name,
                            requestedAt = toHhMmSs(activation.requestedAt),
                            triggeredAt = activation.triggeredAt
                                ?.let { instant -> getTriggeredAtLabel(activation.requestedAt, instant) },
                            onStatusChange = { onStatusChange(activation.activationId, activation.status) },
                            onTriggeredAtChange = { onTriggeredChange(activation.activationId, activation.triggeredAt!!) }
                        )
                    }
            // Starts only after the initial map is assigned; collect suspends until viewModelScope
            // is cancelled.
            flow.collect { activation ->
                val disruptorActivations = _disruptorActivations.value.toMutableMap()
                if (disruptorActivations.containsKey(activation.activationId))
                    disruptorActivations.replace(activation.activationId, activation.toState())
                else disruptorActivations[activation.activationId] = activation.toState()
                // A new map object lets the StateFlow emit to its collectors.
                _disruptorActivations.value = disruptorActivations
            }
        }
    }
}
