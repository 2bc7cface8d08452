/*
 * Collects a recovery question and answer as the last setup step, stores them through
 * LockerPreferences with the setup marked complete, then opens MainActivity once the permissions
 * checked through Utils are in place. Picking from the spinner sets mQuestion and clears, enables
 * or disables the answer field. The answer field's text watcher enables the done button only while
 * an answer is present.
 */
package com.zenvanix.smartlocker.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.zenvanix.smartlocker.R;
import com.zenvanix.smartlocker.component.LockerPreferences;
import com.zenvanix.smartlocker.ui.MainActivity;
import com.zenvanix.smartlocker.utils.Utils;

import java.util.Arrays;

public class SetupRecoveryFragment extends Fragment {

    /**
     * The question for the reset the pattern
     */
    private String mQuestion;

    /**
     * Text field for the answer
     */
    private EditText mAnswerText;

    /**
     * Button to finish the setup
     */
    private Button mDoneButton;

    private View rootView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_setup_recovery, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MaterialSpinner mQuestionSpinner = rootView.findViewById(R.id.spinner_question);
        mQuestionSpinner.setItems(Arrays.asList(getResources().getStringArray(R.array.pattern_reset_question_options)));
        mQuestionSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, String item) {
                mAnswerText.setText("");
                // Clearing the text first fires the watcher, which disables the done button until
                // a new answer is typed; position 0 keeps the field disabled, while any other pick
                // enables it and moves focus to it.
                if (position == 0) {
                    mAnswerText.setEnabled(false);
                } else {
                    mAnswerText.setEnabled(true);
                    mAnswerText.callOnClick();
                    mAnswerText.requestFocus();
                }
                // Holds the displayed item text, which is what gets stored as the question.
                mQuestion = item;
            }
        });

        mDoneButton = rootView.findViewById(R.id.btn_done);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The question, answer and completion flag are saved before the permission checks,
                // so they persist even when the checks below stop the flow.
                LockerPreferences.getInstance().setRecoveryQuestion(mQuestion);
                LockerPreferences.getInstance().setRecoveryAnswer(mAnswerText.getText().toString());
                LockerPreferences.getInstance().setLockerSetupComplete();

                // Without overlay permission the click ends here with no navigation, and the user
                // stays on this screen.
                if (!Utils.canDrawOverlay(getActivity())) {
                    return;
                }

                // With usage permission as well, the locker service is started and MainActivity is
                // opened with CLEAR_TOP before this activity finishes; without it the click does
                // nothing further.
                if (Utils.checkUsagePermission(getActivity())) {
                    Utils.startAppLockerServiceInternal(getActivity());
                    Intent intent = new Intent(getContext(), MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    getActivity().finish();
                }
            }
        });
        mAnswerText = rootView.findViewById(R.id.et_reset_answer);
        mAnswerText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty answer, including the one left by a new question pick, disables the
                // done button.
                if (TextUtils.isEmpty(s)) {
                    mDoneButton.setEnabled(false);
                } else {
                    mDoneButton.setEnabled(true);
                }
            }
        });
    }

}
