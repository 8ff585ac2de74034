/*
 * Registers the survey plugin's three remote calls with the worker: form fetch, form submission
 * and picture upload. For each call class, bindCall receives a GenericInMemoryCache built with the
 * size limit 30 and a lambda that turns a request into an observable call object. The two Thrift
 * calls each get a predicate that marks a response as failed and a second predicate that flags
 * INVALID_SESSION as an auth error. The upload is a raw HTTP call whose auth error is status 407.
 */
package org.valrivik.plugin.survey.android;

import android.os.Bundle;

import java.util.Arrays;

import org.valrivik.platform.android.cache.GenericInMemoryCache;
import org.valrivik.platform.android.core.ValriVikWorker;
import org.valrivik.platform.android.io.GenericObservableThriftCall;
import org.valrivik.platform.android.io.ObservableRawCall;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.plugin.survey.android.io.UploadPictureCall;
import org.valrivik.plugin.survey.android.io.UploadPictureRequest;
import org.valrivik.plugin.survey.android.utils.SurveyStateDataModel;
import org.valrivik.plugin.survey.thrift.SurveyFormRequest;
import org.valrivik.plugin.survey.thrift.SurveyFormResponse;
import org.valrivik.plugin.survey.thrift.SurveyServiceClient;
import org.valrivik.plugin.survey.thrift.SurveyStatus;
import org.valrivik.plugin.survey.thrift.SurveySubmissionRequest;
import org.valrivik.plugin.survey.thrift.SurveySubmissionResponse;

/**
 * Worker for survey plugin.
 * Binds each survey call behind an in-memory cache of size 30.
 */
public class SurveyMainWorker extends ValriVikWorker {

    /**
     * The one size limit given to each of the three caches below.
     */
    private static final int MEMORY_CACHE_MAX_SIZE = 30;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The superclass setup runs before any call is bound.
        super.onCreate(savedInstanceState);

        // Create a thriftCall factory for a GetForm request.
        bindCall(SurveyServiceClient.GetFormCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, request -> {
            // Unlike the submit call, the Thrift call is given through a supplier, so a fresh
            // GetFormCall can be made each time it is invoked; any status other than OK counts as
            // failure, and a response is turned into a SurveyStateDataModel.
            GenericObservableThriftCall<SurveyFormResponse, SurveyStateDataModel> call = new GenericObservableThriftCall<>(
                    getContext(),
                    () -> new SurveyServiceClient.GetFormCall((SurveyFormRequest) request, getDummyCallback()),
                    getThriftRequestInfo(),
                    response -> response.status != SurveyStatus.OK,
                    SurveyStateDataModel::new,
                    request
            );
            // INVALID_SESSION is reported as an auth error as well, besides failing the OK check
            // above.
            call.setCheckAuthError(response -> response.status
                    == SurveyStatus.INVALID_SESSION);
            return call;
        }));

        // Create a thriftCall factory for a SubmitForm request.
        bindCall(SurveyServiceClient.SubmitFormCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, request -> {
            // SUBMISSION_REJECTED is not an error here, so a rejection reaches the caller as a
            // normal response; every other non-OK status fails.
            ObservableThriftCall<SurveySubmissionResponse> call = new ObservableThriftCall<>(
                    getContext(),
                    new SurveyServiceClient.SubmitFormCall((SurveySubmissionRequest) request, getDummyCallback()),
                    getThriftRequestInfo(),
                    response -> !Arrays.asList(SurveyStatus.OK, SurveyStatus.SUBMISSION_REJECTED).contains(response.status),
                    request
            );
            call.setCheckAuthError(response -> response.status
                    == SurveyStatus.INVALID_SESSION);
            return call;
        }));

        // Create a thriftCall factory for a UploadPicture thriftCall request.
        bindCall(UploadPictureCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, request -> {
            // The upload goes through the raw-call path with the raw request info instead of a
            // Thrift client.
            ObservableRawCall<?> call = new ObservableRawCall<>(
                    getContext(),
                    getRawRequestInfo(),
                    new UploadPictureCall(getContext(), (UploadPictureRequest) request)
            );
            // Only HTTP 407 is treated as an auth error for the upload.
            call.setCheckAuthError(response -> response.code() == 407);
            return call;
        }));
    }
}
