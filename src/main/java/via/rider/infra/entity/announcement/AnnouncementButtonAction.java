package via.rider.infra.entity.announcement;

/**
 * What tapping an announcement button does; sent by the server under these names.
 */
public enum AnnouncementButtonAction {
    OK,
    DISMISS,
    BOOK_NOW,
    SCHEDULE_RIDE,
    OPEN_BILLING,
    OPEN_MAIL,
    OPEN_PROMO,
    OPEN_PURCHASE_CREDIT,
    OPEN_SUBSCRIPTION_FORM,
    RESEND_EMAIL
}
