/*
 * Holds the ride's pickup and drop-off coordinates and addresses, manually selected polygons,
 * chosen suggestions, map markers and a few UI flags such as sheet state and keyboard.
 * IdleStatePayload keeps one of these as its core and forwards many accessors to it, so a single
 * instance can back several payload objects at once. snapshot yields a copy whose field values and
 * marker map no longer follow later edits made to this one.
 */
package via.rider.statemachine.payload;

import com.google.android.gms.maps.model.LatLng;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import via.rider.features.service_area.model.ServicePolygon;
import via.rider.frontend.entity.location.ViaLatLng;
import via.rider.repository.entities.AddressEntity;
import via.rider.model.MarkerType;
import via.rider.model.SerializableSuggestion;
import via.smvvm.payload.AlertDialogPayload;
import via.statemachine.StateInterface;

/**
 * Pickup, drop-off and map data shared by the idle and the proposal flows.
 */
public class CorePayload implements StateInterface, Cloneable {

    private ViaLatLng originLatLng;
    private ViaLatLng destinationLatLng;
    private ViaLatLng currentMapLocation;
    private AddressEntity originAddress;
    private AddressEntity destinationAddress;
    private ServicePolygon originManuallySelectedPolygon;
    private ServicePolygon destinationManuallySelectedPolygon;
    private SerializableSuggestion selectedOriginSuggestion;
    private SerializableSuggestion selectedDestinationSuggestion;
    /**
     * Starts at 4, the value isBottomSheetCollapsed checks, so a new payload reports a collapsed
     * sheet until setBottomSheetState changes it.
     */
    private int bottomSheetState = 4;
    private boolean keyboardOpen;
    /**
     * Defaults to 1; setPassengersCount stores any int without a range check.
     */
    private int passengersCount = 1;
    private boolean originManuallySelected;
    private boolean destinationManuallySelected;
    private boolean helpSupportActionsVisible;
    /**
     * A separate field from the alert dialog payload that IdleStatePayload keeps for itself.
     */
    private AlertDialogPayload alertDialogPayload;

    /**
     * Object.clone copies each field value, so the copy shares referenced objects such as
     * addresses and polygons; the marker map is then replaced by a new EnumMap with the same
     * entries, so markers set or removed later on either side stay apart.
     */
    @Override
    public Object snapshot() {
        try {
            CorePayload copy = (CorePayload) clone();
            copy.markers = new EnumMap<>(markers);
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot occur while the class implements Cloneable, so it is rethrown unchecked
            // instead of being declared.
            throw new AssertionError(e);
        }
    }

    public ViaLatLng getOriginLatLng() {
        return originLatLng;
    }

    public void setOriginLatLng(ViaLatLng originLatLng) {
        this.originLatLng = originLatLng;
    }

    public ViaLatLng getDestinationLatLng() {
        return destinationLatLng;
    }

    public void setDestinationLatLng(ViaLatLng destinationLatLng) {
        this.destinationLatLng = destinationLatLng;
    }

    public ViaLatLng getCurrentMapLocation() {
        return currentMapLocation;
    }

    public void setCurrentMapLocation(ViaLatLng currentMapLocation) {
        this.currentMapLocation = currentMapLocation;
    }

    public AddressEntity getOriginAddress() {
        return originAddress;
    }

    public void setOriginAddress(AddressEntity originAddress) {
        this.originAddress = originAddress;
    }

    public AddressEntity getDestinationAddress() {
        return destinationAddress;
    }

