/*
 * Shows a two-step sign-in screen: the user enters a Telegram username, asks for a code, then
 * types the six-digit code it receives. LoginScreen reads the step and result state from
 * LoginViewModel, and a Crossfade picks IdentificationStep or VerificationStep from the step. Each
 * step keeps its typed text in local remembered state and sends it to the view model through
 * requestCode, verifyCode or reset. The shared result state drives spinners, error styling and
 * ErrorText, and a Success value triggers the onLoginSuccess callback. A decorative layer of
 * rotated Material shapes sits behind a transparent Scaffold.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3ExpressiveApi::class)

package ru.gallanor.tai.ui.screens

import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.material3.toShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.graphics.shapes.RoundedPolygon
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.gallanor.tai.ui.components.TaiLoadingIndicator
import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.ui.viewmodels.LoginResultState
import ru.gallanor.tai.ui.viewmodels.LoginStep
import ru.gallanor.tai.ui.viewmodels.LoginViewModel

@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    viewModel: LoginViewModel = viewModel()
) {
    // Both flows are collected with collectAsStateWithLifecycle, so collection stops while the
    // screen's lifecycle is below STARTED.
    val step by viewModel.step.collectAsStateWithLifecycle()
    val resultState by viewModel.state.collectAsStateWithLifecycle()
    // The effect is keyed on resultState, so it runs again only when the state value changes. A
    // Success that stays equal calls onLoginSuccess once, not on every recomposition.
    LaunchedEffect(resultState) {
        if (resultState is LoginResultState.Success) onLoginSuccess()
    }

    Box(Modifier.fillMaxSize()) {
        // Drawn first inside the Box, so the shapes sit beneath the Scaffold. The Scaffold's
        // transparent container lets them show through.
        PixelSetupShapesBackground()

        // consumeWindowInsets marks the insets already applied by innerPadding as used. imePadding
        // then adds only the keyboard height beyond them, so the bottom inset is not padded twice.
        Scaffold(containerColor = Color.Transparent) { innerPadding ->
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .consumeWindowInsets(innerPadding)
                    .imePadding(),
                contentAlignment = Alignment.Center
            ) {
                // widthIn caps the width at 560dp before fillMaxWidth, so phones get full width
                // and wide screens get a centred 560dp column. verticalScroll keeps the card
                // reachable when the keyboard shrinks the space.
                Column(
                    modifier = Modifier
                        .widthIn(max = 560.dp)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 24.dp, vertical = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    LocalizedText(
                        text = "T-AI",
                        style = MaterialTheme.typography.displaySmall,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                    LocalizedText(
                        text = "Твой персональный ИИ",
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onBackground,
                        modifier = Modifier.padding(bottom = 40.dp)
                    )

                    // animateContentSize smooths the card's height change when the Crossfade swaps
                    // between the shorter and taller step.
                    ElevatedCard(
                        modifier = Modifier
                            .fillMaxWidth()
                            .animateContentSize(),
                        shape = MaterialTheme.shapes.extraLarge
                    ) {
                        Column(
                            modifier = Modifier
                                .padding(24.dp)
                                .fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The current step selects the content. InputCode carries the
                            // identifier that VerificationStep shows and reuses for resending.
                            Crossfade(targetState = step, label = "LoginStepAnimation") { currentStep ->
                                when (currentStep) {
                                    is LoginStep.InputId -> IdentificationStep(viewModel, resultState)
                                    is LoginStep.InputCode -> VerificationStep(currentStep, viewModel, resultState)
                                }
                            }
                        }
                    }
                }

            }
        }
    }
}

@Composable
private fun PixelSetupShapesBackground() {
    // Colours come from the theme, so the background follows light, dark or dynamic schemes.
    val colorScheme = MaterialTheme.colorScheme

    Box(
        Modifier
            .fillMaxSize()
            .background(colorScheme.background)
    ) {
        // Negative offsets push this 230dp shape past the top-left corner, so only part of it is
        // on screen. The other shapes use the same approach at their own edges.
        ExpressiveShape(
            shape = MaterialShapes.Cookie9Sided,
            color = colorScheme.primaryContainer,
            size = 230.dp,
            rotationDegrees = -12f,
            modifier = Modifier
                .align(Alignment.TopStart)
                .offset(x = (-70).dp, y = (-60).dp)
        )

        ExpressiveShape(
            shape = MaterialShapes.SoftBurst,
            color = colorScheme.tertiaryContainer,
            size = 170.dp,
            rotationDegrees = 20f,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = 55.dp, y = 35.dp)
        )

        ExpressiveShape(
            shape = MaterialShapes.Clover4Leaf,
            color = colorScheme.secondaryContainer,
            size = 150.dp,
            rotationDegrees = 10f,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .offset(x = (-55).dp, y = 20.dp)
        )

        // Aligned to the bottom centre and moved down by 120dp, so more than half of the 210dp
        // pill lies below the bottom edge.
        ExpressiveShape(
            shape = MaterialShapes.Pill,
            color = colorScheme.primaryContainer,
            size = 210.dp,
            rotationDegrees = -25f,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .offset(y = 120.dp)
        )

        ExpressiveShape(
            shape = MaterialShapes.Sunny,
            color = colorScheme.errorContainer,
            size = 160.dp,
            rotationDegrees = 0f,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .offset(x = 45.dp, y = 65.dp)
        )
    }
}

@Composable
private fun ExpressiveShape(
    shape: RoundedPolygon,
    color: Color,
    size: Dp,
    rotationDegrees: Float,
    modifier: Modifier = Modifier
) {
    // Modifier order matters here. size fixes the box, rotate turns the drawing layer, and
    // background fills the polygon converted by toShape, so the polygon is drawn rotated inside
    // the sized box.
    Box(
        modifier = modifier
            .size(size)
            .rotate(rotationDegrees)
            .background(color, shape.toShape())
    )
}

@Composable
fun IdentificationStep(viewModel: LoginViewModel, state: LoginResultState) {
    // The text is held in remembered local state, not in the view model, and only its trimmed form
    // is sent on submit.
    var input by remember { mutableStateOf("") }
    val trimmed = input.trim()
    // The filter below admits any Unicode letter or digit, while this pattern accepts only ASCII
    // letters, digits, underscore and hyphen, 3 to 64 of them. For example, "ab" fails on length,
    // "user_1" passes, and a Cyrillic name passes the filter but fails here, which shows the hint.
    val valid = Regex("[A-Za-z0-9_-]{3,64}").matches(trimmed)
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        LocalizedText(
            text = "Вход в аккаунт",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 16.dp)
        )
        // Because the filter removes spaces and other symbols as they are typed, pasting "my
        // name!" leaves "myname".
        OutlinedTextField(
            value = input,
            onValueChange = { newValue ->
                // Keep only identifier characters, at most 64 of them
                input = newValue
                    .filter { char -> char.isLetterOrDigit() || char == '_' || char == '-' }
                    .take(64)
            },
            modifier = Modifier.fillMaxWidth(),
            label = { LocalizedText(text = "Имя пользователя Telegram") },
            placeholder = { LocalizedText(text = "username") },
            leadingIcon = { Icon(Icons.Filled.Person, contentDescription = null) },
            supportingText = if (input.isNotBlank() && !valid) {
                { LocalizedText(text = "От 3 до 64 символов: латиница, цифры, _ и -") }
            } else null,
            isError = state is LoginResultState.Error || (input.isNotBlank() && !valid),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
            singleLine = true
        )
        ErrorText(state)
        Spacer(Modifier.height(24.dp))
        // Disabled while Loading, which blocks repeat requests for the same username until the
        // view model leaves that state.
        Button(
            onClick = { viewModel.requestCode(trimmed) },
            modifier = Modifier.fillMaxWidth(),
            enabled = valid && state !is LoginResultState.Loading,
            contentPadding = PaddingValues(16.dp)
        ) {
            // The label is replaced by a 22dp spinner in onPrimary so it stays visible on the
            // button colour.
            if (state is LoginResultState.Loading) {
                TaiLoadingIndicator(Modifier.size(22.dp), color = MaterialTheme.colorScheme.onPrimary)
            } else {
                LocalizedText(
                    text = "Получить код",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

@Composable
fun VerificationStep(step: LoginStep.InputCode, viewModel: LoginViewModel, state: LoginResultState) {
    // The code field starts empty whenever this composable enters composition with fresh
    // remembered state.
    var input by remember { mutableStateOf("") }

    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // reset is expected to return the view model to the username step. This step does not
        // clear its own input here.
        IconButton(onClick = { viewModel.reset() }, modifier = Modifier.align(Alignment.Start)) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
        }

        LocalizedText(
            text = "Проверка кода",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        // Shows the identifier that the InputCode step carries, which is the value passed to
        // requestCode.
        LocalizedText(
            text = "Мы отправили код в Telegram для\n${step.identifier}",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(bottom = 24.dp)
        )
        LocalizedText(
            text = "Код действует 10 минут",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(bottom = 12.dp)
        )

        // Only digits are kept, with at most six, so pasting "12 34-56" becomes "123456". isDigit
        // also accepts non-ASCII digits.
        OutlinedTextField(
            value = input,
            onValueChange = { newValue ->
                // Keep only digits, at most 6 of them
                input = newValue
                    .filter { char -> char.isDigit() }
                    .take(6)
            },
            modifier = Modifier.fillMaxWidth(),
            textStyle = LocalTextStyle.current.copy(textAlign = TextAlign.Center),
            label = { LocalizedText(text = "Код") },
            placeholder = { LocalizedText(text = "000000") },
            leadingIcon = { Icon(Icons.Filled.Lock, contentDescription = null) },
            isError = state is LoginResultState.Error,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true
        )

        ErrorText(state)

        Spacer(Modifier.height(24.dp))

        // Enabled only at exactly six characters and when not Loading, so verifyCode always gets a
        // full-length code.
        Button(
            onClick = { viewModel.verifyCode(input) },
            modifier = Modifier.fillMaxWidth(),
            enabled = input.length == 6 && state !is LoginResultState.Loading,
            contentPadding = PaddingValues(16.dp)
        ) {
            if (state is LoginResultState.Loading) {
                TaiLoadingIndicator(Modifier.size(22.dp), color = MaterialTheme.colorScheme.onPrimary)
            } else {
                LocalizedText(
                    text = "Войти",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // Resending clears the typed code first, then asks the view model for a new code for the
        // same identifier. It is disabled while a request is Loading.
        TextButton(
            onClick = {
                input = ""
                viewModel.requestCode(step.identifier)
            },
            modifier = Modifier.padding(top = 8.dp),
            enabled = state !is LoginResultState.Loading
        ) {
            LocalizedText(text = "Отправить код повторно")
        }
    }
}

@Composable
private fun ErrorText(state: LoginResultState) {
    // Renders nothing for any state other than Error. In that case the view model's message is
    // shown under the field, in both steps.
    if (state is LoginResultState.Error) {
        LocalizedText(
            text = state.message,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
}
