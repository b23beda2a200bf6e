/*
 * Asks the user to confirm deleting one chime or all chimes and reports the choice to the hosting
 * activity. newInstance stores the ID in the fragment arguments, onCreateDialog reads it back to
 * pick the message and callbacks, and onAttach binds the activity as the listener. The host
 * activity must implement DeleteChimeDialogListener, and each button press calls exactly one of
 * its four methods.
 */
package com.kwad.chime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class DeleteChimeDialogFragment extends DialogFragment {

    private DeleteChimeDialogListener callbackListener;

    /**
     * Passing -1 produces the delete-all variant, because onCreateDialog treats -1 the same as
     * missing arguments.
     */
    public static DeleteChimeDialogFragment newInstance(int id) {
        Bundle args = new Bundle();
        args.putInt("_id", id);
        DeleteChimeDialogFragment f = new DeleteChimeDialogFragment();
        f.setArguments(args);
        return f;
    }

    public interface DeleteChimeDialogListener {
        void onConfirmChimeDelete(int id);
        void onCancelChimeDelete();
        void onConfirmDeleteAll();
        void onCancelDeleteAll();
    }

    /** Builds the confirmation dialog for deleting one chime, or all chimes when no ID is given. */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int chimeID;
        if (getArguments() != null) {
            chimeID = getArguments().getInt("_id", -1);
        } else {
            chimeID = -1;
        }
        // For example, newInstance(7) makes the buttons call onConfirmChimeDelete(7) or
        // onCancelChimeDelete, while newInstance(-1) makes them call onConfirmDeleteAll or
        // onCancelDeleteAll.
        final boolean deleteAll = chimeID == -1;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(
                deleteAll
                        ? R.string.confirm_delete_all
                        : R.string.confirm_delete)
                .setPositiveButton(
                        R.string.delete,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                if (deleteAll) {
                                    callbackListener.onConfirmDeleteAll();
                                } else {
                                    callbackListener.onConfirmChimeDelete(chimeID);
                                }
                            }
                        })
                .setNegativeButton(
                        R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                if (deleteAll) {
                                    callbackListener.onCancelDeleteAll();
                                } else {
                                    callbackListener.onCancelChimeDelete();
                                }
                            }
                        });

        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast failure is rethrown with a message naming the activity, so a host without
            // the interface fails when the fragment attaches instead of on the first button press.
            callbackListener = (DeleteChimeDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity
                    + " must implement DeleteChimeDialogListener");
        }
    }
}
