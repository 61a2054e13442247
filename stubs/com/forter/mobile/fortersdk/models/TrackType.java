// Stand-in for com.forter.mobile.fortersdk.models.TrackType of the Forter fraud-prevention SDK, which
// no registry here serves: the kinds of rider action the app reports.
package com.forter.mobile.fortersdk.models;

public enum TrackType {
    SHARE,
    TAP
}
