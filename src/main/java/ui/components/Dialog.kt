/*
 * Provides the dialog shells that screens use. dialogBox is a plain full-height card with Cancel
 * and a validate button. AdvancedDialogBox is an animated popup whose Delete, Cancel and Save
 * buttons first hide it and then run the caller's request. AdvancedDialogBox owns a boolean state
 * that it passes to CustomDialog as showDialog. Every button and the backdrop click go through
 * hideAdvancedDialog, which sets that state to false so the exit animation plays, waits, and only
 * then calls the callback. CustomDialog keeps the window separate from the visibility animation,
 * so the content animates in after the window appears.
 */
package ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ui.theme.errorLight

/**
 * The order matters: the state flips first so AnimatedVisibility starts its exit, and the 300 ms
 * delay lets the exit run before the caller's callback fires. Because this function suspends,
 * callers launch it from a coroutine scope.
 */
private suspend fun hideAdvancedDialog(showState: MutableState<Boolean>, onRequest: () -> Unit) {
    showState.value = false
    delay(300)
    onRequest()
}

// The AdvancedDialogBox buttons: each hides the dialog, then runs its request.
internal suspend fun dismissDialogAction(onDismissRequest: () -> Unit, showState: MutableState<Boolean>) =
    hideAdvancedDialog(showState, onDismissRequest)

internal suspend fun cancelDialogAction(onDismissRequest: () -> Unit, showState: MutableState<Boolean>) =
    hideAdvancedDialog(showState, onDismissRequest)

internal suspend fun deleteDialogAction(onDeleteRequest: () -> Unit, showState: MutableState<Boolean>) =
    hideAdvancedDialog(showState, onDeleteRequest)

internal suspend fun saveDialogAction(onValidateRequest: () -> Unit, showState: MutableState<Boolean>) =
    hideAdvancedDialog(showState, onValidateRequest)

private fun animateInCustomDialog(animateInState: MutableState<Boolean>) {
    animateInState.value = true
}

private val customDialogTapHandler: suspend PointerInputScope.() -> Unit = {
    detectTapGestures { }
}

/**
 * Only Enter and Spacebar match this filter. Every other key yields false. Taken before the
 * dialog's content sees them, so they never reach the dismissing backdrop as a click; typed text
 * still reaches the fields.
 */
internal val customDialogKeyFilter: (KeyEvent) -> Boolean = {
    it.key == Key.Enter || it.key == Key.Spacebar
}

@Composable
fun dialogBox(
        onDismissRequest: () -> Unit,
        onValidateRequest: () -> Unit,
        onValidateEnabledCondition: Boolean,
        validationButtonLabel: String,
        content: @Composable () -> Unit
) {
  Dialog(onDismissRequest = { onDismissRequest() }, content = {
    Card(
        Modifier.fillMaxWidth().fillMaxHeight().padding(horizontal = 8.dp),
        shape = RoundedCornerShape(8.dp)
    ) {
      // The scrolling area takes all the height left after the button row through weight(1f), so
      // the buttons stay in view however long the content is.
      Column(modifier = Modifier.fillMaxHeight()) {
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
            contentAlignment = Alignment.TopStart,
        ) {
          Column(
              modifier = Modifier.fillMaxHeight(0.90f).fillMaxWidth(),
              verticalArrangement = Arrangement.spacedBy(6.dp),
              horizontalAlignment = Alignment.CenterHorizontally, content = { content() })
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
          // Cancel calls onDismissRequest directly, the same callback the Dialog window receives.
          TextButton(onClick = onDismissRequest, content = { Text("Cancel") })
          // Save runs validation first and then closes, so callers don't have to dismiss the
          // dialog themselves after saving. While onValidateEnabledCondition is false the button
          // does nothing.
          Button(
              onClick = {
                onValidateRequest()
                onDismissRequest()
              },
              modifier = Modifier.testTag("rewardCreationSaveButton"),
              enabled = onValidateEnabledCondition) {
                Text(validationButtonLabel)
              }
        }
      }
    }
  })
}


