package com.star.sdk.uni.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.star.sdk.network.net.ApiClient
import com.star.sdk.uni.network.SdkWorkApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

open class BaseViewModel : ViewModel() {

    internal val netWorkApi: SdkWorkApi by lazy { ApiClient.createApi<SdkWorkApi>() }

    /** Runs the block in viewModelScope (the main thread); network calls inside suspend. */
    fun launch(block: suspend CoroutineScope.() -> Unit): Job = viewModelScope.launch(block = block)
}
