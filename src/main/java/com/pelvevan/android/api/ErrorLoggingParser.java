/*
 * Works like ErrorBodyParser, but decodes a failed response's error body into a
 * StatusMessageResponse and first logs the raw text at debug level.
 */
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
            ResponseBody errorBody = response.errorBody();
            // string() reads and consumes the whole body, so the text is kept and wrapped in a new
            // ResponseBody with the same content type for the converter.
            String errorText = errorBody.string();
            new TagLogger(ErrorLoggingParser.class).debug(errorText);
            errorResponse = converter.convert(ResponseBody.create(errorBody.contentType(), errorText));
        } catch (IOException e) {
            e.printStackTrace();
            // An I/O failure yields an empty StatusMessageResponse, never null.
            errorResponse = new StatusMessageResponse();
        }
        return errorResponse;
    }
}
