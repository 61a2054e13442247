/*
 * Concrete toolbar that binds the map toolbar layout to a ToolbarViewModel and keeps its
 * profile-and-payment component in step with LiveData. While attached to a window it observes the
 * activity's current payment method and the toolbar view model's payment-view and toolbar
 * visibility. Each change becomes a refreshPaymentMethods call or a progress-visibility update,
 * and the observers are removed on detach. bindViewModel applies the view model's persona-change
 * progress, switching lock and collapse state, and the bottom-sheet callbacks fade the in-ride
 * header and recolour the status bar. The remaining public setters style in-ride header views,
 * wire menu clicks and expose buttons to callers.
 */
package via.rider.components.components;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.ridewithvia.lou.saintlouis.R;

import java.util.Arrays;

import via.rider.activities.BaseViaRiderActivity;
import via.rider.analytics.enums.AccessFromScreenEnum;
import via.rider.components.ToolbarProfilePaymentView;
import via.rider.databinding.ToolbarLayoutBinding;
import via.rider.features.payment_methods.model.PaymentMethodUiModel;
import via.rider.features.payment_methods.viewmodel.CurrentPaymentMethodViewModel;
import via.rider.infra.logging.ViaLogger;
import via.rider.infra.utils.AccessibilityUtils;
import via.rider.infra.utils.ConnectivityUtils;
import via.rider.infra.utils.ObjectUtils;
import via.rider.interfaces.DimensionsProvider;
import via.rider.repository.repository.RepositoriesContainer;
import via.rider.statemachine.states.BaseRiderTripState;
import via.rider.statemachine.states.proposal.ProposalState;
import via.rider.statemachine.states.proposal.preschedule.RequestingAcceptPrescheduleProposalState;
import via.rider.statemachine.states.proposal.preschedule.RequestingImmediateAcceptPrescheduleProposalState;
import via.rider.statemachine.states.proposal.preschedule.RequestingProposalState;
import via.rider.statemachine.states.proposal.preschedule.RequestingTimeslotsMethodsState;
import via.rider.statemachine.states.proposal.preschedule.RequestingTimeslotsState;
import via.rider.statemachine.states.proposal.preschedule.RequestingValidatePrescheduledRideState;
import via.rider.util.ContextUtils;
import via.rider.util.DialogUtils;
import via.rider.util.FontUtils;
import via.rider.util.ProfileUtils;
import via.rider.viewmodel.ToolbarViewModel;