@Composable
fun AdvancedDialogBox(
    showDialog: Boolean,
    editMode: Boolean,
    validateCondition: Boolean,
    onValidateRequest: () -> Unit,
    onDismissRequest: () -> Unit,
    onDeleteRequest: () -> Unit = {},
    content: @Composable () -> Unit
) {

  // Seeded once from showDialog; later values of that parameter are not read. Only the hide
  // actions below change this state, and they always set it to false.
  val animatedShowDialog = remember { mutableStateOf(showDialog) }
  // The scope is tied to this composable. If it leaves composition during the 300 ms wait, the
  // pending coroutine is cancelled and the request is never called.
  val coroutineScope = rememberCoroutineScope()

  CustomDialog(
      showDialog = animatedShowDialog.value,
      onDismissRequest = {
        coroutineScope.launch { dismissDialogAction(onDismissRequest, animatedShowDialog) }
      },
      content = {
        Column(
            modifier = Modifier.fillMaxHeight(0.90f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
            content = { content() })
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          Row(
              modifier = Modifier,
              horizontalArrangement = Arrangement.Start,
              verticalAlignment = Alignment.Top,
          ) {
            Spacer(Modifier.padding(start = 10.dp))
            // Delete appears only in edit mode. The default onDeleteRequest does nothing, so
            // callers in create mode can leave it out.
            if (editMode) {
              Button(
                  onClick = {
                    coroutineScope.launch { deleteDialogAction(onDeleteRequest, animatedShowDialog) }
                  },
                  Modifier.testTag("deleteDialogButton"),
                  colors = ButtonDefaults.buttonColors(backgroundColor = errorLight),
                  content = { Text("Delete") })
            }
            Spacer(Modifier.padding(start = 20.dp))
            OutlinedButton(
                onClick = {
                  coroutineScope.launch {
                    cancelDialogAction(onDismissRequest, animatedShowDialog)
                  }
                },
                modifier = Modifier.weight(0.5f).testTag("cancelDialogButton"),
                content = { Text("Cancel") })
            Spacer(Modifier.padding(start = 5.dp))
            // Disabled while validateCondition is false. When enabled, it hides the dialog and
            // runs onValidateRequest after the delay, with no separate dismiss call.
            Button(
                onClick = {
                  coroutineScope.launch { saveDialogAction(onValidateRequest, animatedShowDialog) }
                },
                modifier = Modifier.weight(0.5f).testTag("saveDialogButton"),
                enabled = validateCondition,
                content = { Text("Save") })
            Spacer(Modifier.padding(start = 10.dp))
          }
        }
      },
  )
}

@Composable
fun CustomDialog(
    showDialog: Boolean,
    onDismissRequest: () -> Unit,
    content: @Composable () -> Unit,
) {
  // Controls whether the Dialog window is composed at all. The effect below only ever sets it to
  // true, so hiding works through AnimatedVisibility instead.
  val showAnimatedDialog = remember { mutableStateOf(false) }

  LaunchedEffect(showDialog) {
    if (showDialog) {
      showAnimatedDialog.value = true
    }
  }

  if (showAnimatedDialog.value) {
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
      // Full-size backdrop: a click anywhere outside the card calls onDismissRequest. For
      // AdvancedDialogBox this starts the same hide-then-callback path as Cancel.
      Box(
          modifier =
              Modifier.fillMaxSize()
                  .clickable { onDismissRequest() }
                  .testTag("dialogBox"),
          contentAlignment = Alignment.Center,
      ) {
        val verticalScrollState = rememberScrollState()
        // Starts false and flips after the first composition inside the window. AnimatedVisibility
        // therefore sees a change from false to true and plays the enter animation instead of
        // appearing at once.
        val animateIn = remember { mutableStateOf(false) }

        LaunchedEffect(Unit) { animateIn.value = true }

        // Visible only while both flags hold: the window has composed once, and the caller's
        // showDialog is true. When showDialog turns false, the exit animation plays.
        AnimatedVisibility(
            visible = animateIn.value && showDialog,
            enter =
                fadeIn(
                        animationSpec =
                            spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 10000f),
                        initialAlpha = 0f,
                    )
                    .plus(
                        expandVertically(
                            animationSpec =
                                spring(
                                    dampingRatio = Spring.DampingRatioLowBouncy, stiffness = 400f)),
                    ),
            exit =
                fadeOut(
                        targetAlpha = 0f,
                    )
                    .plus(
                        shrinkVertically(),
                    ),
        ) {
          // Fixed at 350 dp wide and between 100 and 600 dp tall; content taller than that scrolls
          // in the column below.
          Box(
              modifier =
                  // Taps on the dialog itself are consumed so they don't reach the dismissing backdrop
                  Modifier.pointerInput(Unit) { detectTapGestures {} }
                      .shadow(8.dp, RoundedCornerShape(16.dp))
                      .width(350.dp)
                      .heightIn(min = 100.dp, max = 600.dp)
                      .clip(RoundedCornerShape(16.dp))
                      .background(Color.White)
                      .onPreviewKeyEvent(customDialogKeyFilter),
              contentAlignment = Alignment.Center,
          ) {
            Column(
                modifier = Modifier.verticalScroll(verticalScrollState).fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
                content = { content() },
            )
            // maxValue is above zero only when the content is taller than the box, so short
            // dialogs draw no scrollbar.
            if (verticalScrollState.maxValue > 0)
                VerticalScrollbar(
                    rememberScrollbarAdapter(verticalScrollState),
                    modifier =
                        Modifier.align(Alignment.CenterEnd).heightIn(max = 600.dp),
                )
          }
        }
      }
    }
  }
}
