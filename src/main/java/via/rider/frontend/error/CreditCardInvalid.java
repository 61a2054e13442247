/*
 * An APIError subtype that FrontendErrors.create builds for the code "CreditCardInvalid", passing
 * its four values straight through.
 */
package via.rider.frontend.error;

import via.rider.infra.entity.announcement.Announcement;
import via.rider.infra.frontend.error.APIError;

public class CreditCardInvalid extends APIError {
    public CreditCardInvalid(String code, String message, String frontendError, Announcement announcement) {
        super(code, message, frontendError, announcement);
    }
}
