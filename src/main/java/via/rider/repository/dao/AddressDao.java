package via.rider.repository.dao;

import io.reactivex.Single;

import java.util.List;

import via.rider.repository.entities.AddressEntity;
import via.rider.repository.entities.AutoCompleteSearchTermEntity;

/**
 * Address history and saved search terms. Implemented by {@link AddressDao_Impl}; deliberately not
 * annotated, so Room's processor does not generate a second implementation.
 */
public interface AddressDao {
    void saveAndReplaceSearchTerm(AutoCompleteSearchTermEntity autoCompleteSearchTermEntity);

    void insertAll(List<AddressEntity> addressEntities);

    void deleteAllSearchTerms();

    void deletePickupSearchTerm();

    void deleteDropoffSearchTerm();

    void deleteAll();

    void deleteAllPickupList();

    void deleteAllDopoffList();

    List<AddressEntity> getAll();

    Single<List<AddressEntity>> getPickupList();

    Single<List<AddressEntity>> getDropoffList();

    AutoCompleteSearchTermEntity getPickupSavedSearchTerm();

    AutoCompleteSearchTermEntity getDropoffSavedSearchTerm();
}
