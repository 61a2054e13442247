/*
 * Shows a modal drawer that asks the rider to accept an external ride provider's terms before
 * booking. The header titles the drawer with the option's name and has a close icon. The body
 * shows an optional logo above a text block whose terms and privacy phrases open their URLs in an
 * external viewer. The footer's agree button passes the model to the view model, and its cancel
 * button calls the back callback. Footer and WithScope both resolve the view model with
 * viewModel(), so they share one instance under the same store owner. WithScope also starts the
 * view model's event collection and makes the drawer full screen.
 */
package via.rider.features.proposal_terms_and_conditions.ui

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvevan.design_system.AppTheme
import com.pelvevan.design_system.atom.CtaButtonTheme
import com.pelvevan.design_system.atom.PlexCtaButton
import com.pelvevan.design_system.atom.PlexHeader
import com.pelvevan.design_system.atom.PlexRoundBox
import com.pelvevan.design_system.atom.PlexTextAlign
import com.pelvevan.design_system.atom.plexIconFromUrl
import com.ridewithvia.lou.saintlouis.R
import via.rider.features.common.drawer.DrawerConfiguration
import via.rider.features.common.drawer.DrawerScreen
import via.rider.features.common.drawer.LocalDrawerConfiguration
import via.rider.features.proposal_terms_and_conditions.model.ProposalTermsAndConditionsModel
import via.rider.features.proposal_terms_and_conditions.viewmodel.TermsAndConditionsEvent
import via.rider.features.proposal_terms_and_conditions.viewmodel.TripBrokeringTermsAndConditionsViewModel

/**
 * Holds the proposal model that feeds the title, logo and link URLs, and the back callback used by
 * the close icon, the cancel button and system back.
 */
