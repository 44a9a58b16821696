package com.telsanor.util

import androidx.recyclerview.widget.DiffUtil

import com.telsanor.model.CardFieldModel

class CardFieldDiffCallback : DiffUtil.ItemCallback<CardFieldModel>() {

    /**
     * Rows are matched by field key alone, so a key that changes is treated as a removal plus an
     * insertion.
     */
    override fun areItemsTheSame(oldItem: CardFieldModel, newItem: CardFieldModel): Boolean {
        // Check if the field keys are the same
        return oldItem.mFieldKey == newItem.mFieldKey
    }

    override fun areContentsTheSame(oldItem: CardFieldModel, newItem: CardFieldModel): Boolean {
        // Compare the actual content (fields) of the items
        return oldItem == newItem && (oldItem.mFieldLabel == newItem.mFieldLabel
                && oldItem.mFieldValue == newItem.mFieldValue && oldItem.mThumbValue == newItem.mThumbValue
                && oldItem.mPrimaryValue == newItem.mPrimaryValue)
    }
}
