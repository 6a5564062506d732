package com.pelvevan.android.api;

import com.pelvevan.android.api.responsemodel.StatusMessageResponse;
import com.pelvevan.android.util.TagLogger;

import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Response;

public class ErrorLoggingParser {

    public static StatusMessageResponse parseAndLogError(Response<?> response){

        Converter<ResponseBody, StatusMessageResponse> converter =
                ApiServices.createRetrofit()
                        .responseBodyConverter(StatusMessageResponse.class, new Annotation[0]);
        StatusMessageResponse errorResponse;
        try {
            new TagLogger(ErrorLoggingParser.class).debug(response.errorBody().toString());
            errorResponse = converter.convert(response.errorBody());
        } catch (IOException e) {
            e.printStackTrace();
            errorResponse = new StatusMessageResponse();
        }
        return errorResponse;
    }
}
