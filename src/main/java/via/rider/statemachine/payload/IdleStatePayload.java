/*
 * Holds what the idle screens track: POI and favorite picks, zone status, dialog and payment view
 * payloads, suggestion lists and typed text, plus a CorePayload that stores the addresses,
 * coordinates, markers and sheet state. Accessors for those core values forward to the
 * CorePayload, so payloads built by the copy constructor share one core and see each other's
 * writes there, while their own fields change independently. snapshot ends that sharing by also
 * snapshotting the core. Several setters return this so calls can chain.
 */
package via.rider.statemachine.payload;

import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.List;
import via.rider.features.service_area.model.ServicePolygon;
import via.rider.frontend.entity.location.ViaLatLng;
import via.rider.frontend.response.ManualSelectionWhitelistsResponse;
import via.rider.interfaces.CorePayloadHolder;
import via.rider.interfaces.IPayloadWithPaymentView;
import via.rider.repository.entities.AddressEntity;
import via.rider.model.InactiveDialogDetails;
import via.rider.model.MarkerType;
import via.rider.model.ProposalDeeplinkWrapper;
import via.rider.model.SerializableFavorite;
import via.rider.model.SerializableSuggestion;
import via.rider.repository.entities.PoiEntity;
import via.smvvm.payload.AlertDialogPayload;
import via.smvvm.payload.IPayloadWithAlertDialog;
import via.statemachine.StateInterface;

/**
 * Payload of the idle (home) states. The address fields live in the shared CorePayload.
 */
public class IdleStatePayload implements StateInterface, CorePayloadHolder, IPayloadWithAlertDialog, IPayloadWithPaymentView {

    private float cameraZoomLevel;
    private PoiEntity originPoiEntity;
    private PoiEntity destinationPoiEntity;
    private SerializableFavorite originFavorite;
    private SerializableFavorite destinationFavorite;
    private ServicePolygon destinationSelectedPolygon;
    private boolean readyForProposal;
    /**
     * Starts true, so a new payload counts as in zone until setInZone(false) is called.
     */
    private boolean inZone = true;
    private String outOfZoneText;
    /**
     * This payload's own dialog payload, distinct from the alertDialogPayload held in CorePayload;
     * the accessors here never touch the core one.
     */
    private AlertDialogPayload alertDialogPayload;
    private ManualSelectionWhitelistsResponse whitelistResponse;
    private InactiveDialogDetails manualSelectionInactiveDialogDetails;
    private int plusOneTypesItemsCount;
    private boolean plusOneTypesLoadingInTheBackground;
    private boolean activePersonaChanged;
    private PaymentViewPayload paymentViewPayload;
    private boolean shouldRefreshFavorites;
    private SerializableSuggestion addToFavoriteSuggestion;
    private String originAddressInputText;
    private String destinationAddressInputText;
    /**
     * Both start as empty lists, so the getters return a non-null list unless a setter stored
     * null.
     */
    private List<SerializableSuggestion> originAddressesSuggestions = new ArrayList<>();
    private List<SerializableSuggestion> destinationAddressesSuggestions = new ArrayList<>();

    /**
     * Shared by reference with any payload made by the copy constructor or given the same core;
     * only snapshot and setCorePayload swap it for another object.
     */
    private CorePayload corePayload;
    private ProposalDeeplinkWrapper proposalDeeplink;

    /**
     * Starts from a new CorePayload, so passengers count is 1 and bottom sheet state is 4.
     */
    public IdleStatePayload() {
        this(new CorePayload());
    }

    /**
     * Keeps the given core by reference; a null core makes every forwarding accessor throw
     * NullPointerException.
     */
    public IdleStatePayload(CorePayload corePayload) {
        this.corePayload = corePayload;
    }

    /**
     * Fills only these three core fields; every other field keeps its default.
     */
    public IdleStatePayload(AddressEntity originAddress, AddressEntity destinationAddress, ViaLatLng currentMapLocation) {
        this(new CorePayload());
        corePayload.setOriginAddress(originAddress);
        corePayload.setDestinationAddress(destinationAddress);
        corePayload.setCurrentMapLocation(currentMapLocation);
    }

