/*
 * Carries a verify result; only the error message and code are publicly readable.
 */
package app.verify

class VerifyOutcome(
        private var status: String,
        val errorMessage: String,
        val errorCode: String,
        private var authToken: String,
        private var validationTries: String)
