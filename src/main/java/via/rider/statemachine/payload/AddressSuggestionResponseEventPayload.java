/*
 * Carries one result page of a search: the typed term, the matching Address and POISearchModel
 * lists, the page number and page total, and the AddressType searched. Every field is final and
 * set once by the constructor, and each getter returns its field unchanged.
 */
package via.rider.statemachine.payload;

import android.location.Address;

import java.util.List;

import via.rider.features.poi.model.POISearchModel;
import via.rider.model.AddressType;

/**
 * One page of address and POI suggestions for a typed search.
 */
public class AddressSuggestionResponseEventPayload {

    private final String searchTerm;
    private final List<Address> addresses;
    private final List<POISearchModel> pois;
    private final int pageNum;
    private final int pageTotal;
    private final AddressType addressType;

    /**
     * The lists are stored as passed, not copied, so later changes the caller makes to them show
     * through the getters; no null or page-range check is made.
     */
    public AddressSuggestionResponseEventPayload(String searchTerm, List<Address> addresses, List<POISearchModel> pois,
                                                 int pageNum, int pageTotal, AddressType addressType) {
        this.searchTerm = searchTerm;
        this.addresses = addresses;
        this.pois = pois;
        this.pageNum = pageNum;
        this.pageTotal = pageTotal;
        this.addressType = addressType;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    public List<POISearchModel> getPois() {
        return pois;
    }

    public int getPageNum() {
        return pageNum;
    }

    public int getPageTotal() {
        return pageTotal;
    }

    public AddressType getAddressType() {
        return addressType;
    }
}