    /**
     * A copy sharing the same core payload; lists are copied.
     */
    public IdleStatePayload(IdleStatePayload other) {
        // Calling this(other.corePayload) first gives the copy the same core object, so writing an
        // address through either payload changes both.
        this(other.corePayload);
        this.cameraZoomLevel = other.cameraZoomLevel;
        this.originPoiEntity = other.originPoiEntity;
        this.destinationPoiEntity = other.destinationPoiEntity;
        this.originFavorite = other.originFavorite;
        this.destinationFavorite = other.destinationFavorite;
        this.destinationSelectedPolygon = other.destinationSelectedPolygon;
        this.readyForProposal = other.readyForProposal;
        this.inZone = other.inZone;
        this.outOfZoneText = other.outOfZoneText;
        // Dialog, payment view, favorites and deeplink values are copied by reference, so both
        // payloads point at the same objects.
        this.alertDialogPayload = other.alertDialogPayload;
        this.whitelistResponse = other.whitelistResponse;
        this.manualSelectionInactiveDialogDetails = other.manualSelectionInactiveDialogDetails;
        this.plusOneTypesItemsCount = other.plusOneTypesItemsCount;
        this.plusOneTypesLoadingInTheBackground = other.plusOneTypesLoadingInTheBackground;
        this.activePersonaChanged = other.activePersonaChanged;
        this.paymentViewPayload = other.paymentViewPayload;
        this.shouldRefreshFavorites = other.shouldRefreshFavorites;
        this.addToFavoriteSuggestion = other.addToFavoriteSuggestion;
        this.originAddressInputText = other.originAddressInputText;
        this.destinationAddressInputText = other.destinationAddressInputText;
        // The two suggestion lists are the only values copied into new containers; other's lists
        // must not be null here, since the ArrayList copy constructor throws NullPointerException
        // on null.
        this.originAddressesSuggestions = new ArrayList<>(other.originAddressesSuggestions);
        this.destinationAddressesSuggestions = new ArrayList<>(other.destinationAddressesSuggestions);
        this.proposalDeeplink = other.proposalDeeplink;
    }

    /**
     * Copies this payload's own fields through the copy constructor, then swaps in a snapshot of
     * the core, so the result shares no CorePayload or marker map with this one; referenced
     * objects such as PoiEntity or PaymentViewPayload are still shared.
     */
    @Override
    public Object snapshot() {
        IdleStatePayload copy = new IdleStatePayload(this);
        copy.corePayload = (CorePayload) corePayload.snapshot();
        return copy;
    }

    @Override
    public CorePayload getCorePayload() {
        return corePayload;
    }

    /**
     * Edit payloads hand the core of the state they replace back to the rebuilt one.
     */
    public void setCorePayload(CorePayload corePayload) {
        // From here on, forwarding accessors read and write the new core; payloads still holding
        // the old one are unaffected.
        this.corePayload = corePayload;
    }

    public ProposalDeeplinkWrapper getProposalDeeplink() {
        return proposalDeeplink;
    }

    /**
     * Returns this so it can chain with the other fluent setters.
     */
    public IdleStatePayload setProposalDeeplink(ProposalDeeplinkWrapper proposalDeeplink) {
        this.proposalDeeplink = proposalDeeplink;
        return this;
    }

    public IdleStatePayload clearMarkers() {
        // Clears the shared core's map, so every payload holding the same CorePayload loses its
        // markers too.
        corePayload.clearMarkers();
        return this;
    }

    /**
     * Returns null when the core has no marker of that type.
     */
    public LatLng getMarker(MarkerType markerType) {
        return corePayload.getMarker(markerType);
    }

    /**
     * A null latLng removes the marker in the core rather than storing null.
     */
    public void setMarker(MarkerType markerType, LatLng latLng) {
        corePayload.setMarker(markerType, latLng);
    }

    public void removeMarker(MarkerType markerType) {
        corePayload.removeMarker(markerType);
    }

    /**
     * True only while the core's sheet state is exactly 4.
     */
    public boolean isBottomSheetCollapsed() {
        return corePayload.isBottomSheetCollapsed();
    }