public class ToolbarViewNew extends BaseToolbarView<ToolbarLayoutBinding, ToolbarViewModel>
implements DimensionsProvider
{

    private static final ViaLogger logger2 =
        ViaLogger.getLogger(ToolbarViewNew.class);


    /**
     * Collapse state last passed to refreshPaymentMethods by setShouldPaymentCollapsed; it is null
     * until the first call, so that first call always refreshes.
     */
    private Boolean lastPaymentCollapsed;
    /**
     * Both view models are obtained in onAttachedToWindow and used in onDetachedFromWindow to
     * unregister observers, so detach relies on attach having run.
     */
    private CurrentPaymentMethodViewModel paymentMethodViewModel;
    private ToolbarViewModel toolbarViewModel;

    private final Observer<PaymentMethodUiModel> paymentMethodObserver = new Observer<PaymentMethodUiModel>()
    {
        @Override
        public void onChanged(PaymentMethodUiModel paymentMethodUiModel)
        {
            // Hides the component when the menu button is not visible, lets it collapse in
            // proposal state and never requests animation. It passes the consumed persona-change
            // flag as shouldShowPaymentView, so the animated profile change runs only when that
            // flag is set.
            refreshPaymentMethods(true, getViewModel().getMenuButtonVisibility() != View.VISIBLE
                , getViewModel().isProposalState(), false, getViewModel().consumePersonaChangeFlag()
            );
        }
    };

    private Observer<Integer> rideStateObserver = new Observer<Integer>()
    {
        @Override
        public void onChanged(Integer visibility)
        {
            // Same refresh as the payment-method observer, except hideView comes from the emitted
            // visibility instead of the menu button.
            refreshPaymentMethods(true, visibility != View.VISIBLE
                , getViewModel().isProposalState(), false, getViewModel().consumePersonaChangeFlag());
        }
    };

    private Observer<Integer> progressVisibilityObserver = visibility ->
    {
        setProgressVisibility(visibility);
    };


    public ToolbarViewNew(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private static Boolean isProfileSwitcherDisabled()
    {
        return RepositoriesContainer.getInstance()
            .getRiderConfigurationRepository().getAppConfigurationMap().shouldDisableProfileSwitcherOnProposalScreen();
    }


    /**
     * Ignores the state argument: the result comes only from the app configuration, with
     * Boolean.FALSE as the fallback supplied to ObjectUtils.resolveOrElse.
     */
    private static Boolean shouldDisableSwitcher(ProposalState state)
    {
        return ObjectUtils.resolveOrElse(() -> isProfileSwitcherDisabled(), Boolean.FALSE);
    }

    private void onPaymentMethodClicked(View view)
    {
        // Offline taps show the no-connection dialog and stop; getContext() must be an Activity
        // for the cast.
        if(!ConnectivityUtils.isConnected(getContext()))
        {
            DialogUtils.showNoConnectionDialog((Activity)getContext());
            return;
        }

        AccessFromScreenEnum paymentAccessScreen = getViewModel().getPaymentAccessScreen();
        // From the SetPickup screen a tap does nothing once connectivity has been checked.
        if (paymentAccessScreen != AccessFromScreenEnum.SetPickup)
        {
            ProfileUtils.openPaymentMethods((BaseViaRiderActivity) getContext(),
                paymentAccessScreen, false, null);
        }
    }

    private void onProfileSelectionClicked(View view)
    {
        getViewModel().onProfileSwitcherClicked();
    }



    /**
     * Both allow helpers return true for any state they receive; only shouldDisableSwitcher
     * consults configuration.
     */
    private static Boolean allowForProposal(RequestingProposalState state)
    {
        return true;
    }

    private static Boolean allowForTrip(BaseRiderTripState state)
    {
        return true;
    }

    // Profile switching is locked while a proposal is being requested or accepted,
    // and on the proposal screen when the configuration says so.
    private Boolean isSwitchingLocked()
    {
        return
            stateMachine.getValue()
                .resolveForState(RequestingProposalState.class, state -> allowForProposal(state),
                stateMachine.getValue().resolveForStates(Arrays.asList(new Class[]{RequestingAcceptPrescheduleProposalState.class,
                RequestingImmediateAcceptPrescheduleProposalState.class,
                RequestingValidatePrescheduledRideState.class, RequestingTimeslotsMethodsState.class,
                RequestingTimeslotsState.class}), (state) -> allowForTrip((BaseRiderTripState) state),
                stateMachine.getValue().resolveForState(ProposalState.class, state -> shouldDisableSwitcher(state), Boolean.FALSE)));
    }

    private void setWavButtonVisibility(int visibility)
    {
        ((ToolbarLayoutBinding) getBinding()).wavButton.setVisibility(visibility);
    }

    @ColorInt
    private int resolveColor(@ColorRes int colorId)
    {
        return ContextCompat.getColor(getContext(), colorId);
    }

    private void setProgressVisibility(Integer visibility)
    {
        ((ToolbarLayoutBinding) getBinding()).progressView.setVisibility(visibility);
    }

    @Override
    public void bindViewModel(ToolbarViewModel viewModel)
    {
        super.bindViewModel(viewModel);

        // Order of steps: the progress indicator comes first, then a persona-change refresh if the
        // view model's flag was set, then the enabled flags. The collapse refresh comes last,
        // running on the first bind and whenever proposal state differs from the last value.
        setPaymentProfileProgress(viewModel.isPersonaChangeSent());
        setShouldChangePersona(viewModel.consumePersonaChangeFlag());
        // Writes the same five flags as setViewEnabled, but directly on the binding's component.
        boolean isSwitchingEnabledSubj = !isSwitchingLocked();
        ((ToolbarLayoutBinding)getBinding()).profilePaymentView.setEnabled(isSwitchingEnabledSubj);
        ((ToolbarLayoutBinding)getBinding()).profilePaymentView.setClickable(isSwitchingEnabledSubj);
        ((ToolbarLayoutBinding)getBinding()).profilePaymentView.setProfilesSwitchable(isSwitchingEnabledSubj);
        ((ToolbarLayoutBinding)getBinding()).profilePaymentView.setCreditCardsEnabled(isSwitchingEnabledSubj);
        ((ToolbarLayoutBinding)getBinding()).profilePaymentView.setProfilesEnabled(isSwitchingEnabledSubj);
        setShouldPaymentCollapsed(viewModel.isProposalState());
    }

    @Override
    public void onSheetStateChanged(@NonNull View bottomSheet, int newState)
    {
        // A sheet state of 4 selects status_bar_color; every other state selects colorPrimary.
        setStatusBarColor(newState == 4 ?
            R.color.status_bar_color : R.color.colorPrimary);
    }

    @Override
    public void onSheetSlide(@NonNull View bottomSheet, float slideOffset)
    {
        ((ToolbarLayoutBinding) getBinding()).inRideView.setAlpha(slideOffset);
        // Alpha tracks the slide offset, and the view is GONE at offset 0 or below; for example,
        // 0.3 gives alpha 0.3 and VISIBLE. Visibility is only written when it changes.
        int newVisibility = slideOffset > 0f ? View.VISIBLE : View.GONE;
        if (((ToolbarLayoutBinding) getBinding()).inRideView.getVisibility() != newVisibility)
            ((ToolbarLayoutBinding) getBinding()).inRideView.setVisibility(newVisibility);
    }

    public ImageView getCancelProposalButton()
    {
        return ((ToolbarLayoutBinding) getBinding()).cancelProposalButton;
    }

    public ImageView getCloseAddressSuggestionsButton()
    {
        return ((ToolbarLayoutBinding) getBinding()).closeAddressSuggestionsButton;
    }

    public int getHeightForProposal()
    {
        // measure(0, 0) passes unspecified specs, so the component reports its natural height
        // rather than one constrained by the toolbar.
        getProfilePaymentView().measure(0, 0);
        int paymentProfileHeight =  getProfilePaymentView().getMeasuredHeight();
        // Payment height plus half the rest of the toolbar's own measured height; for example, a
        // 200 px toolbar and an 80 px component give 80 + 60 = 140. The toolbar must already have
        // been measured for the result to be meaningful.
        int heightForProposal = paymentProfileHeight + (getMeasuredHeight()
                - paymentProfileHeight) / (2);

        return heightForProposal;
    }

    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.layout_map_toolbar;
    }

    @Override
    public ToolbarProfilePaymentView getProfilePaymentView()
    {
        return getBinding().profilePaymentView;
    }

    /**
     * Clicks on the payment and profile areas go to the private handlers, which check connectivity
     * or delegate to the view model.
     */
    @Override
    protected void bindListeners()
    {
        super.bindListeners();

        ((ToolbarLayoutBinding) getBinding()).profilePaymentView.setPaymentMethodClickListener(view -> onPaymentMethodClicked(view));
        ((ToolbarLayoutBinding) getBinding()).profilePaymentView.setProfileSelectionClickListener(view -> onProfileSelectionClicked(view));

        AccessibilityUtils.changeTalkBackActionClickAndClassNameToButton(getContext().getString(R.string.talkback_expand),
                ((ToolbarLayoutBinding) getBinding()).expandButton);
    }

    @Override
    protected void observeViewModel(MutableLiveData<ToolbarViewModel> viewModelSubj)
    {
        // Hands the LiveData itself to the binding, so layout expressions read the view model
        // through it.
        getBinding().setViewModel(viewModelSubj);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // All three observers use the activity as lifecycle owner, and the ToolbarViewModel comes
        // from an activity-scoped ViewModelProvider, so this view shares state with anything else
        // in the activity using the same model.
        FragmentActivity activity = ContextUtils.getFragmentActivity(this);

        paymentMethodViewModel = CurrentPaymentMethodViewModel.getInstance(activity);
        paymentMethodViewModel.getCurrentPaymentMethod().observe(activity, paymentMethodObserver);

        toolbarViewModel = new ViewModelProvider(activity).get(ToolbarViewModel.class);
        toolbarViewModel.getPaymentViewVisibility().observe(activity, rideStateObserver);
        toolbarViewModel.getToolbarVisibility().observe(activity, progressVisibilityObserver);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Removal is explicit because the activity owner outlives this view; without it, a
        // detached toolbar would keep receiving updates and refreshing its views.
        paymentMethodViewModel.getCurrentPaymentMethod().removeObserver(paymentMethodObserver);
        toolbarViewModel.getPaymentViewVisibility().removeObserver(rideStateObserver);
        toolbarViewModel.getToolbarVisibility().removeObserver(progressVisibilityObserver);
        super.onDetachedFromWindow();
    }

    public void setInRideDoIconVisibility(int visibility)
    {
        ((ToolbarLayoutBinding) getBinding()).inRideDoIcon.setVisibility(visibility);
    }

    public void setInRideHeaderText(@NonNull String text)
    {
        ((ToolbarLayoutBinding) getBinding()).inRideHeaderText.setText(text);
    }

    public void setInRideHeaderTextColor(@ColorRes int colorId)
    {
        ((ToolbarLayoutBinding) getBinding()).inRideHeaderText.setTextColor(resolveColor(colorId));
    }

    public void setInRideHeaderTextFont(@StringRes int textFont)
    {
        ((ToolbarLayoutBinding) getBinding()).inRideHeaderText.setTypeface(FontUtils.getTypeface(getContext(),
            getResources().getString(textFont)));
    }

    public void setInRideMenuIconColor(@ColorRes int colorId)
    {
        ImageViewCompat.setImageTintList(((ToolbarLayoutBinding) getBinding()).menuIcon, ColorStateList.valueOf(resolveColor(colorId)));
    }

    public void setInRideSubHeaderText(@NonNull String text)
    {
        ((ToolbarLayoutBinding) getBinding()).inRideSubHeaderText.setText(text);
    }

    public void setInRideSubHeaderTextColor(@ColorRes int colorId)
    {
        ((ToolbarLayoutBinding) getBinding()).inRideSubHeaderText.setTextColor(resolveColor(colorId));
    }

    public void setInRideSubHeaderTextFont(@StringRes int textFont)
    {
        ((ToolbarLayoutBinding) getBinding()).inRideSubHeaderText.setTypeface(FontUtils.getTypeface(getContext(), getResources().getString(textFont)));
    }

    public void setInRideViewBackgroundColor(@ColorRes int colorId)
    {
        ((ToolbarLayoutBinding) getBinding()).inRideView.setBackgroundColor(resolveColor(colorId));
    }

    public void setOpenMenuClickListener(View.OnClickListener onClickListener)
    {
        ((ToolbarLayoutBinding) getBinding()).menuIcon.setOnClickListener(onClickListener);
    }

    public void setPaymentProfileProgress(boolean profilePaymentProgress)
    {
        // Shows or hides progress only when the requested state differs from the component's
        // current one, so repeated calls with the same value do nothing.
        boolean isShowingProgress = getProfilePaymentView().isProgressShown();

        if(profilePaymentProgress != isShowingProgress)
        {
            if(profilePaymentProgress)
            {
                getProfilePaymentView().showProgress();
            }
            else
            {
                getProfilePaymentView().hideProgress();
            }

        }
    }

    public void setShouldChangePersona(boolean shouldChangePersona)
    {
        // Only a true flag triggers work; the refresh requests animation and passes true as
        // shouldShowPaymentView, so a non-empty persona label goes through the animated profile
        // change.
        if (shouldChangePersona)
        {
            refreshPaymentMethods(true, getViewModel().getMenuButtonVisibility() != View.VISIBLE, getViewModel().isProposalState(), true, shouldChangePersona);
        }
    }

    public void setShouldPaymentCollapsed(boolean collapse)
    {
        // Example: calls with false, false, true refresh on the first and third calls only. The
        // refresh never hides, requests animation and passes false as shouldShowPaymentView, so it
        // takes the immediate path.
        if (lastPaymentCollapsed == null || lastPaymentCollapsed != collapse)
        {
            refreshPaymentMethods(true, false, collapse, true, false);
            lastPaymentCollapsed = collapse;
        }
    }

    public void setStatusBarColor(@ColorRes int colorRes)
    {
        // Requires an Activity context; the window is only written when the resolved colour
        // differs from the current one.
        Window win = ((Activity) getContext()).getWindow();
        final int statusBarColor = resolveColor(colorRes);
        if (win.getStatusBarColor() != statusBarColor)
            win.setStatusBarColor(statusBarColor);
    }

    public void setToolbarBadgeVisibility(int visibility)
    {
        ((ToolbarLayoutBinding) getBinding()).toolbarBadge.setVisibility(visibility);
    }

}
