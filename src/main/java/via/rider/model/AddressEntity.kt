/*
 * Lets code in this package refer to the repository's AddressEntity by a short name.
 */
package via.rider.model

typealias AddressEntity = via.rider.repository.entities.AddressEntity