    /**
     * True only while the core's sheet state is exactly 1.
     */
    public boolean isBottomSheetDragging() {
        return corePayload.isBottomSheetDragging();
    }

    /**
     * Defaults to 0; kept here, not in the core, so payloads sharing a core keep separate zoom
     * levels.
     */
    public float getCameraZoomLevel() {
        return cameraZoomLevel;
    }

    public void setCameraZoomLevel(float cameraZoomLevel) {
        this.cameraZoomLevel = cameraZoomLevel;
    }

    public PoiEntity getOriginPoiEntity() {
        return originPoiEntity;
    }

    public void setOriginPoiEntity(PoiEntity originPoiEntity) {
        this.originPoiEntity = originPoiEntity;
    }

    public PoiEntity getDestinationPoiEntity() {
        return destinationPoiEntity;
    }

    public void setDestinationPoiEntity(PoiEntity destinationPoiEntity) {
        this.destinationPoiEntity = destinationPoiEntity;
    }

    public SerializableFavorite getOriginFavorite() {
        return originFavorite;
    }

    public void setOriginFavorite(SerializableFavorite originFavorite) {
        this.originFavorite = originFavorite;
    }

    public SerializableFavorite getDestinationFavorite() {
        return destinationFavorite;
    }

    public void setDestinationFavorite(SerializableFavorite destinationFavorite) {
        this.destinationFavorite = destinationFavorite;
    }

    /** The origin's polygon is the core payload's manually selected one. */
    public ServicePolygon getOriginSelectedPolygon() {
        // So this and getOriginManuallySelectedPolygon return the same value, and either setter
        // overwrites it.
        return corePayload.getOriginManuallySelectedPolygon();
    }

    /**
     * Writes the same core slot that setOriginManuallySelectedPolygon writes.
     */
    public void setOriginSelectedPolygon(ServicePolygon originSelectedPolygon) {
        corePayload.setOriginManuallySelectedPolygon(originSelectedPolygon);
    }

    /**
     * Unlike the origin, the destination polygon is a field of this payload, separate from the
     * core's destinationManuallySelectedPolygon; setting one leaves the other unchanged.
     */
    public ServicePolygon getDestinationSelectedPolygon() {
        return destinationSelectedPolygon;
    }

    public void setDestinationSelectedPolygon(ServicePolygon destinationSelectedPolygon) {
        this.destinationSelectedPolygon = destinationSelectedPolygon;
    }

    public boolean isReadyForProposal() {
        return readyForProposal;
    }

    /**
     * Same field as isReadyForProposal.
     */
    public boolean getReadyForProposal() {
        return readyForProposal;
    }

    public void setReadyForProposal(boolean readyForProposal) {
        this.readyForProposal = readyForProposal;
    }

    public boolean isInZone() {
        return inZone;
    }

    public boolean getInZone() {
        return inZone;
    }

    /**
     * Returns this for chaining, as in setInZone(false).setOutOfZoneText(text).
     */
    public IdleStatePayload setInZone(boolean inZone) {
        this.inZone = inZone;
        return this;
    }

    public String getOutOfZoneText() {
        return outOfZoneText;
    }

    /**
     * Returns this; a null text is stored as is.
     */
    public IdleStatePayload setOutOfZoneText(String outOfZoneText) {
        this.outOfZoneText = outOfZoneText;
        return this;
    }

    public AlertDialogPayload getAlertDialogPayload() {
        return alertDialogPayload;
    }

    public void setAlertDialogPayload(AlertDialogPayload alertDialogPayload) {
        this.alertDialogPayload = alertDialogPayload;
    }

    public ManualSelectionWhitelistsResponse getWhitelistResponse() {
        return whitelistResponse;
    }

    public void setWhitelistResponse(ManualSelectionWhitelistsResponse whitelistResponse) {
        this.whitelistResponse = whitelistResponse;
    }

    public InactiveDialogDetails getManualSelectionInactiveDialogDetails() {
        return manualSelectionInactiveDialogDetails;
    }

