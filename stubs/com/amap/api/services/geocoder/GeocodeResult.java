// Part of the map search stand-in (com.amap.api:search, the AMap search SDK): the result of a forward
// geocode, which the app never asks for; it only names the type.
package com.amap.api.services.geocoder;

/**
 * No query or address list, unlike the SDK's.
 */
public class GeocodeResult {

    GeocodeResult() {
    }
}
