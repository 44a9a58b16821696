package com.telsanor;

import com.telsanor.model.RefreshSSOTokenDataResponse;

/**
 * The data holder to hold the Refresh SSO token response.
 */
public class RefreshSSOTokenDataHolder {

    private RefreshSSOTokenDataResponse refreshSSOTokenResponse;

    /**
     * Package-private, so only code in com.telsanor can wrap a response; the response is stored
     * as given, including null.
     */
    RefreshSSOTokenDataHolder(RefreshSSOTokenDataResponse refreshSSOTokenResponse) {
        this.refreshSSOTokenResponse = refreshSSOTokenResponse;
    }

    public RefreshSSOTokenDataResponse getRefreshSSOTokenResponse() {
        return refreshSSOTokenResponse;
    }
}
