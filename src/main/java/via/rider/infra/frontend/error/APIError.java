package via.rider.infra.frontend.error;

import via.rider.infra.entity.announcement.Announcement;

/**
 * A failed request: the server's error (code, message, text to show and announcement) or the
 * failure that kept the request from getting an answer.
 */
public class APIError extends RuntimeException {
    private String code;
    private String frontendError;
    private Announcement announcement;
    private boolean finishedRetries;

    public APIError() {
        super();
    }

    public APIError(String message) {
        super(message);
    }

    public APIError(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public APIError(String code, String message, String frontendError, Announcement announcement) {
        super(message);
        this.code = code;
        this.frontendError = frontendError;
        this.announcement = announcement;
    }

    public String getCode() {
        return code;
    }

    /**
     * The server's text meant for the rider.
     */
    public String getFrontendError() {
        return frontendError;
    }

    public Announcement getAnnouncement() {
        return announcement;
    }

    /**
     * True when the request had a retry policy and gave up after its last retry.
     */
    public boolean isFinishedRetries() {
        return finishedRetries;
    }

    public void setFinishedRetries(boolean finishedRetries) {
        this.finishedRetries = finishedRetries;
    }
}
