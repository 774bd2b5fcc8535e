/*
 * Callback interface that receives a UiFieldsForOs object through onUiFields.
 */
package app.cell;

import com.raltatia.datacollection.internal.uitranslators.UiFieldsForOs;

public interface UiFieldsListener {

    void onUiFields(UiFieldsForOs uiFieldsForOs);
}
