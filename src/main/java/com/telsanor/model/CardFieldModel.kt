package com.telsanor.model

import com.telsanor.model.submodel.FieldDisplayInfo

/**
 * One field row of a card as the dashboard shows it: key, label, value, type, format, display
 * info and label color, the thumbnail and primary values, and whether the row is drawn dimmed.
 */
data class CardFieldModel(
    var mFieldKey: String = "",
    var mFieldLabel: String = "",
    var mFieldValue: String = "",
    var mFieldType: String = "",
    var mFieldFormat: String = "",
    var mFieldDisplayInfo: FieldDisplayInfo? = null,
    var mFieldLabelColor: String = "",
    var mThumbValue: String = "",
    var mPrimaryValue: String = "",
    var hasAlpha: Boolean = false
)
