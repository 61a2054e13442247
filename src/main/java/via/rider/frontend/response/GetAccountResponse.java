/*
 * Reads the signed-in rider's account from JSON and can write it back under the same keys. Jackson
 * builds it through the @JsonCreator constructor, matching each key to a parameter, and every
 * getter names that same key, so a written object reads back into the same fields. The nested
 * AcceptedAgreements and ProposalOptionsAgreements classes carry the accepted agreements grouped
 * per proposal option, and like the outer class they implement Serializable.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import via.rider.frontend.entity.payment.PaymentMethodDetails;
import via.rider.frontend.entity.person.PersonaInfo;
import via.rider.frontend.entity.purchase.BuySubscriptionInfo;
import via.rider.frontend.entity.purchase.SubscriptionPurchaseOption;
import via.rider.frontend.entity.rider.RiderAccount;
import via.rider.frontend.entity.rider.RiderAgreement;
import via.rider.frontend.entity.rider.WavInfo;
import via.rider.infra.frontend.response.BaseResponse;

import java.io.Serializable;
import java.util.List;

/**
 * The signed-in rider's account: profile, balance, profiles (personas), payment methods and what the rider can buy.
 */
public class GetAccountResponse extends BaseResponse implements Serializable {
    /**
     * Fields are final and set only by the constructor, so none is reassigned after Jackson
     * creates the object. The lists, though, are held as received, and each getter returns that
     * same list.
     */
    private final RiderAccount riderAccount;
    private final WavInfo wavInfo;
    private final AcceptedAgreements acceptedAgreements;
    /**
     * personas and activePersonaId arrive as separate keys, and nothing here checks that the id
     * names one of the listed personas.
     */
    private final List<PersonaInfo> personas;
    /**
     * A boxed Long, so an absent id stays null rather than becoming 0.
     */
    private final Long activePersonaId;
    private final List<PaymentMethodDetails> paymentMethods;
    private final BuySubscriptionInfo buySubscriptionInfo;
    /**
     * Both purchase-option lists share one element type and differ only by their JSON key.
     */
    private final List<SubscriptionPurchaseOption> subscriptionPurchaseOptions;
    private final List<SubscriptionPurchaseOption> creditPurchaseOptions;

    /**
     * With Jackson's default settings, a key missing from the JSON arrives here as null, lists
     * included. Nothing here replaces null with an empty list, so any getter can return null.
     */
    @JsonCreator
    public GetAccountResponse(@JsonProperty("rider_account") RiderAccount riderAccount,
                              @JsonProperty("wav_info") WavInfo wavInfo,
                              @JsonProperty("accepted_agreements") AcceptedAgreements acceptedAgreements,
                              @JsonProperty("personas") List<PersonaInfo> personas,
                              @JsonProperty("active_persona_id") Long activePersonaId,
                              @JsonProperty("payment_methods") List<PaymentMethodDetails> paymentMethods,
                              @JsonProperty("buy_subscription_info") BuySubscriptionInfo buySubscriptionInfo,
                              @JsonProperty("subscription_purchase_options") List<SubscriptionPurchaseOption> subscriptionPurchaseOptions,
                              @JsonProperty("credit_purchase_options") List<SubscriptionPurchaseOption> creditPurchaseOptions) {
        this.riderAccount = riderAccount;
        this.wavInfo = wavInfo;
        this.acceptedAgreements = acceptedAgreements;
        this.personas = personas;
        this.activePersonaId = activePersonaId;
        this.paymentMethods = paymentMethods;
        this.buySubscriptionInfo = buySubscriptionInfo;
        this.subscriptionPurchaseOptions = subscriptionPurchaseOptions;
        this.creditPurchaseOptions = creditPurchaseOptions;
    }

    /**
     * The getter annotations keep writing on the same snake_case keys the constructor reads.
     * Without them, Jackson would name each property after its getter, for example riderAccount.
     */
    @JsonProperty("rider_account")
    public RiderAccount getRiderAccount() {
        return riderAccount;
    }

    @JsonProperty("wav_info")
    public WavInfo getWavInfo() {
        return wavInfo;
    }

    @JsonProperty("accepted_agreements")
    public AcceptedAgreements getAcceptedAgreements() {
        return acceptedAgreements;
    }

    @JsonProperty("personas")
    public List<PersonaInfo> getPersonas() {
        return personas;
    }

    @JsonProperty("active_persona_id")
    public Long getActivePersonaId() {
        return activePersonaId;
    }

    @JsonProperty("payment_methods")
    public List<PaymentMethodDetails> getPaymentMethods() {
        return paymentMethods;
    }

    @JsonProperty("buy_subscription_info")
    public BuySubscriptionInfo getBuySubscriptionInfo() {
        return buySubscriptionInfo;
    }

    @JsonProperty("subscription_purchase_options")
    public List<SubscriptionPurchaseOption> getSubscriptionPurchaseOptions() {
        return subscriptionPurchaseOptions;
    }

    @JsonProperty("credit_purchase_options")
    public List<SubscriptionPurchaseOption> getCreditPurchaseOptions() {
        return creditPurchaseOptions;
    }

    /**
     * Wraps the proposal_options_agreements list one level down, matching the nesting of the JSON.
     * It is Serializable because the outer class holds it in a field, and Java serialization then
     * also needs each element type in its list to be Serializable.
     */
    public static class AcceptedAgreements implements Serializable {
        private final List<ProposalOptionsAgreements> proposalOptionsAgreements;

        @JsonCreator
        public AcceptedAgreements(@JsonProperty("proposal_options_agreements") List<ProposalOptionsAgreements> proposalOptionsAgreements) {
            this.proposalOptionsAgreements = proposalOptionsAgreements;
        }

        @JsonProperty("proposal_options_agreements")
        public List<ProposalOptionsAgreements> getProposalOptionsAgreements() {
            return proposalOptionsAgreements;
        }
    }

    /**
     * The agreements the rider accepted for one proposal option (a third-party provider's offer).
     */
    public static class ProposalOptionsAgreements implements Serializable {
        private final String proposalOptionsId;
        private final List<RiderAgreement> agreements;

        /**
         * Jackson builds this from proposal_options_id and agreements, and either one may be null
         * if its key is absent.
         */
        @JsonCreator
        public ProposalOptionsAgreements(@JsonProperty("proposal_options_id") String proposalOptionsId,
                                         @JsonProperty("agreements") List<RiderAgreement> agreements) {
            this.proposalOptionsId = proposalOptionsId;
            this.agreements = agreements;
        }

        @JsonProperty("proposal_options_id")
        public String getProposalOptionsId() {
            return proposalOptionsId;
        }

        @JsonProperty("agreements")
        public List<RiderAgreement> getAgreements() {
            return agreements;
        }
    }
}
