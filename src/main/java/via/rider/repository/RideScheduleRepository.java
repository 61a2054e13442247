package via.rider.repository;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;
import via.rider.components.timepicker.timeslots.RideSchedule;

/**
 * The time the rider chose for the ride being booked; gone once the booking ends.
 */
public class RideScheduleRepository {
    private static final RideScheduleRepository INSTANCE = new RideScheduleRepository();

    private volatile RideSchedule rideSchedule;
    private final MutableStateFlow<RideSchedule> updates = StateFlowKt.MutableStateFlow(null);

    public static RideScheduleRepository getInstance() {
        return INSTANCE;
    }

    public RideSchedule getRideSchedule() {
        return rideSchedule;
    }

    public boolean hasRideSchedule() {
        return rideSchedule != null;
    }

    public void save(RideSchedule rideSchedule) {
        this.rideSchedule = rideSchedule;
        updates.setValue(rideSchedule);
    }

    public void clear() {
        rideSchedule = null;
        updates.setValue(null);
    }

    /**
     * The chosen schedule as it changes; null while none is chosen.
     */
    public StateFlow<RideSchedule> getUpdates() {
        return updates;
    }
}
