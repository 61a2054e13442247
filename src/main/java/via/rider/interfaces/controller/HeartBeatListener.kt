/*
 * Receives each heartbeat response and whether the ride status changed.
 */
package via.rider.interfaces.controller

import via.rider.frontend.response.HeartBeatResponse

interface HeartBeatListener {
    fun onHeartBeat(response: HeartBeatResponse, wasRideStatusChanged: Boolean)
}