    public void setManualSelectionInactiveDialogDetails(InactiveDialogDetails manualSelectionInactiveDialogDetails) {
        this.manualSelectionInactiveDialogDetails = manualSelectionInactiveDialogDetails;
    }

    /**
     * Defaults to 0 and accepts any int unchecked.
     */
    public int getPlusOneTypesItemsCount() {
        return plusOneTypesItemsCount;
    }

    public void setPlusOneTypesItemsCount(int plusOneTypesItemsCount) {
        this.plusOneTypesItemsCount = plusOneTypesItemsCount;
    }

    public boolean isPlusOneTypesLoadingInTheBackground() {
        return plusOneTypesLoadingInTheBackground;
    }

    public boolean getPlusOneTypesLoadingInTheBackground() {
        return plusOneTypesLoadingInTheBackground;
    }

    public void setPlusOneTypesLoadingInTheBackground(boolean plusOneTypesLoadingInTheBackground) {
        this.plusOneTypesLoadingInTheBackground = plusOneTypesLoadingInTheBackground;
    }

    public boolean isActivePersonaChanged() {
        return activePersonaChanged;
    }

    public boolean getActivePersonaChanged() {
        return activePersonaChanged;
    }

    public void setActivePersonaChanged(boolean activePersonaChanged) {
        this.activePersonaChanged = activePersonaChanged;
    }

    @Override
    public PaymentViewPayload getPaymentViewPayload() {
        return paymentViewPayload;
    }

    public void setPaymentViewPayload(PaymentViewPayload paymentViewPayload) {
        this.paymentViewPayload = paymentViewPayload;
    }

    public boolean getShouldRefreshFavorites() {
        return shouldRefreshFavorites;
    }

    public void setShouldRefreshFavorites(boolean shouldRefreshFavorites) {
        this.shouldRefreshFavorites = shouldRefreshFavorites;
    }

    public SerializableSuggestion getAddToFavoriteSuggestion() {
        return addToFavoriteSuggestion;
    }

    /**
     * Returns this so it can be chained.
     */
    public IdleStatePayload setAddToFavoriteSuggestion(SerializableSuggestion addToFavoriteSuggestion) {
        this.addToFavoriteSuggestion = addToFavoriteSuggestion;
        return this;
    }

    public String getOriginAddressInputText() {
        // Maps a null field to an empty string, so this getter never returns null; a stored value
        // comes back unchanged.
        return originAddressInputText == null ? "" : originAddressInputText;
    }

    public void setOriginAddressInputText(String originAddressInputText) {
        this.originAddressInputText = originAddressInputText;
    }

    public String getDestinationAddressInputText() {
        // Same null handling as getOriginAddressInputText.
        return destinationAddressInputText == null ? "" : destinationAddressInputText;
    }

    public void setDestinationAddressInputText(String destinationAddressInputText) {
        this.destinationAddressInputText = destinationAddressInputText;
    }

    public List<SerializableSuggestion> getOriginAddressesSuggestions() {
        return originAddressesSuggestions;
    }

    public void setOriginAddressesSuggestions(List<SerializableSuggestion> originAddressesSuggestions) {
        // Stores the given list itself, not a copy; a null list is accepted, but the copy
        // constructor and snapshot then throw NullPointerException.
        this.originAddressesSuggestions = originAddressesSuggestions;
    }

    public List<SerializableSuggestion> getDestinationAddressesSuggestions() {
        return destinationAddressesSuggestions;
    }

    public void setDestinationAddressesSuggestions(List<SerializableSuggestion> destinationAddressesSuggestions) {
        // Same by-reference storage and null rule as the origin list.
        this.destinationAddressesSuggestions = destinationAddressesSuggestions;
    }

    /**
     * This and the following accessors forward to the core, so values set here are shared with
     * every payload holding the same CorePayload.
     */
    public ViaLatLng getOriginLatLng() {
        return corePayload.getOriginLatLng();
    }

    /**
     * Returns this payload; the value itself lives in the core.
     */
    public IdleStatePayload setOriginLatLng(ViaLatLng originLatLng) {
        corePayload.setOriginLatLng(originLatLng);
        return this;
    }

