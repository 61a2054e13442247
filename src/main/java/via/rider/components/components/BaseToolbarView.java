/*
 * Drives the profile-and-payment component of a toolbar whose concrete subclass supplies it
 * through getProfilePaymentView. refreshPaymentMethods works out the current persona and a label
 * for it. That label is a corporate persona's card name or a default corporate name, or the
 * persona type's text otherwise. It then either runs the component's profile-change animation and
 * applies visibility from its completion callback, or applies visibility at once through
 * showPaymentMethods. The remaining public methods forward listeners, visibility and enabled flags
 * to the same component.
 */
package via.rider.components.components;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.ridewithvia.lou.saintlouis.R;

import via.rider.components.ToolbarProfilePaymentView;
import via.rider.frontend.entity.payment.PaymentMethodDetails;
import via.rider.frontend.entity.person.PersonaInfo;
import via.rider.frontend.entity.person.PersonaType;
import via.rider.infra.logging.ViaLogger;
import via.rider.util.ProfileUtils;
import via.smvvm.BaseBindingView;
import via.smvvm.BaseViewModel;

public abstract class BaseToolbarView<Binding extends ViewDataBinding, CustomViewModel extends BaseViewModel> extends BaseBindingView<Binding, CustomViewModel>
{
    private static final ViaLogger logger = ViaLogger.getLogger(BaseToolbarView.class);

    public BaseToolbarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Target of the completion callback that refreshPaymentMethods hands to animateProfileChange;
     * it forwards its arguments unchanged, so the animated and immediate paths end in the same
     * visibility logic.
     */
    private void showPaymentMethodsDeferred(boolean hideView,
        boolean canCollapsePaymentView, boolean isAnimationRequired,
        boolean showPaymentView, boolean isPersonaBusiness, String paymentDetails)
    {
        showPaymentMethods(hideView, canCollapsePaymentView, isAnimationRequired,
            showPaymentView, isPersonaBusiness, paymentDetails);
    }

    private void showPaymentMethods(boolean hideView,
        boolean canCollapsePaymentView, boolean isAnimationRequired,
        boolean showPaymentView, boolean isPersonaBusiness, String paymentDetails)
    {
        boolean wasFirstTimeShown = getProfilePaymentView().wasFirstTimeShown();
        logger.debug("RIDER_PROFILE, showPaymentMethods, wasFirstTimeShown = " + wasFirstTimeShown);

        // Three outcomes: hideView wins and removes the component. A shown, non-business component
        // that has not been shown before, or that asks for animation, is opened collapsed or
        // expanded per canCollapsePaymentView. Anything else only gets its visibility set and,
        // with personas enabled, its profile details. For example, a business persona with
        // hideView false always lands in the last branch.
        if (hideView)
            getProfilePaymentView().setVisibility(View.GONE);
        else if (showPaymentView && (!wasFirstTimeShown || isAnimationRequired) && !isPersonaBusiness)
            if (canCollapsePaymentView)
                getProfilePaymentView().showCollapsed();
            else
                getProfilePaymentView().showExpanded();
        else
        {
            getProfilePaymentView().setVisibility(showPaymentView ? View.VISIBLE : View.GONE);
            if (ProfileUtils.arePersonasEnabled())
            {
                // A collapsible component is left in its current state here; only a
                // non-collapsible one is forced open before the details are written.
                if (!canCollapsePaymentView)
                    getProfilePaymentView().showExpanded();
                getProfilePaymentView().showProfileDetails(isPersonaBusiness, paymentDetails);
            }
        }
    }

    /**
     * Every method in this class dereferences this result, so subclasses must return a non-null
     * view before any of them is called.
     */
    public abstract ToolbarProfilePaymentView getProfilePaymentView();

