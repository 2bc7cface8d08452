/*
 * Shows the stored recovery question, takes a typed answer and, when it matches the stored
 * recovery answer, opens SetupActivity and finishes the host activity. onCreateView inflates the
 * layout into mRootView, and onActivityCreated then looks up the views and attaches the listeners,
 * so the views can be used only after both callbacks have run. The reset button follows the answer
 * field: a text watcher enables it only while the field holds text.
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
import android.widget.TextView;
import android.widget.Toast;

import com.zenvanix.smartlocker.R;
import com.zenvanix.smartlocker.component.LockerPreferences;
import com.zenvanix.smartlocker.ui.SetupActivity;

public class RecoveryFragment extends Fragment {

    private View mRootView;

    private Button mResetButton;
    private EditText mAnswerText;
    private TextView mQuestionText;

    @Override public
    @Nullable View onCreateView(@NonNull LayoutInflater inflater,
                                @Nullable ViewGroup container,
                                @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.lock_view_recovery,
                container,
                false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mResetButton = mRootView.findViewById(R.id.btn_reset);
        mAnswerText = mRootView.findViewById(R.id.et_reset_answer);
        // Only afterTextChanged does any work; the other two callbacks are required by TextWatcher
        // and left empty. Until the first edit, the button keeps whatever enabled state the layout
        // declares.
        mAnswerText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start,
                                          int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s,
                                      int start,
                                      int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s)) {
                    mResetButton.setEnabled(false);
                } else {
                    mResetButton.setEnabled(true);
                }
            }
        });
        mQuestionText = mRootView.findViewById(R.id.tv_reset_question);
        mQuestionText.setText(LockerPreferences.getInstance().getRecoveryQuestion());
        mResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comparison is exact and case-sensitive, so "Paris" does not match a stored
                // "paris", and a trailing space also fails.
                if (!mAnswerText.getText()
                        .toString()
                        .equals(LockerPreferences.getInstance().getRecoveryAnswer())) {
                    Toast.makeText(getActivity(),
                            "Wrong answer!",
                            Toast.LENGTH_SHORT).show();
                } else {
                    // The host is finished after setup starts so that Back from SetupActivity does
                    // not return to this recovery screen.
                    getActivity().startActivity(new Intent(getActivity(),
                            SetupActivity.class));
                    getActivity().finish();
                }

            }
        });
    }
}
