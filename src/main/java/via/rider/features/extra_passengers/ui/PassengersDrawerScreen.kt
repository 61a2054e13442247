/*
 * A modal drawer screen that lets the rider set how many passengers travel, then confirms the
 * choice and asks for proposals again. Content picks one of two layouts by isPlusOneType: a
 * wrapped ExtraPassengersView with a native Done button, or a Compose counter with a Compose Done
 * button. WithScope provides the drawer height through LocalDrawerConfiguration around the
 * content, and the plus-one layout reads it to decide when the passengers view should take the
 * remaining weight. Both Done buttons call setPassengers on the shared ExtraPassengersViewModel
 * with a callback that requests proposals again and then runs onButtonClick.
 */
package via.rider.features.extra_passengers.ui

import android.content.Context
import android.view.ViewGroup
import android.widget.Button
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvevan.design_system.ViaTheme
import com.pelvevan.design_system.atom.ButtonStyles
import com.pelvevan.design_system.atom.PlexCtaButton
import com.pelvevan.design_system.extension.conditional
import com.pelvevan.design_system.helpers.DpConverter
import com.ridewithvia.lou.saintlouis.R
import via.rider.components.passengers.ExtraPassengersView
import via.rider.components.passengers.ExtraPassengersViewModel
import via.rider.features.common.drawer.DrawerConfiguration
import via.rider.features.common.drawer.DrawerScreen
import via.rider.features.common.drawer.LocalDrawerConfiguration
import via.rider.viewmodel.ProposalViewModel

