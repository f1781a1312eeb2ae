/*
 * Collects a name, email and message in a form, checks them locally and hands valid input to
 * FeedbackViewModel, which sends them and reports back through LiveData. onCreate binds the views
 * and then observes the view model's status, toast, captcha and per-field error values. Those
 * observers are what switch panels, show errors and move focus, so the rest of the activity only
 * writes values into the view model. Typing into a field clears that field's error after a
 * one-second pause. On a fresh start with an empty email field, an account picker is launched and
 * onActivityResult copies the chosen account name into the email field.
 */
package ua.in.citybus.feedback;

import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProviders;

import com.jakewharton.rxbinding2.widget.RxTextView;

import com.google.android.gms.common.AccountPicker;


import java.util.concurrent.TimeUnit;

import ua.in.citybus.sumy.R;
import ua.in.citybus.util.Prefs;
import ua.in.citybus.util.Utils;

public class FeedbackActivity extends AppCompatActivity {

    /**
     * Scoped to this activity, so status, captcha and error values outlive a configuration change
     * and are delivered again to the observers registered in the new onCreate.
     */
    private FeedbackViewModel viewModel;

    /**
     * Holds the three text-change subscriptions made in observeInputs; onDestroy clears them so
     * they stop touching views that are gone.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    private View formView;
    private View progressView;
    private View doneView;

    private EditText nameField;
    private EditText emailField;
    private EditText textField;

    /**
     * Reads the raw text of each field and calls sendFeedback only when validateFields accepts it;
     * a rejected submit leaves status untouched, so the form stays up with one field marked.
     */
    private void submitFeedback() {
        String name = nameField.getText().toString();
        String email = emailField.getText().toString();
        String text = textField.getText().toString();

        if (validateFields(name, email, text)) {
            viewModel.sendFeedback(name, email, text);
        }
    }

