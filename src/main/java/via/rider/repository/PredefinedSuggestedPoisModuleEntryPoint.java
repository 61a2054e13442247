/*
 * Hilt entry point for code that is not injected: the static accessor resolves it from the
 * application on each call, and it returns the PredefinedSuggestedPoisRepository.
 */
package via.rider.repository;

import dagger.hilt.EntryPoint;
import dagger.hilt.EntryPoints;
import dagger.hilt.InstallIn;
import dagger.hilt.components.SingletonComponent;
import via.rider.ViaRiderApplication;

@EntryPoint
@InstallIn(SingletonComponent.class)
public interface PredefinedSuggestedPoisModuleEntryPoint {
    PredefinedSuggestedPoisRepository getPredefinedSuggestedPoisRepository();

    static PredefinedSuggestedPoisModuleEntryPoint getPredefinedSuggestedPoisModuleEntryPoint() {
        return EntryPoints.get(ViaRiderApplication.getInstance(), PredefinedSuggestedPoisModuleEntryPoint.class);
    }
}