    /**
     * hideView, canCollapsePaymentView and isAnimationRequired pass straight through to
     * showPaymentMethods; shouldShowPaymentView only decides whether the animated path runs.
     */
    public void refreshPaymentMethods(boolean isRideFlow, boolean hideView,
        boolean canCollapsePaymentView, boolean isAnimationRequired, boolean shouldShowPaymentView)
    {
        // Visibility applied later comes from this computed value, not from the
        // shouldShowPaymentView argument.
        boolean shouldShowPaymentViewSubj = ProfileUtils.shouldShowPaymentView(getContext(),
            getProfilePaymentView(), isRideFlow, true);

        PersonaInfo info = ProfileUtils.getCurrentPersona();
        boolean isPersonaBusiness = false;
        String paymentDetails = null;
        // With no current persona, paymentDetails stays null, which sends the call down the
        // immediate path below.
        if (info != null)
        {
            isPersonaBusiness = info.getPersonaType() == PersonaType.CORPORATE_BUSINESS;
            if (isPersonaBusiness)
            {
                final PaymentMethodDetails paymentMethodDetailsSubj = ProfileUtils.getPaymentMethodDetails(
                    info.getDefaultPaymentMethodId());
                String providerNumber = null;
                if (paymentMethodDetailsSubj != null)
                    if (paymentMethodDetailsSubj.getViewableCardDetails() != null)
                        providerNumber = paymentMethodDetailsSubj.getViewableCardDetails().getCCName();

                // Example: a corporate persona whose card details are missing or have an empty
                // name shows the default_corporate_profile_name string; one with a card name shows
                // that name.
                paymentDetails = TextUtils.isEmpty(providerNumber) ?
                    getResources().getString(R.string.default_corporate_profile_name) : providerNumber;
            }
            else
                paymentDetails = getResources().getString(info.getPersonaType().getTextId());
        }

        logger.debug("RIDER_PROFILE, showPaymentMethods: isRideFlow = " + isRideFlow
            + ", hideView = " + hideView
            + ", canCollapsePaymentView = " + canCollapsePaymentView
            + ", isAnimationRequired = " + isAnimationRequired);

        if (getProfilePaymentView() instanceof ToolbarProfilePaymentView)
        {
            // Business personas are never allowed to collapse, whatever the caller passes.
            getProfilePaymentView().setCanCollapsePaymentComponentIfExpanded(
                canCollapsePaymentView && !isPersonaBusiness);

            if (!TextUtils.isEmpty(paymentDetails) && shouldShowPaymentView)
            {
                BaseToolbarView<Binding, CustomViewModel> self = this;
                // Copies are needed because the lambda may capture only effectively final locals,
                // and the originals are reassigned above.
                boolean isPersonaBusinessF = isPersonaBusiness;
                String paymentDetailsF = paymentDetails;
                getProfilePaymentView().animateProfileChange(isPersonaBusiness,
                    paymentDetails, () -> self.showPaymentMethodsDeferred(hideView,
                        canCollapsePaymentView, isAnimationRequired, shouldShowPaymentViewSubj,
                        isPersonaBusinessF, paymentDetailsF));
            }
            else showPaymentMethods(hideView, canCollapsePaymentView,
                isAnimationRequired, shouldShowPaymentViewSubj, isPersonaBusiness, paymentDetails);
        }
    }

    public void setPaymentMethodClickListener(View.OnClickListener onClickListener)
    {
        getProfilePaymentView().setPaymentMethodClickListener(onClickListener);
    }

    public void setProfilePaymentViewVisibility(int visibility)
    {
        getProfilePaymentView().setVisibility(visibility);
    }

    public void setProfileSelectionClickListener(View.OnClickListener onClickListener)
    {
        getProfilePaymentView().setProfileSelectionClickListener(onClickListener);
    }

    /**
     * Disabling also stops profile switching, card selection and profile selection, not just
     * clicks on the component itself.
     */
    public void setViewEnabled(boolean isEnabled)
    {
        getProfilePaymentView().setEnabled(isEnabled);
        getProfilePaymentView().setClickable(isEnabled);
        getProfilePaymentView().setProfilesSwitchable(isEnabled);
        getProfilePaymentView().setCreditCardsEnabled(isEnabled);
        getProfilePaymentView().setProfilesEnabled(isEnabled);
    }

}
