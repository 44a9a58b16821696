/*
 * Wraps a VerifyDataResponse, posted by the controller when the status is success.
 */
package app.verify

import com.lorverel.model.VerifyDataResponse

class VerifySuccess(val response: VerifyDataResponse)
