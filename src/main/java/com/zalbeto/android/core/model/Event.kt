package com.zalbeto.android.core.model

/**
 * The body posted to the backend's event endpoint: the device, the shopper and the stored event
 * data.
 */
data class Event(
    val device: Device,
    val shopper: Shopper,
    val gateways: List<Gateway>,
    val beacons: List<Beacon>,
    val dealActions: List<DealAction>,
    val locations: List<Location>
)
