/*
 * Hilt entry point that gives code Hilt does not build the proposal mapper and the error flow
 * holder, read from the singleton component through the application context.
 */
package via.rider.features.proposal.di

import android.content.Context
import dagger.hilt.EntryPoint
import dagger.hilt.EntryPoints
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import via.rider.features.proposal.mapper.ProposalMapper
import via.rider.viewmodel.ErrorFlowHolder

@EntryPoint
@InstallIn(SingletonComponent::class)
interface ProposalComponent {
    fun getProposalMapper(): ProposalMapper

    fun errorFlowHolder(): ErrorFlowHolder

    companion object {
        @JvmStatic
        fun get(context: Context): ProposalComponent =
            EntryPoints.get(context.applicationContext, ProposalComponent::class.java)

        /**
         * Same as get: each call looks the entry point up again, and nothing is cached here.
         */
        @JvmStatic
        fun create(context: Context): ProposalComponent = get(context)
    }
}
