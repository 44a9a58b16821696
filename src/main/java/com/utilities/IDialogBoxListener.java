package com.utilities;

import com.zenmedex.model.Organization;

/**
 * Callbacks of DialogBox: the buttons, the typed text and the picked list item. The list pick
 * passes null for the url and organization when the list has no organization behind it.
 */
public interface IDialogBoxListener {

    void getInputData(CharSequence input);

    void onDialogOkPressed();

    void onDialogCancelPressed();

    void getListSelectData(int position, String selectData, String selectDataUrl, Organization organization);
}
