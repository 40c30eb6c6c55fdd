/*
 * Gives view models a network service and a connection-status LiveData, injected from the
 * application's component during construction.
 */
package com.aldevex.viewmodel

import android.app.Application
import com.aldevex.BaseApplication
import com.aldevex.db.network.NetworkService
import com.aldevex.livedata.ConnectionStatusLD
import javax.inject.Inject

open class NetworkViewModel(application: Application): ApplicationViewModel(application) {
    @Inject
    lateinit var networkService: NetworkService

    @Inject
    lateinit var connectionStatus: ConnectionStatusLD

    /**
     * If the context is not a BaseApplication or has no component, injection is skipped, and
     * reading either lateinit field then throws.
     */
    init {
        (application.applicationContext as? BaseApplication)?.appComponent?.inject(this)
    }
}
