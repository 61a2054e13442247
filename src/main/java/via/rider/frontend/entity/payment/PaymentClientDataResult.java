package via.rider.frontend.entity.payment;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * The payment provider's client data for one payment: the keys the app's provider SDK needs, the
 * amount to confirm, the nonce for a payment that needs no further step and, for a payment that
 * needs a redirect (PayPal, 3DS), the provider's action as raw JSON.
 */
public class PaymentClientDataResult implements Serializable {
    @JsonProperty("client_token")
    private String clientToken;
    @JsonProperty("client_encryption_key")
    private String clientEncryptionKey;
    @JsonProperty("amount")
    private BigDecimal amount;
    @JsonProperty("nonce")
    private String nonce;
    @JsonProperty("payment_action")
    private JsonNode paymentAction;

    public PaymentClientDataResult() {
    }

    public PaymentClientDataResult(String clientToken, String clientEncryptionKey, BigDecimal amount, String nonce, JsonNode paymentAction) {
        this.clientToken = clientToken;
        this.clientEncryptionKey = clientEncryptionKey;
        this.amount = amount;
        this.nonce = nonce;
        this.paymentAction = paymentAction;
    }

    @Nullable
    public String getClientToken() {
        return clientToken;
    }

    public String getClientEncryptionKey() {
        return clientEncryptionKey;
    }

    public BigDecimal getAmount() {
        return amount != null ? amount : BigDecimal.ZERO;
    }

    public String getNonce() {
        return nonce;
    }

    @Nullable
    public JsonNode getPaymentAction() {
        return paymentAction;
    }
}
