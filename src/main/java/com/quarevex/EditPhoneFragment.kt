package com.quarevex

import app.about.AddPhoneFragment

/**
 * Changes the phone number of the account: the same entry and verification screen as adding one,
 * opened from the profile when a number is already stored.
 */
class EditPhoneFragment : AddPhoneFragment()
