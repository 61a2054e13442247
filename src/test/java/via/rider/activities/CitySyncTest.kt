/*
 * Signs rider 31 in, opens the home map and watches each request RiderBackend receives, keeping
 * the paths of those whose JSON body has city_id 3. Once the share configuration is stored and the
 * account request has gone out, it checks the city kept by the map, that all five city-sync paths
 * were hit, and that the configuration, feature toggle, share promo code and account data were
 * stored.
 */
package via.rider.activities

import com.fasterxml.jackson.databind.ObjectMapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import via.backend.RiderBackend
import via.rider.PlayServicesShadow
import via.rider.account.data_manager.AccountManager
import via.rider.runUntil
import via.rider.startHomeMap

/**
 * The map's start loads the rider's city (the test phone has no location: the default one) and stores it;
 * the city sync then fetches and stores its configuration, toggles, service areas, account and share configuration.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class CitySyncTest {

    @Test
    fun theCityLoadedAtTheStartIsStoredAndSynced() {
        val map = startHomeMap(31).get()
        val forTheCity = mutableSetOf<String>()
        runUntil {
            // Requests are drained inside the wait because each is taken only once; an empty body
            // reads as {}, so path("city_id") gives 0 and that request is dropped.
            generateSequence { RiderBackend.takeRequest() }
                .filter { ObjectMapper().readTree(it.body.readUtf8().ifEmpty { "{}" }).path("city_id").asLong() == 3L }
                .forEach { forTheCity += it.requestUrl!!.encodedPath }
            map.shareConfigurationRepository.getSharingResponse() != null && forTheCity.contains("/account/rider/get")
        }
        assertEquals("St. Louis", map.cityInfo.name)
        assertEquals(3L, map.cityId)
        assertTrue(forTheCity.toString(), forTheCity.containsAll(listOf("/ops/rider/feature_toggles/get",
            "/account/rider/configuration", "/service_areas/get", "/account/rider/get", "/ops/rider/share_configurations/get")))
        assertNotNull(map.riderConfigurationRepository.getAppConfigurationMap())
        assertTrue(map.localFeatureToggleRepository.isPlusOneTypesEnabled)
        assertEquals("RIDEV", map.shareConfigurationRepository.getSharingResponse()!!.promoCode)
        assertNotNull(AccountManager.get().data.value)
    }
}
