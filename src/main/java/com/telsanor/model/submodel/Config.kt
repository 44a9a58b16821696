package com.telsanor.model.submodel

import java.io.Serializable

/**
 * One access-control configuration entry of a card ("config"); Serializable like AccessControl.
 */
class Config : Serializable
