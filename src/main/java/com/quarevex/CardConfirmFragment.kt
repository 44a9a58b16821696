package com.quarevex

import androidx.fragment.app.Fragment

/**
 * The confirmation step of card issuance. The dashboard only checks by its class name whether it
 * is the screen on top.
 */
class CardConfirmFragment : Fragment()
