package com.telsanor.model.submodel

/**
 * The kinds of support contact; ref is the value of a contact's "ref" key.
 */
enum class ContactType(val ref: String) {
    ID_CARD("id-card"),
    DOOR_LOCK("door-lock")
}
