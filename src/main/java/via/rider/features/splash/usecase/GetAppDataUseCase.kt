package via.rider.features.splash.usecase

/**
 * The data every rider needs, signed in or not: the rider configuration.
 */
class GetAppDataUseCase(private val riderConfigurationUseCase: GetRiderConfigurationUseCase) {
    suspend fun execute() = riderConfigurationUseCase.execute()
}
