/*
 * Extends the idle payload with address-search state: the typed term, which AddressType is being
 * searched and the POI page index. Both constructors defer to IdleStatePayload, so the core
 * payload is kept by reference, not copied.
 */
package via.rider.statemachine.payload;

import via.rider.model.AddressType;

/**
 * Payload of the address editing states: the typed search and its suggestion pages.
 */
public class EditIdleAddressStatePayload extends IdleStatePayload {

    /**
     * Page numbering starts at 1 here; setPoiPageIndex accepts any int unchecked.
     */
    private int poiPageIndex = 1;
    private AddressType searchAddressType;
    private String searchTerm;

    public EditIdleAddressStatePayload(CorePayload corePayload) {
        super(corePayload);
    }

    /**
     * Copies the idle fields of payload but leaves the search fields at their defaults.
     */
    public EditIdleAddressStatePayload(IdleStatePayload payload) {
        super(payload);
    }

    public int getPoiPageIndex() {
        return poiPageIndex;
    }

    public void setPoiPageIndex(int poiPageIndex) {
        this.poiPageIndex = poiPageIndex;
    }

    public AddressType getSearchAddressType() {
        return searchAddressType;
    }

    public void setSearchAddressType(AddressType searchAddressType) {
        this.searchAddressType = searchAddressType;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

}
