package com.pelvevan.android.api;

import com.pelvevan.android.api.responsemodel.ResultMessageResponse;
import com.pelvevan.android.util.TagLogger;

import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Response;

public class ErrorLoggingParser {

    public static ResultMessageResponse parseAndLogError(Response<?> response){

        Converter<ResponseBody, ResultMessageResponse> converter =
                ApiServices.createRetrofit()
                        .responseBodyConverter(ResultMessageResponse.class, new Annotation[0]);
        ResultMessageResponse errorResponse;
        try {
            new TagLogger(ErrorLoggingParser.class).debug(response.errorBody().toString());
            errorResponse = converter.convert(response.errorBody());
        } catch (IOException e) {
            e.printStackTrace();
            errorResponse = new ResultMessageResponse();
        }
        return errorResponse;
    }
}
