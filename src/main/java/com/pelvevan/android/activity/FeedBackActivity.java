/*
 * Lets the user type feedback and posts it to the server, closing the screen once the server
 * confirms. Tapping send rejects empty text with a message. Otherwise sendFeedback picks an
 * anonymous call or one carrying the signed-in user id, shows progress while it runs, and finishes
 * the screen after showing the server's message when the body's status is "1". A null body, any
 * other status or a failed call shows a generic error and keeps the screen open for a retry.
 */
package com.pelvevan.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.view.MenuItem;

import butterknife.BindView;
import butterknife.OnClick;

import com.pelvevan.android.R;
import com.pelvevan.android.api.ApiServices;
import com.pelvevan.android.api.requestmodel.FeedbackRequest;
import com.pelvevan.android.api.responsemodel.StatusMessageResponse;
import com.pelvevan.android.api.services.FeedbackService;
import com.pelvevan.android.base.BaseToolBarActivity;
import com.pelvevan.android.util.ValidationUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedBackActivity extends BaseToolBarActivity {

    @BindView(R.id.ed_feedback_text)
    AppCompatEditText edFeedbackText;

    public static Intent createIntent(Context context) {
        return new Intent(context, FeedBackActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_feed_back;
    }

    @Override
    protected int getMenuResId() {
        return 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @OnClick(R.id.btn_feedback_send)
    public void onClick() {
        // The text is passed on untrimmed.
        String feedbackText = edFeedbackText.getText().toString();
        if (!ValidationUtils.isEmpty(feedbackText)) {
            sendFeedback(feedbackText);
        } else {
            showMessageText(getString(R.string.error_feedback_empty));
        }
    }

    // Sends anonymously when no nick name is stored.
    private void sendFeedback(String feedbackText) {
        // The signed-in user id serves as the nick name. TextUtils.isEmpty treats null and ""
        // alike, so either one selects the anonymous call.
        String nickName = getSignedInUserId();
        showProgress();
        FeedbackService feedbackService = ApiServices.createFeedbackService();
        Call<StatusMessageResponse> serviceCall;
        if (TextUtils.isEmpty(nickName)) {
            serviceCall = feedbackService.sendFeedbackAnonymous(feedbackText);
        } else {
            serviceCall = feedbackService.sendFeedback(new FeedbackRequest(feedbackText, nickName));
        }
        serviceCall.enqueue(new Callback<StatusMessageResponse>() {
            @Override
            public void onResponse(Call<StatusMessageResponse> call, Response<StatusMessageResponse> response) {
                hideProgress();
                // Retrofit leaves the body null for non-2xx responses, so those also fall through
                // to the generic error. The status is compared without regard to case.
                if (response.body() != null && response.body().getStatus().equalsIgnoreCase("1")) {
                    showMessageText(response.body().getMessage());
                    FeedBackActivity.this.finish();
                } else {
                    showMessageText(getString(R.string.default_something_went_wrong));
                }
            }

            @Override
            public void onFailure(Call<StatusMessageResponse> call, Throwable t) {
                hideProgress();
                showMessageText(getString(R.string.default_something_went_wrong));
            }
        });
    }

    private void setupActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
}
