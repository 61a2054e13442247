/*
 * Keeps, per timeslot method, the last timeslots response and the method the rider picked, and
 * answers whether schedule or immediate booking is on offer. Callers fill the map returned by
 * getResponseMap directly. setSupportedTimeslotMethods prunes that map to the current method list.
 * The two booking-type checks read the chosen method's entry first and otherwise scan every stored
 * response.
 */
package via.rider.repository;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import via.rider.frontend.response.PrescheduledTimeslotsResponse;

/**
 * The timeslots of the current booking: each offered method's response and the method chosen.
 */
public class PreschedulingTimeslotsRepository {
    private static final String SCHEDULE_BOOKING_TYPE = "schedule";
    private static final String IMMEDIATE_BOOKING_TYPE = "immediate";

    /**
     * Keyed by timeslot method name. The map itself is handed out, so callers add entries and this
     * class only removes them.
     */
    private final Map<String, PrescheduledTimeslotsResponse> responseMap = new HashMap<>();
    private String selectedTimeslotMethod;

    public Map<String, PrescheduledTimeslotsResponse> getResponseMap() {
        return responseMap;
    }

    /**
     * Responses of methods no longer offered are dropped.
     */
    public void setSupportedTimeslotMethods(List<String> methods) {
        // retainAll on the key set removes the matching entries from the map itself, and the
        // HashSet copy makes each contains check constant time. E.g. stored {a, b, c} with methods
        // [b, d] leaves only b, and d has no entry until a caller adds one.
        responseMap.keySet().retainAll(new HashSet<>(methods));
    }

    public String getSelectedTimeslotMethod() {
        return selectedTimeslotMethod;
    }

    public void setSelectedTimeslotMethod(String selectedTimeslotMethod) {
        this.selectedTimeslotMethod = selectedTimeslotMethod;
    }

    public boolean containsScheduleBookingType() {
        return containsBookingType(SCHEDULE_BOOKING_TYPE);
    }

    public boolean containsImmediateBookingType() {
        return containsBookingType(IMMEDIATE_BOOKING_TYPE);
    }

    /**
     * Looks in the chosen method's response, or in any response while none is chosen.
     */
    private boolean containsBookingType(String bookingType) {
        // A chosen method with no stored response also gives null here, so the search below then
        // covers every response, just as when nothing is chosen.
        PrescheduledTimeslotsResponse selected = selectedTimeslotMethod == null ? null : responseMap.get(selectedTimeslotMethod);
        if (selected != null) {
            return hasBookingType(selected, bookingType);
        }
        // One response offering the type is enough. An empty map gives false.
        for (PrescheduledTimeslotsResponse response : responseMap.values()) {
            if (hasBookingType(response, bookingType)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasBookingType(PrescheduledTimeslotsResponse response, String bookingType) {
        // A response without a booking-type list counts as not offering the type.
        return response.getBookingTypes() != null && response.getBookingTypes().contains(bookingType);
    }
}
