package region

/**
 * Told by RegionLoginFragment how a sign-in into another region ended.
 */
interface OrganisationFlowListener {
    fun onSuccess()
    fun onFailure()
}
