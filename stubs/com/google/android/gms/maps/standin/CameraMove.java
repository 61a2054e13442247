// Stand-in for the camera updates that Google Play services' map renderer builds behind
// com.google.android.gms.maps.CameraUpdateFactory: each one works out the camera it leads to.
package com.google.android.gms.maps.standin;

import com.google.android.gms.maps.model.CameraPosition;

interface CameraMove {
    CameraPosition target(StandInMap map);
}
