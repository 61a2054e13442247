/*
 * FrontendErrors.create builds this APIError subtype when the server's code is
 * "CouldNotGetRiderCurrentRideRouteError", keeping all four values as given.
 */
package via.rider.frontend.error;

import via.rider.infra.entity.announcement.Announcement;
import via.rider.infra.frontend.error.APIError;

public class CouldNotGetRiderCurrentRideRouteError extends APIError {
    public CouldNotGetRiderCurrentRideRouteError(String code, String message, String frontendError, Announcement announcement) {
        super(code, message, frontendError, announcement);
    }
}
