package com.quarevex

/**
 * Answer of the SSO notification screen during card issuance: sign in with the card's identity
 * provider, or go back without signing in.
 */
interface IssueCardListener {
    fun onSsoRequested()

    fun onSsoCancelled()
}
