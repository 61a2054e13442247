// Stand-in for via.sdk.consentmanager.ConsentType of the maker's consent-manager SDK, which no
// registry serves: the kinds of rider consent an analytics event needs before it may be sent.
package via.sdk.consentmanager;

public enum ConsentType {
    ANALYTICS,
    OPERATIONAL
}