    private void setDoneVisible(boolean visible) {
        if (visible) {
            doneView.setVisibility(View.VISIBLE);
        } else {
            doneView.setVisibility(View.GONE);
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so one submit marks at most one
     * field: with an empty name and a malformed email, only nameError is set. The name and email
     * are tested untrimmed while the message is trimmed, so a message of only spaces counts as
     * missing but a name of spaces passes. Setting an error value triggers the matching observer
     * in onCreate, which shows the text on the field and focuses it.
     */
    private boolean validateFields(String name, String email, String text) {
        String errorMessage = null;
        MutableLiveData<String> errorField = null;

        if (TextUtils.isEmpty(name)) {
            errorField = viewModel.nameError;
            errorMessage = getString(R.string.feedback_required);
        } else if (TextUtils.isEmpty(email)) {
            errorField = viewModel.emailError;
            errorMessage = getString(R.string.feedback_required);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            errorField = viewModel.emailError;
            errorMessage = getString(R.string.feedback_incorrect_email);
        } else if (TextUtils.isEmpty(text.trim())) {
            errorField = viewModel.textError;
            errorMessage = getString(R.string.feedback_required);
        }

        // Every failing branch sets both values together, so this is reached exactly when one
        // check failed.
        if (errorMessage != null && errorField != null) {
            errorField.setValue(errorMessage);
            return false;
        }

        // Validation passed.
        return true;
    }

    /**
     * Clears a field's error once the user types into it.
     */
    private void observeInputs() {
        // Each text change becomes a String, and debounce passes it only after one second without
        // typing. The filter lets it through when the field has text or has no error already. An
        // empty field therefore keeps an existing "required" error rather than having it wiped.
        // debounce emits off the main thread, and LiveData.setValue must run on the main thread,
        // hence the observeOn before subscribe.
        disposables.add(RxTextView.textChanges(nameField)
                .map(CharSequence::toString)
                .debounce(1L, TimeUnit.SECONDS)
                .filter(s -> !TextUtils.isEmpty(s)
                        || viewModel.nameError.getValue() == null)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(s -> viewModel.nameError.setValue(null), throwable -> {
                }));
        // Same pipeline as the name field, clearing emailError.
        disposables.add(RxTextView.textChanges(emailField)
                .map(CharSequence::toString)
                .debounce(1L, TimeUnit.SECONDS)
                .filter(s -> !TextUtils.isEmpty(s)
                        || viewModel.emailError.getValue() == null)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(s -> viewModel.emailError.setValue(null), throwable -> {
                }));
        // Same pipeline again, clearing textError.
        disposables.add(RxTextView.textChanges(textField)
                .map(CharSequence::toString)
                .debounce(1L, TimeUnit.SECONDS)
                .filter(s -> !TextUtils.isEmpty(s)
                        || viewModel.textError.getValue() == null)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(s -> viewModel.textError.setValue(null), throwable -> {
                }));
    }

    private void setFormVisible(boolean visible) {
        if (visible) {
            formView.setVisibility(View.VISIBLE);
        } else {
            formView.setVisibility(View.GONE);
        }
    }

    private void setProgressVisible(boolean visible) {
        if (visible) {
            progressView.setVisibility(View.VISIBLE);
        } else {
            progressView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1 is the request code passed to startActivityForResult in onCreate. A cancelled picker
        // or a missing result leaves the field as it is.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK && data != null) {
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                // The account name is copied without checks; the email pattern test in
                // validateFields still applies on submit.
                emailField.setText(accountName);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        viewModel = ViewModelProviders.of(this).get(FeedbackViewModel.class);

        formView = findViewById(R.id.form);
        progressView = findViewById(R.id.progress);
        doneView = findViewById(R.id.done);
        nameField = (EditText) findViewById(R.id.name);
        // Prefills the name saved by the view model after the last accepted send, and only when
        // the field is empty.
        if (TextUtils.isEmpty(nameField.getText().toString())) {
            nameField.setText(Prefs.getUserName());
        }
        emailField = (EditText) findViewById(R.id.email);
        textField = (EditText) findViewById(R.id.text);

        observeInputs();

        View sendButton = findViewById(R.id.send);
        // The button stays disabled by the captcha observer below until the view model holds a
        // captcha value.
        sendButton.setOnClickListener((view) -> submitFeedback());

        View connectingView = findViewById(R.id.connecting);

        // Maps the view model's request state to panels: 0 (idle) and 400 (rejected) show the
        // form, and 1 shows the progress view. 200 shows only the done panel and returns early, so
        // the final setDoneVisible(false) cannot hide it. 500 also queues a generic error toast.
        // An unknown value returns without changing anything.
        viewModel.status.observe(this, (newStatus) -> {
            switch (newStatus) {
                case 0:
                    setFormVisible(true);
                    setProgressVisible(false);
                    break;
                case 1:
                    setFormVisible(false);
                    setProgressVisible(true);
                    break;
                case 200:
                    setFormVisible(false);
                    setProgressVisible(false);
                    setDoneVisible(true);
                    return;
                case 400:
                    setFormVisible(true);
                    setProgressVisible(false);
                    break;
                case 500:
                    // Setting toastMessage here triggers the toast observer registered below.
                    viewModel.toastMessage.setValue(getString(R.string.feedback_error));
                    setFormVisible(true);
                    setProgressVisible(false);
                    break;
                default:
                    return;
            }
            setDoneVisible(false);
        });

        // The message is reset to null after being shown, because LiveData hands its last value to
        // every new observer and would otherwise show it again after a rotation.
        viewModel.toastMessage.observe(this, (message) -> {
            if (message != null) {
                Utils.showCenteredToast(FeedbackActivity.this, message, Toast.LENGTH_SHORT);
                viewModel.toastMessage.setValue(null);
            }
        });

        // A null captcha value keeps the connecting view visible and sending disabled; the view
        // model keeps retrying the fetch until it gets one.
        viewModel.captcha.observe(this, (token) -> {
            connectingView.setVisibility(token == null ? View.VISIBLE : View.GONE);
            sendButton.setEnabled(token != null);
        });

        // A null error clears the field's error mark; a non-null one also moves focus to that
        // field.
        viewModel.nameError.observe(this, (error) -> {
            nameField.setError(error);
            if (error != null) {
                nameField.requestFocus();
            }
        });
        viewModel.emailError.observe(this, (error) -> {
            emailField.setError(error);
            if (error != null) {
                emailField.requestFocus();
            }
        });
        viewModel.textError.observe(this, (error) -> {
            textField.setError(error);
            if (error != null) {
                textField.requestFocus();
            }
        });

        // savedInstanceState is null only on a first creation, so the picker is not launched again
        // after a rotation.
        if (savedInstanceState == null && TextUtils.isEmpty(emailField.getText().toString())) {
            // Offer to fill the email field from a Google account.
            try {
                // Only accounts of type com.google are offered, no account is preselected, and the
                // false flag means the chooser is not forced to prompt every time.
                Intent intent = AccountPicker
                        .newChooseAccountIntent(null, null, new String[]{"com.google"},
                                false, null, null, null, null);
                startActivityForResult(intent, 1);
            } catch (ActivityNotFoundException e) {
                // Nothing can show the account picker; the field stays empty.
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing the text-change subscriptions here, before the views are released, stops their
        // callbacks.
        disposables.clear();
        super.onDestroy();
    }
}
