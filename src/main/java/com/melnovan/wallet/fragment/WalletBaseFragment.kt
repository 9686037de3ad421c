/*
 * Gives wallet fragments a shared way to show cloud errors as toasts, using localized messages
 * looked up from the error code.
 */
package com.melnovan.wallet.fragment

import com.melnovan.common.cloud.exception.CloudException
import com.melnovan.common.ui.component.BaseSupportFragment

open class WalletBaseFragment : BaseSupportFragment() {

    fun showException(e: Throwable) {
        when (e) {
            is CloudException -> {
                // Builds the resource name from the error code, so code 401 looks up string
                // API_MESSAGE_401 in the app package.
                val resourceId = resources.getIdentifier(
                        "${context!!.packageName}:string/API_MESSAGE_${e.errorCode}",
                        null,
                        null)
                // getIdentifier returns 0 when no such string exists, so unknown codes and other
                // exception types show nothing.
                if (resourceId != 0) {
                    showToast(resourceId)
                }
            }
        }
    }
}
