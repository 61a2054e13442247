/*
 * Holds the data the proposal states work on: the server's proposal answer, the selected proposal,
 * its payment authorisation, any API error, expiry, and flags that steer the map. Addresses,
 * coordinates and markers are not stored here; their accessors forward to the CorePayload given to
 * the constructor, so payloads built on one CorePayload read and write the same origin,
 * destination and map location. Fields start null or false except the zoom type and the pending
 * map move flag.
 */
package via.rider.statemachine.payload;

import com.google.android.gms.maps.model.LatLng;
import via.rider.features.zoom_button.model.type.ProposalZoomType;
import via.rider.frontend.entity.location.ViaLatLng;
import via.rider.frontend.entity.payment.PaymentNonce;
import via.rider.frontend.entity.ride.ProposalAnnouncementInfo;
import via.rider.frontend.response.ProposalResponse;
import via.rider.infra.frontend.error.APIError;
import via.rider.interfaces.CorePayloadHolder;
import via.rider.repository.entities.AddressEntity;
import via.rider.model.MarkerType;
import via.rider.model.ProposalDeeplinkWrapper;
import via.statemachine.StateInterface;

/**
 * Payload of the proposal states: the addresses of the request and the answer with the proposals.
 */
public class ProposalStatePayload implements StateInterface, CorePayloadHolder {

    /**
     * Null until a proposal answer is stored.
     */
    private ProposalResponse proposalResponse;
    private ProposalDeeplinkWrapper proposalDeeplink;
    // The departure chosen in a stop's timetable, as the ride's time; null for now.
    private Long rideOrDepartureTime;
    private ProposalAnnouncementInfo selectedProposalContainer;
    /**
     * Starts false; isStartZoomChangeTimer and getStartZoomChangeTimer return this same value.
     */
    private boolean startZoomChangeTimer;
    private ExpenseCodeEntryPayload expenseCodeEntryPayload;
    /**
     * Starts false, so a new payload counts its proposal as current until
     * setProposalExpired(true).
     */
    private boolean proposalExpired;
    private APIError apiError;
    // The payment provider's authorisation of the selected proposal's price; null for a free ride.
    private PaymentNonce paymentNonce;
    private ProposalZoomType proposalZoomType = ProposalZoomType.ORIGIN_DESTINATION;
    // A new proposal payload frames its markers once.
    private boolean pendingMapMove = true;

    /**
     * Final, so the payload stays tied to one CorePayload; it is not null-checked, so a null here
     * makes every forwarding accessor throw NullPointerException.
     */
    private final CorePayload corePayload;

    public ProposalStatePayload(CorePayload corePayload) {
        this.corePayload = corePayload;
    }

    @Override
    public CorePayload getCorePayload() {
        return corePayload;
    }

    public ProposalResponse getProposalResponse() {
        return proposalResponse;
    }

    public void setProposalResponse(ProposalResponse proposalResponse) {
        this.proposalResponse = proposalResponse;
    }

    public ProposalDeeplinkWrapper getProposalDeeplink() {
        return proposalDeeplink;
    }

    /**
     * Returns this so setters chain, e.g.
     * payload.setProposalDeeplink(d).setRideOrDepartureTime(t).setProposalExpired(false).
     */
    public ProposalStatePayload setProposalDeeplink(ProposalDeeplinkWrapper proposalDeeplink) {
        this.proposalDeeplink = proposalDeeplink;
        return this;
    }

    public Long getRideOrDepartureTime() {
        return rideOrDepartureTime;
    }

    public ProposalStatePayload setRideOrDepartureTime(Long rideOrDepartureTime) {
        this.rideOrDepartureTime = rideOrDepartureTime;
        return this;
    }

    public ProposalAnnouncementInfo getSelectedProposalContainer() {
        return selectedProposalContainer;
    }

    public ProposalStatePayload setSelectedProposalContainer(ProposalAnnouncementInfo selectedProposalContainer) {
        this.selectedProposalContainer = selectedProposalContainer;
        return this;
    }

    public boolean isStartZoomChangeTimer() {
        return startZoomChangeTimer;
    }

    public boolean getStartZoomChangeTimer() {
        return startZoomChangeTimer;
    }

    public void setStartZoomChangeTimer(boolean startZoomChangeTimer) {
        this.startZoomChangeTimer = startZoomChangeTimer;
    }

    public ExpenseCodeEntryPayload getExpenseCodeEntryPayload() {
        return expenseCodeEntryPayload;
    }

    public void setExpenseCodeEntryPayload(ExpenseCodeEntryPayload expenseCodeEntryPayload) {
        this.expenseCodeEntryPayload = expenseCodeEntryPayload;
    }

    public boolean isProposalExpired() {
        return proposalExpired;
    }

    public boolean getProposalExpired() {
        return proposalExpired;
    }

    public ProposalStatePayload setProposalExpired(boolean proposalExpired) {
        this.proposalExpired = proposalExpired;
        return this;
    }

    public APIError getApiError() {
        return apiError;
    }

    public void setApiError(APIError apiError) {
        this.apiError = apiError;
    }

    public PaymentNonce getPaymentNonce() {
        return paymentNonce;
    }

    public void setPaymentNonce(PaymentNonce paymentNonce) {
        this.paymentNonce = paymentNonce;
    }

    public ProposalZoomType getProposalZoomType() {
        return proposalZoomType;
    }

    public void setProposalZoomType(ProposalZoomType proposalZoomType) {
        this.proposalZoomType = proposalZoomType;
    }

    /**
     * Nothing in this class clears the flag; it stays true until setPendingMapMove(false) is
     * called.
     */
    public boolean isPendingMapMove() {
        return pendingMapMove;
    }

    public void setPendingMapMove(boolean pendingMapMove) {
        this.pendingMapMove = pendingMapMove;
    }

    /**
     * Reads from CorePayload at call time, so the position follows whatever the shared object
     * holds now.
     */
    public LatLng getMarker(MarkerType markerType) {
        return corePayload.getMarker(markerType);
    }

    public ViaLatLng getOriginLatLng() {
        return corePayload.getOriginLatLng();
    }

    /**
     * The write goes to the shared CorePayload, so other payloads built on it see the new origin
     * at once.
     */
    public void setOriginLatLng(ViaLatLng originLatLng) {
        corePayload.setOriginLatLng(originLatLng);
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

    /**
     * Setting it here changes the map location for every payload sharing this CorePayload.
     */
    public void setCurrentMapLocation(ViaLatLng currentMapLocation) {
        corePayload.setCurrentMapLocation(currentMapLocation);
    }

    public AddressEntity getOriginAddress() {
        return corePayload.getOriginAddress();
    }

    /**
     * Like the coordinate setters, the address is written to CorePayload, not kept in this
     * payload.
     */
    public void setOriginAddress(AddressEntity originAddress) {
        corePayload.setOriginAddress(originAddress);
    }

    public AddressEntity getDestinationAddress() {
        return corePayload.getDestinationAddress();
    }

    public void setDestinationAddress(AddressEntity destinationAddress) {
        corePayload.setDestinationAddress(destinationAddress);
    }

}
