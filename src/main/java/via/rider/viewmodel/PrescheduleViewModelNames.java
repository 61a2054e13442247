/*
 * Returns the fully qualified preschedule view model class name as text.
 */
package via.rider.viewmodel;

public final class PrescheduleViewModelNames {
    public static String getPrescheduleViewModelName() {
        return "via.rider.viewmodel.PrescheduleViewModel";
    }
}
