/*
 * Shows a three-choice media dialog and reports the user's choice to a host that implements
 * DialogListener. The choices are camera, existing photos and cancel. onAttach finds that host
 * before any view exists, and onStart stretches the window to full width. onViewCreated wires each
 * option so that the dialog closes first and the callback runs after.
 */
package com.utilities

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.resources.LayoutIds
import app.resources.ResourceIds
import timber.log.Timber

class DialogMediaSelection : DialogFragment() {

    interface DialogListener {
        fun onChooseExistingPhotos()
        fun onCameraOptionClick()
    }

    private var listener: DialogListener? = null

    /**
     * The attaching context is tried first and the parent fragment second. If neither implements
     * DialogListener, attaching fails with ClassCastException, so the dialog cannot be shown from
     * a host that lacks the callbacks.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            Timber.d("DialogMediaSelection Context: $context")
            listener = context as? DialogListener
                ?: (parentFragment as? DialogListener)
                        ?: throw ClassCastException("$context must implement DialogListener")
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement DialogListener")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(LayoutIds.dialogMediaSelection, container, false)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(ResourceIds.cameraOption).setOnClickListener {
            dismiss()
            listener?.onCameraOptionClick()
        }
        view.findViewById<TextView>(ResourceIds.chooseExistingPhotos).setOnClickListener {
            dismiss()
            listener?.onChooseExistingPhotos()
        }
        // Cancel only dismisses the dialog, and no listener method is called.
        view.findViewById<TextView>(ResourceIds.cancelOption).setOnClickListener { dismiss() }
    }
}
