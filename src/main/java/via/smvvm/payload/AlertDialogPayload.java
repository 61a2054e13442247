/*
 * Carries the texts and cancel flag of an alert dialog that a state asks its view to show. Values
 * are gathered on the mutable Builder and copied once into final fields by build(), so later
 * builder calls do not reach a payload already built. The message may be given as a string, as a
 * resource id, or as both; each is kept as given, and the payload does not choose between them.
 */
package via.smvvm.payload;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

/**
 * An alert dialog a state asks its view to show. Texts are given either as strings or as string
 * resources (0 when unset).
 */
public class AlertDialogPayload {

    private final String message;
    @StringRes
    private final int messageResId;
    @StringRes
    private final int positiveButtonResId;
    @StringRes
    private final int negativeButtonResId;
    private final boolean cancelable;

    private AlertDialogPayload(Builder builder) {
        message = builder.message;
        messageResId = builder.messageResId;
        positiveButtonResId = builder.positiveButtonResId;
        negativeButtonResId = builder.negativeButtonResId;
        cancelable = builder.cancelable;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    public int getMessageResId() {
        return messageResId;
    }

    public int getPositiveButtonResId() {
        return positiveButtonResId;
    }

    public int getNegativeButtonResId() {
        return negativeButtonResId;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public static class Builder {

        private String message;
        /**
         * Stays 0 until set, which readers take to mean no resource.
         */
        private int messageResId;
        private int positiveButtonResId;
        private int negativeButtonResId;
        /**
         * Dialogs are cancelable unless setCancelable(false) is called.
         */
        private boolean cancelable = true;

        public Builder setMessage(@Nullable String message) {
            this.message = message;
            return this;
        }

        /**
         * An int argument picks this overload and leaves any String message in place, so both can
         * end up set.
         */
        public Builder setMessage(@StringRes int messageResId) {
            this.messageResId = messageResId;
            return this;
        }

        public Builder setPositiveButton(@StringRes int positiveButtonResId) {
            this.positiveButtonResId = positiveButtonResId;
            return this;
        }

        public Builder setNegativeButton(@StringRes int negativeButtonResId) {
            this.negativeButtonResId = negativeButtonResId;
            return this;
        }

        /**
         * Writes the same field as setPositiveButton, so the later call of the two wins.
         */
        public Builder setPositiveButtonText(@StringRes int positiveButtonResId) {
            return setPositiveButton(positiveButtonResId);
        }

        public Builder setNegativeButtonText(@StringRes int negativeButtonResId) {
            return setNegativeButton(negativeButtonResId);
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Each call makes a new payload from the builder's current values.
         */
        public AlertDialogPayload build() {
            return new AlertDialogPayload(this);
        }
    }
}
