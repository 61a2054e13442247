package via.rider.repository;

import via.rider.components.timepicker.timeslots.RideSchedule;

/**
 * The time the rider chose for the ride being booked; gone once the booking ends.
 */
public class RideScheduleRepository {
    private static final RideScheduleRepository INSTANCE = new RideScheduleRepository();

    private volatile RideSchedule rideSchedule;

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
    }

    public void clear() {
        rideSchedule = null;
    }
}
