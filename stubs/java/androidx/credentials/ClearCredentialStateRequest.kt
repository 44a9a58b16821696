// Stand-in for androidx.credentials.ClearCredentialStateRequest (androidx.credentials is not
// served here).
package androidx.credentials

class ClearCredentialStateRequest
