/*
 * A dialog lets the user write a note for either a training day row or a practise row, chosen with
 * a radio button, and stores it in the note column through the matching content provider. The two
 * row ids come from the fragment arguments on first creation, and from the saved state after
 * recreation. onSaveInstanceState writes them back under the same keys. onCreateView reads both
 * existing notes once into fields, and the radio listener swaps the edit text between them. The
 * save button and the keyboard action both end in saveNote, which reads the checked button at that
 * moment to pick the provider and id.
 */
package de.dorbedor.lorlario.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorlario.R;

import de.dorbedor.lorlario.contentprovider.MyDaysContentProvider;
import de.dorbedor.lorlario.contentprovider.MyPractisesContentProvider;
import de.dorbedor.lorlario.utils.Utils;

public class DialogAddNotes extends DialogFragment {

    /**
     * These keys hold row ids, not URIs: the values are passed as the argument of an "_id=?"
     * selection in both the query and the update.
     */
    public static final String KEY_TRAINING_URI = "trainingUri";
    public static final String KEY_PRACTISE_URI = "practiseUri";

    /**
     * These hold the notes already stored for each row and are shown when the radio selection
     * changes. They stay empty when the id is missing or no row matches.
     */
    private String noteTraining = "";
    private String notePractise = "";
    private EditText txtNote;

    private String trainingId;
    private String practiseId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the ids come only from the saved state, which onSaveInstanceState
        // filled, and the arguments are not read again.
        if (savedInstanceState != null) {
            if(savedInstanceState.containsKey(KEY_TRAINING_URI)){
                trainingId = savedInstanceState.getString(KEY_TRAINING_URI);
            }
            if(savedInstanceState.containsKey(KEY_PRACTISE_URI)){
                practiseId = savedInstanceState.getString(KEY_PRACTISE_URI);
            }
        }else{
            Bundle extras = getArguments();
            // Without arguments there is no row to attach a note to, so the dialog shows an error
            // toast and closes at once.
            if(extras == null){
                Utils.makeToast("Training oder Übung wurde nicht gefunden.",getActivity());
                dismiss();
                return;
            }
            if(extras.containsKey(KEY_TRAINING_URI)){
                trainingId = extras.getString(KEY_TRAINING_URI);
            }
            if(extras.containsKey(KEY_PRACTISE_URI)){
                practiseId = extras.getString(KEY_PRACTISE_URI);
            }
        }