    public ViaLatLng getDestinationLatLng() {
        return corePayload.getDestinationLatLng();
    }

    public void setDestinationLatLng(ViaLatLng destinationLatLng) {
        corePayload.setDestinationLatLng(destinationLatLng);
    }

    public ViaLatLng getCurrentMapLocation() {
        return corePayload.getCurrentMapLocation();
    }

    public void setCurrentMapLocation(ViaLatLng currentMapLocation) {
        corePayload.setCurrentMapLocation(currentMapLocation);
    }

    public AddressEntity getOriginAddress() {
        return corePayload.getOriginAddress();
    }

    public void setOriginAddress(AddressEntity originAddress) {
        corePayload.setOriginAddress(originAddress);
    }

    public AddressEntity getDestinationAddress() {
        return corePayload.getDestinationAddress();
    }

    public void setDestinationAddress(AddressEntity destinationAddress) {
        corePayload.setDestinationAddress(destinationAddress);
    }

    public ServicePolygon getOriginManuallySelectedPolygon() {
        return corePayload.getOriginManuallySelectedPolygon();
    }

    public void setOriginManuallySelectedPolygon(ServicePolygon originManuallySelectedPolygon) {
        corePayload.setOriginManuallySelectedPolygon(originManuallySelectedPolygon);
    }

    public ServicePolygon getDestinationManuallySelectedPolygon() {
        return corePayload.getDestinationManuallySelectedPolygon();
    }

    public void setDestinationManuallySelectedPolygon(ServicePolygon destinationManuallySelectedPolygon) {
        corePayload.setDestinationManuallySelectedPolygon(destinationManuallySelectedPolygon);
    }

    public SerializableSuggestion getSelectedOriginSuggestion() {
        return corePayload.getSelectedOriginSuggestion();
    }

    public void setSelectedOriginSuggestion(SerializableSuggestion selectedOriginSuggestion) {
        corePayload.setSelectedOriginSuggestion(selectedOriginSuggestion);
    }

    public SerializableSuggestion getSelectedDestinationSuggestion() {
        return corePayload.getSelectedDestinationSuggestion();
    }

    /**
     * Forwards to the core's fluent setter but returns this payload, not the core, so chaining
     * stays on IdleStatePayload.
     */
    public IdleStatePayload setSelectedDestinationSuggestion(SerializableSuggestion selectedDestinationSuggestion) {
        corePayload.setSelectedDestinationSuggestion(selectedDestinationSuggestion);
        return this;
    }

    /**
     * Reads the core's sheet state, which starts at 4; isBottomSheetCollapsed tests that same
     * value.
     */
    public int getBottomSheetState() {
        return corePayload.getBottomSheetState();
    }

    public void setBottomSheetState(int bottomSheetState) {
        corePayload.setBottomSheetState(bottomSheetState);
    }

    public boolean isKeyboardOpen() {
        return corePayload.isKeyboardOpen();
    }

    /**
     * Forwards to isKeyboardOpen on the core, so both getters give the same answer.
     */
    public boolean getKeyboardOpen() {
        return corePayload.isKeyboardOpen();
    }

    public void setKeyboardOpen(boolean keyboardOpen) {
        corePayload.setKeyboardOpen(keyboardOpen);
    }

    /**
     * Starts at 1 in a new core and is not range checked on set.
     */
    public int getPassengersCount() {
        return corePayload.getPassengersCount();
    }

    public void setPassengersCount(int passengersCount) {
        corePayload.setPassengersCount(passengersCount);
    }

    public boolean isOriginManuallySelected() {
        return corePayload.isOriginManuallySelected();
    }

    /**
     * Same value as isOriginManuallySelected, read from the core's flag.
     */
    public boolean getOriginManuallySelected() {
        return corePayload.isOriginManuallySelected();
    }

    /**
     * Writes only the origin flag in the shared core; the destination flag and
     * helpSupportActionsVisible are reachable from this class only through getCorePayload().
     */
    public void setIsOriginManuallySelected(boolean originManuallySelected) {
        corePayload.setIsOriginManuallySelected(originManuallySelected);
    }

}
