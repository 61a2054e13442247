/*
 * Jackson fills the rider's name, contact, payment method and WAV flag through the annotated
 * private fields. The class exposes getters only, with one setter for the WAV flag, so the flag is
 * the only value callers can change after construction.
 */
package via.rider.frontend.entity.rider;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import via.rider.frontend.entity.payment.PaymentMethodType;

/**
 * The rider's profile. The app changes wavRequired when the rider toggles the wheelchair
 * accessible vehicle option.
 */
public class RiderProfile implements Serializable {
    @JsonProperty("name")
    private RiderName name;
    @JsonProperty("contact")
    private RiderContact contact;
    @JsonProperty("payment_method")
    private PaymentMethodType paymentMethod;
    @JsonProperty("is_wav_required")
    private boolean wavRequired;

    /**
     * Lets Jackson create an empty instance before it sets the fields, since the other constructor
     * has no creator annotation.
     */
    public RiderProfile() {
    }

    public RiderProfile(RiderName name, RiderContact contact, PaymentMethodType paymentMethod, boolean wavRequired) {
        this.name = name;
        this.contact = contact;
        this.paymentMethod = paymentMethod;
        this.wavRequired = wavRequired;
    }

    public RiderName getName() {
        return name;
    }

    public RiderContact getContact() {
        return contact;
    }

    @Nullable
    public PaymentMethodType getPaymentMethod() {
        return paymentMethod;
    }

    public boolean isWavRequired() {
        return wavRequired;
    }

    public void setWavRequired(boolean wavRequired) {
        this.wavRequired = wavRequired;
    }
}