class PassengersDrawerScreen(
	private val isPlusOneType: Boolean,
	private val onBackPressed: (() -> Unit)? = null,
	private val onButtonClick: () -> Unit = {},
	private val isProposalsListState: Boolean = false
) : DrawerScreen.Modal() {
	// Converts the measured pixel height to dp and returns true once the content is less than 1 dp
	// short of allowedHeight, or taller. For example, with allowedHeight 640 a 639.5 dp column
	// gives 0.5 and true, while a 600 dp column gives 40 and false.
	private fun checkContentWithinHeight(
		context: Context,
		coordinates: LayoutCoordinates,
		allowedHeight: Float
	): Boolean {
		val heightDp = DpConverter.toDp(context, coordinates.size.height)
		return (allowedHeight - heightDp) < 1f
	}

	@Composable
	private fun PlusOneTypesDrawerContent(model: ExtraPassengersViewModel, onButtonClick: () -> Unit = {}) {
		// Read from the value WithScope provides, so in this layout it is 80% of the screen height
		// in dp.
		val renderedDrawerHeight = LocalDrawerConfiguration.current.height.value
		val proposalViewModel: ProposalViewModel = viewModel()
		// Written by the passengers view's enable-next observer and passed to the native Done
		// button on each recomposition.
		val doneButtonState = remember { mutableStateOf(false) }
		val shouldSetWeight = remember { mutableStateOf(false) }
		// Makes the switch to weighted layout one-shot: once set, shouldSetWeight is never
		// cleared, even if the content later shrinks.
		val isDrawerHeightAlreadySet = remember { mutableStateOf(false) }
		val localContext = LocalContext.current

		Column(
			// Once the content reaches the drawer height, let the passengers view take the remaining weight
			modifier = Modifier.onPlaced {
				val isContentWithinBackdropHeight = checkContentWithinHeight(
					localContext,
					it,
					renderedDrawerHeight
				)
				if (isContentWithinBackdropHeight && !isDrawerHeightAlreadySet.value) {
					shouldSetWeight.value = true
					isDrawerHeightAlreadySet.value = true
				}
			},
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.Start
		) {
			// The factory builds and wires the view once; update runs again on recomposition and
			// rebinds it to the model with no parent. weight(1f) is added only after
			// shouldSetWeight turns true, and remember(this) keeps one lambda per column scope.
			AndroidView(
				factory = {
					val extraPassengersView = ExtraPassengersView(it)
					extraPassengersView.setFromIdleState(true)
					extraPassengersView.onErrorDismissed = { onBackPressed?.invoke() }
					extraPassengersView.showTitleStep()
					extraPassengersView.setEnableNextButtonObserver { doneButtonState.value = it }
					extraPassengersView
				},
				modifier = Modifier
					.nestedScroll(rememberNestedScrollInteropConnection())
					.conditional(
						shouldSetWeight.value,
						remember(this) {
							{ weight(1f) }
						}
					),
				update = {
					it.bindToModel(parent = null, viewModel = model)
				}
			)
			SetPassengersAndroidButton(model, proposalViewModel, doneButtonState.value, onButtonClick)
		}
	}

	@Composable
	private fun SetPassengersAndroidButton(
		model: ExtraPassengersViewModel,
		proposalViewModel: ProposalViewModel,
		doneButtonState: Boolean,
		onButtonClick: () -> Unit
	) {
		AndroidView(
			factory = { context ->
				Button(context).apply {
					layoutParams = ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT
					)
					// This sets only the first enabled state; later changes reach the button
					// through the update block, which is remembered per doneButtonState value.
					isEnabled = doneButtonState
					setOnClickListener {
						// The count is read from the model at click time, not from Compose state.
						model.setPassengers(model.getPassengerCount(), {
							proposalViewModel.requestProposalsAgain()
							onButtonClick.invoke()
						}, isPlusOneType)
					}
					text = context.getString(R.string.done)
				}
			},
			modifier = Modifier
				.fillMaxWidth()
				.padding(
					start = ViaTheme.spacing.medium,
					end = ViaTheme.spacing.medium,
					bottom = ViaTheme.spacing.large
				),
			update = remember(doneButtonState) {
				{ button: Button ->
					button.isEnabled = doneButtonState
				}
			}
		)
	}

	@Composable
	private fun SetPassengersButton(
		model: ExtraPassengersViewModel,
		proposalViewModel: ProposalViewModel,
		passengerCount: MutableState<Int>,
		onButtonClick: () -> Unit
	) {
		PlexCtaButton(
			text = stringResource(id = R.string.done),
			fill = true,
			style = ButtonStyles.primary,
			modifier = Modifier
				.padding(
					top = ViaTheme.spacing.large
				),
			onClick = {
				model.setPassengers(
					passengerCount.value,
					{
						proposalViewModel.requestProposalsAgain()
						onButtonClick.invoke()
					},
					isPlusOneType
				)
			}
		)
	}

	@Composable
	private fun SimpleAddRemovePassengerDrawerContent(
		model: ExtraPassengersViewModel,
		onButtonClick: () -> Unit = {}
	) {
		// Seeded from the model only on first composition; PassengersCounter changes this state,
		// and the Done button submits its current value.
		val passengerCount = remember { mutableStateOf(model.getPassengerCount()) }
		val proposalViewModel: ProposalViewModel = viewModel()

		Column(
			modifier = Modifier.padding(
				horizontal = ViaTheme.spacing.large,
				vertical = ViaTheme.spacing.medium
			),
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.Start
		) {
			PassengersCounter(model, passengerCount)
			SetPassengersButton(model, proposalViewModel, passengerCount, onButtonClick)
		}
	}

	@Composable
	override fun Content() {
		val model: ExtraPassengersViewModel = viewModel()
		// Runs on every composition of Content, not once, so the model always reflects this
		// screen's proposals-list flag.
		model.setProposalsListState(isProposalsListState)
		if (isPlusOneType) {
			PlusOneTypesDrawerContent(model, onButtonClick)
		} else {
			SimpleAddRemovePassengerDrawerContent(model, onButtonClick)
		}
	}

	@Composable
	override fun WithScope(content: @Composable () -> Unit) {
		// Enabled only when a callback was given; otherwise back presses pass on to other
		// handlers.
		BackHandler(onBackPressed != null) {
			onBackPressed?.invoke()
		}
		val configuration = LocalConfiguration.current
		// For example, a screenHeightDp of 800 gives 640.dp for the plus-one layout; the simple
		// layout gets 0.dp, which it never reads.
		val renderedDrawerHeight = DrawerConfiguration(
			height = if (isPlusOneType) {
				(configuration.screenHeightDp * 0.80).toFloat().dp
			} else {
				0.dp
			}
		)
		CompositionLocalProvider(LocalDrawerConfiguration provides renderedDrawerHeight) {
			content()
		}
	}

	// The plus-one layout gets the primary background and square top corners, and the simple
	// layout gets the secondary background with 20 dp rounded top corners.
	override val background: Background =
		if (isPlusOneType) Background.PRIMARY else Background.SECONDARY

	override val shape: RoundedCornerShape =
		if (isPlusOneType) {
			RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp)
		} else {
			RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)
		}
}