        Log.d("de.dorbedor.lorlario", "DialogAddNotes: trainingId= " + trainingId +
                " | PractiseUri= " + practiseId);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_add_note, null);

        final Button btnSave = (Button) view.findViewById(R.id.btnSaveNote);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveNote();
            }
        });

        final Button btnCancel = (Button) view.findViewById(R.id.btnCancelDialogNote);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        txtNote = (EditText) view.findViewById(R.id.txtAddNote);
        // Both the keyboard action and the save button lead to the same saveNote call.
        txtNote.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                Log.v("de.dorbedor.lorlario", "ActionId: " + actionId + "   KeyEvent: " + event);

                // When a key event is present, any key-up event also saves. A hardware Enter press
                // sends a down event and an up event, so only the up event triggers a save, and
                // the keyboard is hidden first.
                if (event != null) {
                    if (actionId == EditorInfo.IME_ACTION_GO || event.getAction() == KeyEvent.ACTION_UP){

                        final InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);

                        inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                                0);

                        saveNote();
                    }

                } else {
                    // When there is no key event, only the Go action from the soft keyboard saves.
                    if(actionId == EditorInfo.IME_ACTION_GO){

                        final InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);

                        inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                                0);

                        saveNote();
                    }
                }
                // Returning true consumes every editor action, including the ones that do not
                // save.
                return true;
            }
        });

        // The existing notes are read once when the view is built. Switching the radio button
        // later only shows these cached copies and does not query again.
        if (trainingId != null) {

            final String[] projection = {"note"};
            final Cursor c = getActivity().getContentResolver().query(MyDaysContentProvider.CONTENT_URI,
                    projection, "_id=?", new String[]{trainingId}, null);

            // moveToFirst returns false when no row matches, and the default empty note is then
            // kept.
            if (c != null && c.moveToFirst()) {
                noteTraining = c.getString(0);
            }

            if (c != null) {
                c.close();
            }
        }

        if (practiseId != null) {

            final String[] projection = {"note"};
            final Cursor c = getActivity().getContentResolver().query(MyPractisesContentProvider.CONTENT_URI,
                    projection, "_id=?", new String[]{practiseId}, null);

            if (c != null && c.moveToFirst()) {
                notePractise = c.getString(0);
            }

            if (c != null) {
                c.close();
            }
        }

        // The listener also runs for the clearCheck call below, with checkedId -1, and that case
        // falls into the practise branch.
        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.addNoteButtonGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                final RadioButton btnTraining = (RadioButton) group.findViewById(R.id.addNoteForTraining);

                final TextView textView = (TextView) view.findViewById(R.id.txt_dialog_add_note_info);

                // Any id other than the training button, including -1 from clearCheck, is treated
                // as the practise choice.
                if (checkedId != -1 && checkedId == btnTraining.getId()) {
                    textView.setText(R.string.dialog_add_note_info);
                    txtNote.setVisibility(View.VISIBLE);

                    txtNote.setHint(R.string.hint_EditText_Training_Note);
                    txtNote.setText(noteTraining);
                } else {
                    if(practiseId != null){
                        txtNote.setHint(R.string.hint_EditText_Practise_Note);
                        txtNote.setText(notePractise);
                    }else{
                        txtNote.setVisibility(View.GONE);
                        textView.setText(R.string.no_practise_to_save_note_to);
                    }
                }
            }
        });

        // RadioGroup.check does nothing when the id is already checked, so clearing first makes
        // the listener fire and fill in the training note. Example: if the practise id is null,
        // clearCheck hides the box, and check then shows it again with noteTraining.
        radioGroup.clearCheck();
        radioGroup.check(R.id.addNoteForTraining);

        getDialog().setTitle(R.string.dialog_title_add_note);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Storing the ids here lets onCreate restore them after recreation. The note text itself
        // is not saved; it is read from the providers again in onCreateView.
        outState.putString(KEY_TRAINING_URI, trainingId);
        outState.putString(KEY_PRACTISE_URI, practiseId);

        super.onSaveInstanceState(outState);
    }

    /**
     * An empty note only shows a toast and leaves the dialog open. Every other path closes the
     * dialog: after a successful update, or after an error toast when the chosen row has no id.
     */
    private void saveNote() {
        final String note = txtNote.getText().toString();

        if(note.isEmpty()){
            Utils.makeToast(getActivity().getString(R.string.note_empty),getActivity());
        }else{
            final ContentValues values = new ContentValues();
            final RadioGroup radioGroup = (RadioGroup) getView().findViewById(R.id.addNoteButtonGroup);

            // The target is chosen by the training radio button at save time, not by which note
            // was loaded. While the group is visible, an unchecked training button means the
            // practise row.
            if(radioGroup.getVisibility() != View.GONE) {

                final RadioButton addNoteToTraining = (RadioButton) getView().findViewById(R.id.addNoteForTraining);

                if (addNoteToTraining.isChecked()) {
                    if(trainingId != null) {
                        values.put("note", note);
                        getActivity().getContentResolver().update(MyDaysContentProvider.CONTENT_URI, values,
                                "_id=?", new String[]{trainingId});
                    }else{
                        Utils.makeToast("Konnte Notiz nicht speichern, dass ausgewählte Training wurde nicht gefunden",
                                getActivity());
                        dismiss();
                        return;
                    }
                } else {
                    if(practiseId != null) {
                        values.put("note", note);
                        getActivity().getContentResolver().update(MyPractisesContentProvider.CONTENT_URI, values,
                                "_id=?", new String[]{practiseId});
                    }else{
                        Utils.makeToast("Konnte Notiz nicht speichern , speichere zunächst die Übung ab und füge dann eine Notiz hinzu.",
                                getActivity());
                        dismiss();
                        return;
                    }
                }
            }else{
                values.put("note", note);
                getActivity().getContentResolver().update(MyDaysContentProvider.CONTENT_URI, values,
                        "_id=?", new String[]{String.valueOf(trainingId)});
            }
            // The "saved" toast is shown after the update call, and the number of rows the update
            // changed is not checked.
            Utils.makeToast(getActivity().getString(R.string.note_saved),getActivity());
            dismiss();
        }
    }

}
