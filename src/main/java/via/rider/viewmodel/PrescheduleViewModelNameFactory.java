/*
 * Supplies the preschedule view model's class name as a Dagger String factory, with Preconditions
 * rejecting a null value.
 */
package via.rider.viewmodel;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class PrescheduleViewModelNameFactory implements Factory<String> {

    public static String resolveName() {
        return Preconditions.checkNotNullFromProvides(PrescheduleViewModelNames.getPrescheduleViewModelName());
    }

    @Override
    public String get() {
        return resolveName();
    }
}
