package via.smvvm.payload;

/**
 * A state payload that may carry an alert dialog for the view to show.
 */
public interface IPayloadWithAlertDialog {

    AlertDialogPayload getAlertDialogPayload();

    void setAlertDialogPayload(AlertDialogPayload alertDialogPayload);
}