    public void setDestinationAddress(AddressEntity destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    public ServicePolygon getOriginManuallySelectedPolygon() {
        return originManuallySelectedPolygon;
    }

    public void setOriginManuallySelectedPolygon(ServicePolygon originManuallySelectedPolygon) {
        this.originManuallySelectedPolygon = originManuallySelectedPolygon;
    }

    public ServicePolygon getDestinationManuallySelectedPolygon() {
        return destinationManuallySelectedPolygon;
    }

    public void setDestinationManuallySelectedPolygon(ServicePolygon destinationManuallySelectedPolygon) {
        this.destinationManuallySelectedPolygon = destinationManuallySelectedPolygon;
    }

    public SerializableSuggestion getSelectedOriginSuggestion() {
        return selectedOriginSuggestion;
    }

    public void setSelectedOriginSuggestion(SerializableSuggestion selectedOriginSuggestion) {
        this.selectedOriginSuggestion = selectedOriginSuggestion;
    }

    public SerializableSuggestion getSelectedDestinationSuggestion() {
        return selectedDestinationSuggestion;
    }

    /**
     * Unlike the other setters it returns this, so calls can chain.
     */
    public CorePayload setSelectedDestinationSuggestion(SerializableSuggestion selectedDestinationSuggestion) {
        this.selectedDestinationSuggestion = selectedDestinationSuggestion;
        return this;
    }

    public int getBottomSheetState() {
        return bottomSheetState;
    }

    public void setBottomSheetState(int bottomSheetState) {
        this.bottomSheetState = bottomSheetState;
    }

    public boolean isKeyboardOpen() {
        return keyboardOpen;
    }

    /**
     * Returns the same field as isKeyboardOpen.
     */
    public boolean getKeyboardOpen() {
        return keyboardOpen;
    }

    public void setKeyboardOpen(boolean keyboardOpen) {
        this.keyboardOpen = keyboardOpen;
    }

    public int getPassengersCount() {
        return passengersCount;
    }

    public void setPassengersCount(int passengersCount) {
        this.passengersCount = passengersCount;
    }

    public boolean isOriginManuallySelected() {
        return originManuallySelected;
    }

    public boolean getOriginManuallySelected() {
        return originManuallySelected;
    }

    /**
     * Stores only the flag; it leaves the manually selected polygon and the suggestion untouched.
     */
    public void setIsOriginManuallySelected(boolean originManuallySelected) {
        this.originManuallySelected = originManuallySelected;
    }

    public boolean isDestinationManuallySelected() {
        return destinationManuallySelected;
    }

    public boolean getDestinationManuallySelected() {
        return destinationManuallySelected;
    }

    public void setIsDestinationManuallySelected(boolean destinationManuallySelected) {
        this.destinationManuallySelected = destinationManuallySelected;
    }

    public boolean isHelpSupportActionsVisible() {
        return helpSupportActionsVisible;
    }

    public boolean getHelpSupportActionsVisible() {
        return helpSupportActionsVisible;
    }

    public void setHelpSupportActionsVisible(boolean helpSupportActionsVisible) {
        this.helpSupportActionsVisible = helpSupportActionsVisible;
    }

    /**
     * Though declared after the accessors, it is still initialised before any constructor body
     * runs; as an EnumMap keyed by MarkerType it iterates in the enum's declaration order and
     * rejects a null key on put.
     */
    private Map<MarkerType, LatLng> markers = new EnumMap<>(MarkerType.class);

    public Map<MarkerType, LatLng> getMarkers() {
        // A read-only view over the live map: later setMarker or clearMarkers calls show through
        // it, while put or remove on the view throw UnsupportedOperationException.
        return Collections.unmodifiableMap(markers);
    }

    /**
     * Returns null for a type with no marker.
     */
    public LatLng getMarker(MarkerType markerType) {
        return markers.get(markerType);
    }

    /**
     * A null location removes the marker.
     */
    public void setMarker(MarkerType markerType, LatLng latLng) {
        // Removing a type that has no entry changes nothing, so clearing a marker twice is
        // harmless.
        if (latLng == null) {
            markers.remove(markerType);
        } else {
            markers.put(markerType, latLng);
        }
    }

    /**
     * Empties the map in place; snapshots taken earlier keep their entries because snapshot copied
     * the map.
     */
    public void clearMarkers() {
        markers.clear();
    }

    public AlertDialogPayload getAlertDialogPayload() {
        return alertDialogPayload;
    }

    public void setAlertDialogPayload(AlertDialogPayload alertDialogPayload) {
        this.alertDialogPayload = alertDialogPayload;
    }

    /**
     * Same effect as setMarker with a null location.
     */
    public void removeMarker(MarkerType markerType) {
        markers.remove(markerType);
    }

    /** STATE_COLLAPSED of the bottom sheet. */
    public boolean isBottomSheetCollapsed() {
        // With the default of 4 this is true for a fresh payload; after setBottomSheetState(1) it
        // turns false and isBottomSheetDragging turns true.
        return bottomSheetState == 4;
    }

    /** STATE_DRAGGING of the bottom sheet. */
    public boolean isBottomSheetDragging() {
        // Only the exact value 1 counts; any other value, including 4, gives false.
        return bottomSheetState == 1;
    }

}