class ProposalTermsAndConditionsDrawerScreen(
    private val proposalTermsAndConditionsModel: ProposalTermsAndConditionsModel,
    val onTermsAndConditionsAccepted: () -> Unit,
    private val onBack: () -> Unit,
) : DrawerScreen.Modal() {
    /**
     * Uses the primary drawer background; the content and footer columns paint their own theme
     * colors on top of it.
     */
    override val background: Background = Background.PRIMARY
    /**
     * Rebuilt each time it is read; a null option title becomes an empty string in the formatted
     * title rather than failing.
     */
    override val header: @Composable () -> Unit
        get() = {
            PlexHeader(
                title = stringResource(
                    R.string.externalRideProviderTsAndCsScreenTitle,
                    proposalTermsAndConditionsModel.optionTitle.orEmpty()
                ),
                textAlign = PlexTextAlign.Start,
                headerIcon = {},
                headerContent = {
                    IconButton(onClick = onBack) {
                        // The close icon has no content description, so accessibility services
                        // rely on the button alone.
                        Icon(imageVector = Icons.Default.Close, contentDescription = null)
                    }
                }
            )
        }
    /**
     * Rounds only the top corners, so the sheet reads as rising from the bottom edge.
     */
    override val shape: RoundedCornerShape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)

    /**
     * Column wraps its content height, so the drawer sizes to the logo plus the terms box.
     */
    @Composable
    override fun Content() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .background(color = AppTheme.colors.contentBackground)
                .wrapContentHeight()
                .padding(horizontal = AppTheme.spacing.contentPadding),
        ) {
            // The logo is drawn only when logoUrl is non-null; the option title is passed as its
            // label text.
            proposalTermsAndConditionsModel.logoUrl?.let {
                plexIconFromUrl(
                    url = it.toUri(),
                    modifier = Modifier
                        .padding(top = AppTheme.spacing.sectionSpacing)
                        .height(40.dp),
                    labelText = proposalTermsAndConditionsModel.optionTitle,
                    contentScale = ContentScale.Fit,
                    alignment = Alignment.CenterStart
                )
            }
            // Vertical section spacing sits both above and below the box, separating it from the
            // logo and the footer.
            PlexRoundBox(modifier = Modifier.padding(vertical = AppTheme.spacing.sectionSpacing)) {
                termsAndConditionsText()
            }
        }
    }

    @Composable
    override fun Footer() {
        // The base footer is composed before the action buttons, so anything it draws appears
        // above them.
        super.Footer()

        // ===== Bottom actions =====
        val viewModel =
            viewModel<TripBrokeringTermsAndConditionsViewModel>()
        // Idle is the starting value, so the first frame, before any emission, shows an enabled
        // agree button.
        val uiState by viewModel.uiState.collectAsState(
            TermsAndConditionsEvent.Idle
        )

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .background(color = AppTheme.colors.footerBackground)
                .padding(horizontal = AppTheme.spacing.contentPadding)
                .padding(top = AppTheme.spacing.contentPadding)
        ) {

            // While the state is Accepting, the button is disabled and shows a spinner, so repeat
            // taps cannot start a second acceptance.
            PlexCtaButton(
                text = stringResource(R.string.externalRideProviderTsAndCsAgreeAndBookTitle),
                enabled = uiState !is TermsAndConditionsEvent.Accepting,
                loading = uiState is TermsAndConditionsEvent.Accepting,
                action = {
                    viewModel.onAcceptTermsAndConditions(
                        proposalTermsAndConditionsModel
                    )
                },
                theme = CtaButtonTheme.primary,
            )

            // Separates the primary and secondary buttons using the theme's button spacing.
            Spacer(modifier = Modifier.height(AppTheme.spacing.buttonSpacing))

            // Cancel uses the same onBack as the close icon and system back, so all three dismiss
            // the same way.
            PlexCtaButton(
                text = stringResource(R.string.cancel),
                theme = CtaButtonTheme.secondary,
                action = onBack
            )
        }
    }

    @Composable
    override fun WithScope(
        content: @Composable () -> Unit
    ) {
        // Intercepts system back for as long as this scope is composed and routes it to onBack.
        BackHandler(enabled = true, onBack)
        val viewModel =
            viewModel<TripBrokeringTermsAndConditionsViewModel>()
        // The root view is passed to the view model along with this screen, so its events can act
        // on the whole window.
        val rootView = LocalView.current.rootView
        // The Unit key starts collection once when the scope enters composition; the coroutine is
        // cancelled when the scope leaves.
        LaunchedEffect(Unit) {
            viewModel.collectWithScopeEvents(this@ProposalTermsAndConditionsDrawerScreen, rootView)
        }
        // Every drawer element composed inside content reads a full-screen configuration from this
        // local.
        CompositionLocalProvider(
            LocalDrawerConfiguration provides DrawerConfiguration(
                isFullScreen = true
            ),
        ) {
            content()
        }
    }

    @Composable
    private fun termsAndConditionsText() {
        // Rebuilt on each recomposition, so it follows changes in string resources or the model's
        // URLs.
        val text = buildTermsAndConditionsAnnotatedString()
        val context = LocalContext.current
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Passing the same value as start and end returns only the annotations whose range
            // covers the tapped character.
            ClickableText(
                text = text,
                modifier = Modifier.padding(AppTheme.spacing.contentPadding),
                style = AppTheme.typography.body,
                onClick = { offset ->
                    // Check for Terms & Conditions click
                    val url = text.getStringAnnotations(
                        tag = "T&C",
                        start = offset,
                        end = offset
                    ).firstOrNull()?.let {
                        // A tap on the T&C range yields agreementUrl; if that is null, the elvis
                        // falls through to the privacy lookup, which finds nothing at that offset,
                        // so no viewer opens.
                        proposalTermsAndConditionsModel.agreementUrl
                    }
                        // Check for Privacy Policy click
                        ?: text.getStringAnnotations(
                            tag = "PP",
                            start = offset,
                            end = offset
                        ).firstOrNull()?.let {
                            // Taps outside both tagged ranges leave url null, and nothing is
                            // launched.
                            proposalTermsAndConditionsModel.optionUrl
                        }
                    url?.let { context.startActivity(Intent(Intent.ACTION_VIEW, it.toUri())) }
                }
            )
        }
    }

    @Composable
    private fun buildTermsAndConditionsAnnotatedString(): AnnotatedString {
        return buildAnnotatedString {
            // Null, empty and whitespace-only agreement URLs all count as having no terms, which
            // selects the shorter template and skips the T&C link.
            val hasTerms = !proposalTermsAndConditionsModel.agreementUrl.isNullOrBlank()
            val termsText = stringResource(
                R.string.externalRideProviderTermsAndConditions
            )
            val privacyText = stringResource(
                R.string.externalRideProviderPrivacyPolicy
            )
            val providerName = proposalTermsAndConditionsModel.optionTitle.orEmpty()

            // The terms template takes five arguments (provider name, provider name, terms text,
            // privacy text, provider name); the other takes four, with the privacy text last.
            val fullText = if (hasTerms) {
                stringResource(
                    R.string.externalRideProviderTsAndCsContent,
                    providerName,
                    providerName,
                    termsText,
                    privacyText,
                    providerName
                )
            } else {
                stringResource(
                    R.string.externalRideProviderCsContent,
                    providerName,
                    providerName,
                    providerName,
                    privacyText
                )
            }

            // The text is appended in full first; links are then laid over it by locating the link
            // phrases inside it.
            append(fullText)

            if (hasTerms) {
                // Ranges come from the first occurrence of the phrase, for example "Read Terms
                // here" with "Terms" gives start 5 and end 10.
                addStringAnnotation(
                    tag = "T&C",
                    annotation = "termsAndConditions",
                    start = fullText.indexOf(termsText),
                    end = fullText.indexOf(termsText) + termsText.length
                )
                // The link color and underline cover exactly the same range as the T&C annotation.
                addStyle(
                    style = SpanStyle(
                        color = AppTheme.colors.link,
                        textDecoration = TextDecoration.Underline
                    ),
                    start = fullText.indexOf(termsText),
                    end = fullText.indexOf(termsText) + termsText.length
                )
            }

            // The privacy link is annotated and styled in both templates, whatever the value of
            // hasTerms.
            addStringAnnotation(
                tag = "PP",
                annotation = "privacyPolicy",
                start = fullText.indexOf(privacyText),
                end = fullText.indexOf(privacyText) + privacyText.length
            )
            addStyle(
                style = SpanStyle(
                    color = AppTheme.colors.link,
                    textDecoration = TextDecoration.Underline
                ),
                start = fullText.indexOf(privacyText),
                end = fullText.indexOf(privacyText) + privacyText.length
            )
        }
    }
}
